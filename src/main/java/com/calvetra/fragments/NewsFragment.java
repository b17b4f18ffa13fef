/*
 * Shows a paged news list from a JSON endpoint, with search, pull-to-refresh and a details view
 * that shows the chosen post's image, HTML content and comments. LoadNews fetches one page at a
 * time on a background thread and appends the posts to mNews; the list, the scroll and selection
 * listeners, refresh and search all go through mCurrentPage, mMaxPage and mSearchQuery to decide
 * which page to ask for next. A click on a row sets mCurrentNews, fills the details views and
 * starts LoadComments, which fills mComments for addCommentsToLayout. The instance is retained, so
 * the loaded data outlives view rebuilds.
 */
package com.calvetra.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.MenuItemCompat.OnActionExpandListener;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvetra.R;
import com.calvetra.api.Calvetra;
import com.calvetra.content.Comment;
import com.calvetra.content.News;
import com.calvetra.content.NewsAdapter;
import com.calvetra.dialogs.CommentDialogFragment;
import com.calvetra.dialogs.CalvetraDialogFragment;
import com.calvetra.utils.AllowBackPress;
import com.calvetra.utils.Utils;
import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.ViewAnimator;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its own list clicks, refresh gesture, search menu item and buttons, so
 * every user action goes through the methods below and the shared paging fields.
 */
public class NewsFragment extends Fragment implements OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener, OnActionExpandListener, OnQueryTextListener,
        OnClickListener, AllowBackPress {

    /**
     * Milliseconds before the swing-in animation of list rows starts.
     */
    private static final int INITIAL_DELAY = 300;
    /**
     * Milliseconds for thumbnails in the details view to fade in.
     */
    private static final int FADE_IN_DURATION = 400;
    /**
     * Rows left before the end of the list at which the next page is requested; with 10 loaded
     * rows the load starts once row 6 is visible or selected.
     */
    private static final int THRESHOLD = 3;
    /**
     * Pages are counted from 1, and the page counter never drops below this value.
     */
    private static final int FIRST_PAGE = 1;

    private AnimationAdapter mAnimationAdapter;

    /**
     * Kept so a second send tap is ignored while the dialog from the first one is still showing.
     */
    private CalvetraDialogFragment mCommentDialog;

    private ImageLoader mImageLoader;

    private ListView mListView;
    private MenuItem mSearch;
    private SwipeRefreshLayout mSwipeRefreshWidget;
    private WebView mWebView;
    private SlidingUpPanelLayout mSlidingUpPanelLayout;
    private ViewGroup mCommentsLayout;
    private View mCommentsHeader;
    private EditText mCommentText;

    /**
     * Image options for the small preview in the sliding panel (rounded corners).
     */
    private DisplayImageOptions mSmallOptions;
    /**
     * Image options for the large thumbnail in the details view (fade-in).
     */
    private DisplayImageOptions mThumbOptions;

    private DateFormat mDateFormatter;
    /**
     * Reads post and comment dates in the fixed server format; mDateFormatter turns them into the
     * device's default style.
     */
    private DateFormat mDateParser;

    /**
     * Page count reported by the last parsed response; it stays 0 until one arrives, so the scroll
     * and selection checks request no further page before then.
     */
    private int mMaxPage;
    /**
     * Number of the page most recently asked for; loadNextPage raises it before the request, and
     * it is lowered again when that request is cancelled or fails.
     */
    private int mCurrentPage = FIRST_PAGE;
    /**
     * Posts shown in the list; NewsAdapter is built on this list, so each change here is followed
     * by notifyDataSetChanged on mAnimationAdapter.
     */
    private List<News> mNews = new ArrayList<News>();

    /**
     * Search text added to every next-page request; null means unfiltered results.
     */
    private String mSearchQuery;

    /**
     * Post whose details are shown; it is compared by reference on each click to decide whether
     * comments must be fetched again.
     */
    private News mCurrentNews;

    /**
     * Comments of mCurrentNews, replaced by LoadComments and drawn by addCommentsToLayout.
     */
    private List<Comment> mComments = new ArrayList<Comment>();

    /**
     * Only the most recent task of each kind is held, and cancelling or status checks apply to
     * that one.
     */
    private LoadNews mLoadNews;
    private LoadComments mLoadComments;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A plain frame wraps the inflated layout so init can empty and refill it.
        FrameLayout frame = new FrameLayout(getActivity());
        frame.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        init(frame);
        return frame;
    }

    /**
     * Shows the list from its first row.
     */
    private void init(ViewGroup framelayout) {
        init(framelayout, 0);
    }

    /**
     * Inflates the news layout into the given frame, wires every view and listener to this
     * fragment and rebuilds the list adapter around the retained mNews, then scrolls to the given
     * row.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void init(ViewGroup framelayout, int position) {
        // Old views are removed first so a second call does not stack a new layout on top of the
        // old one.
        framelayout.removeAllViews();
        final Activity activity = getActivity();
        final View view = LayoutInflater.from(activity).inflate(R.layout.news, framelayout, true);
        if (view != null) {
            mListView = (ListView) view.findViewById(android.R.id.list);
            mListView.setEmptyView(view.findViewById(android.R.id.empty));
            mListView.setOnItemClickListener(this);
            mListView.setOnScrollListener(new ScrollListener());
            mListView.setOnItemSelectedListener(new ItemSelectedListener());

            BaseAdapter newsAdapter = new NewsAdapter(activity, mNews);
            // The swing-in adapter wraps the news adapter and must be given the ListView before it
            // is set as the list's adapter.
            mAnimationAdapter = new SwingBottomInAnimationAdapter(newsAdapter);
            ViewAnimator animator = mAnimationAdapter.getViewAnimator();
            if (animator != null) {
                animator.setInitialDelayMillis(INITIAL_DELAY);
            }
            mAnimationAdapter.setAbsListView(mListView);
            mListView.setAdapter(mAnimationAdapter);

            // The selection is posted so it runs after the list has laid out its rows; set
            // earlier, it could point at rows that do not exist yet.
            mListView.clearFocus();
            mListView.post(() -> {
                mListView.setSelection(position);
                mListView.requestFocus();
            });

            mSwipeRefreshWidget = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget);
            mSwipeRefreshWidget.setColorSchemeResources(R.color.color_1,
                    R.color.color_2, R.color.color_3, R.color.color_4);
            mSwipeRefreshWidget.setOnRefreshListener(this);

            mWebView = (WebView) view.findViewById(R.id.webView);
            WebSettings webSettings = mWebView.getSettings();
            // Lets the post's HTML run its scripts in the details view.
            webSettings.setJavaScriptEnabled(true);

            mSlidingUpPanelLayout = (SlidingUpPanelLayout) view.findViewById(R.id.sliding_layout);
            // The sliding panel exists only in some layouts; without it, details appear in a
            // separate pane, and much of loadNewsDetails branches on this null check.
            if (mSlidingUpPanelLayout != null) {
                mSlidingUpPanelLayout.setEnableDragViewTouchEvents(true);
                final View dragView = view.findViewById(R.id.dragView);
                dragView.setOnClickListener(this);
            }

            mCommentsLayout = (ViewGroup) view.findViewById(R.id.comments);
            mCommentsHeader = view.findViewById(R.id.comments_header);
            View sendButton = view.findViewById(R.id.send);
            sendButton.setOnClickListener(this);
            mCommentText = (EditText) view.findViewById(R.id.comment_text);
        }
    }

    /**
     * The image loader is a shared singleton; it is set up with default settings only when no
     * earlier caller has done so.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mImageLoader = ImageLoader.getInstance();
        if (!mImageLoader.isInited()) {
            mImageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mNews, the page counters and running tasks across
        // configuration changes, while onCreateView builds new views around them.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        mSmallOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .displayer(new RoundedBitmapDisplayer((int) Utils.dipToPixels(2)))
                .build();
        mThumbOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .displayer(new FadeInBitmapDisplayer(FADE_IN_DURATION))
                .build();
        // Locale.US keeps parsing of the fixed numeric server format independent of the device
        // language.
        mDateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        mDateFormatter = DateFormat.getDateTimeInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        final Activity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).getSupportActionBar().setSubtitle(R.string.news);
        }
        // The first page is loaded only when nothing is loaded and no load is in progress;
        // otherwise the retained posts are redrawn in the new views.
        if (mNews.isEmpty() && !isRunning()) {
            mCurrentPage = FIRST_PAGE;
            mLoadNews = new LoadNews();
            mLoadNews.execute();
        } else {
            mAnimationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only a task in the RUNNING state counts; a finished, cancelled-and-done or never-started
     * task lets a new load begin.
     */
    private boolean isRunning() {
        return mLoadNews != null && mLoadNews.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Asks for the page after mCurrentPage, keeping any search query, and does nothing while
     * another load runs. From page 2 it sends page=3, plus s=query when one is set.
     */
    private void loadNextPage() {
        if (!isRunning()) {
            ++mCurrentPage;
            mLoadNews = new LoadNews();
            final List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("page", String.valueOf(mCurrentPage)));
            if (!TextUtils.isEmpty(mSearchQuery)) {
                params.add(new BasicNameValuePair("s", mSearchQuery));
            }
            mLoadNews.execute(params.toArray(new NameValuePair[params.size()]));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem refresh = menu.findItem(R.id.refresh);
        if (refresh != null) {
            refresh.setVisible(true);
        }
        // The search item is remembered because refresh and onRefresh check whether it is
        // expanded.
        mSearch = menu.findItem(R.id.search);
        if (mSearch != null) {
            MenuItemCompat.setOnActionExpandListener(mSearch, this);
            mSearch.setVisible(true);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(mSearch);
            searchView.setQueryHint(getString(R.string.search));
            searchView.setOnQueryTextListener(this);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled load never reaches onPostExecute, so the spinner is stopped here instead.
        if (isRunning()) {
            mLoadNews.cancel(true);
            mSwipeRefreshWidget.setRefreshing(false);
            // The page that was loading is asked for again by the next scroll.
            if (mCurrentPage > FIRST_PAGE) {
                --mCurrentPage;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            final Context context = getActivity();
            if (Utils.isNetworkAvailable(context)) {
                if (!isRunning()) {
                    // Collapsing the search view calls onMenuItemActionCollapse, which runs
                    // refresh itself, so refresh is called directly only when search is not open;
                    // either way it runs once.
                    if (MenuItemCompat.isActionViewExpanded(mSearch)) {
                        MenuItemCompat.collapseActionView(mSearch);
                    } else {
                        refresh();
                    }
                }
            } else {
                Utils.noInternetConnection(context);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets paging and the search, empties the list and resets the adapter's animation state so
     * the next rows animate in again.
     */
    private void deleteAllItems() {
        mSearchQuery = null;
        mCurrentPage = FIRST_PAGE;
        mNews.clear();
        mAnimationAdapter.notifyDataSetChanged();
        mAnimationAdapter.reset();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final News news = mNews.get(position);
        // Reference comparison: clicking the row already shown reuses the loaded comments instead
        // of fetching them again.
        final boolean currentChanged = news != mCurrentNews;
        mCurrentNews = news;
        loadNewsDetails(currentChanged);
    }

    private void loadNewsDetails(final boolean currentChanged) {
        // A new post drops the old comments and their views and cancels a comment load still
        // running for the previous post, so late results for it are not kept.
        if (currentChanged) {
            mComments.clear();
            mCommentsHeader.setVisibility(View.GONE);
            mCommentsLayout.removeAllViews();
            if (mLoadComments != null && mLoadComments.getStatus() == AsyncTask.Status.RUNNING) {
                mLoadComments.cancel(true);
            }
            mLoadComments = new LoadComments();
            mLoadComments.execute();
            mCommentText.setText("");
        } else {
            // For the same post the cached comments are drawn again, since the views may have been
            // rebuilt after a configuration change.
            addCommentsToLayout();
        }
        ImageView thumb = (ImageView) getView().findViewById(R.id.thumbnail);
        // In the pane layout the image caption is hidden until the thumbnail has loaded, then
        // shown again over it.
        ImageLoadingListener listener = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null && mSlidingUpPanelLayout == null) {
                    parent.findViewById(R.id.image_text).setVisibility(View.VISIBLE);
                }
            }
        };
        if (mSlidingUpPanelLayout == null) {
            getView().findViewById(R.id.image_text).setVisibility(View.GONE);
        }
        mImageLoader.displayImage(mCurrentNews.getFullThumbnail(), thumb, mThumbOptions, listener);
        // The viewport meta tag is put before the post HTML so the content is laid out at device
        // width without zooming.
        String meta = "<head><meta name='viewport' content='width=device-width, user-scalable=no, initial-scale=1.0, target-densityDpi=device-dpi'/></head>";
        // The null base URL and null history URL make the post HTML load as a plain data page.
        mWebView.loadDataWithBaseURL(null, meta + mCurrentNews.getContent(), "text/html", "UTF-8", null);
        final ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
        // Posted so the scroll to the top runs after the new content is laid out; otherwise the
        // previous scroll position could stay.
        scrollView.post(() -> scrollView.fullScroll(View.FOCUS_UP));
        if (mSlidingUpPanelLayout != null) {
            TextView title = (TextView) mSlidingUpPanelLayout.findViewById(R.id.sliding_title);
            title.setText(Html.fromHtml(mCurrentNews.getTitle()).toString());
            TextView date = (TextView) mSlidingUpPanelLayout.findViewById(R.id.sliding_date);
            String dateStr = getString(R.string.date) + ": " + formatDate(mCurrentNews.getDate());
            date.setText(dateStr);
            ImageView preview = (ImageView) mSlidingUpPanelLayout.findViewById(R.id.preview);
            mImageLoader.displayImage(mCurrentNews.getThumbnail(), preview, mSmallOptions);
            // A hidden panel is first set to anchored, and the expansion is posted so it runs
            // after that state change has been applied.
            if (mSlidingUpPanelLayout.getPanelState() == PanelState.HIDDEN) {
                mSlidingUpPanelLayout.setPanelState(PanelState.ANCHORED);
            }
            mSlidingUpPanelLayout.post(() -> mSlidingUpPanelLayout.setPanelState(PanelState.EXPANDED));
        } else {
            View parent = getView().findViewById(R.id.news_details_pane);
            TextView title = (TextView) parent.findViewById(R.id.image_text_title);
            title.setText(Html.fromHtml(mCurrentNews.getTitle()).toString());
            TextView date = (TextView) parent.findViewById(R.id.image_text_subtitle);
            date.setText(formatDate(mCurrentNews.getDate()));
            // The pane slides in only the first time it is shown; later clicks just update its
            // contents.
            if (parent.getVisibility() != View.VISIBLE) {
                parent.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_in_bottom);
                if (animation != null) {
                    parent.startAnimation(animation);
                }
            }
        }
    }

    /**
     * Converts a server date to the device's date-time style; when parsing fails the original
     * string is returned unchanged, so a date is always shown.
     */
    private String formatDate(String date) {
        try {
            date = mDateFormatter.format(mDateParser.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Rebuilds the comment views from mComments; the header and container are hidden when the list
     * is empty. Does nothing if the layout is not set up yet.
     */
    private void addCommentsToLayout() {
        if (mCommentsLayout != null) {
            mCommentsLayout.removeAllViews();
            if (mComments.size() > 0) {
                mCommentsHeader.setVisibility(View.VISIBLE);
                mCommentsLayout.setVisibility(View.VISIBLE);
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                for (Comment comment : mComments) {
                    View layout = inflater.inflate(R.layout.comment, mCommentsLayout, false);
                    if (layout != null) {
                        mCommentsLayout.addView(layout);
                        // The comment body is first reduced from HTML to trimmed plain text, then
                        // joined with the bold author name and parsed as HTML once more for
                        // display.
                        String html = "<b>" + comment.getName() + "</b><br>"
                                + Html.fromHtml(comment.getContent()).toString().trim();
                        TextView name = (TextView) layout.findViewById(android.R.id.text1);
                        name.setText(Html.fromHtml(html));
                        TextView date = (TextView) layout.findViewById(android.R.id.text2);
                        date.setText(formatDate(comment.getDate()));
                    } else {
                        // If a row cannot be inflated, the remaining comments are not drawn.
                        return;
                    }
                }
            } else {
                mCommentsHeader.setVisibility(View.GONE);
                mCommentsLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    /**
     * Collapsing search clears the query and reloads the unfiltered first page through refresh.
     */
    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        refresh();
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The panel is hidden because the post it shows may not be in the new result list.
        if (mSlidingUpPanelLayout != null) {
            mSlidingUpPanelLayout.setPanelState(PanelState.HIDDEN);
        }
        if (isRunning()) {
            mLoadNews.cancel(true);
        }
        // deleteAllItems sets mSearchQuery to null, so the query must be assigned after it and not
        // before.
        deleteAllItems();
        // Kept as typed: URLEncodedUtils.format encodes the parameters of the request.
        mSearchQuery = query;
        mLoadNews = new LoadNews();
        // The first search page is requested without a page parameter; loadNextPage adds page and
        // s for later pages.
        mLoadNews.execute(new BasicNameValuePair("s", mSearchQuery));
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dragView:
                if (mSlidingUpPanelLayout.getPanelState() == PanelState.COLLAPSED) {
                    mSlidingUpPanelLayout.setPanelState(PanelState.EXPANDED);
                }
                break;
            case R.id.send:
                String comment = mCommentText.getText().toString();
                // A dialog opens only for non-empty text and only when no earlier comment dialog
                // is still showing.
                if (!TextUtils.isEmpty(comment) && (mCommentDialog == null || !mCommentDialog.isShowing())) {
                    final int postId = mCurrentNews.getId();
                    mCommentDialog = CommentDialogFragment.newInstance(postId, comment);
                    mCommentDialog.show(getActivity());
                }
                break;
        }
    }

    /**
     * Pull-to-refresh follows the same path as the refresh menu item; without a network, or while
     * a load runs, the spinner started by the gesture would stay on, so the offline branch stops
     * it explicitly.
     */
    @Override
    public void onRefresh() {
        final Context context = getActivity();
        if (Utils.isNetworkAvailable(context)) {
            if (!isRunning()) {
                if (MenuItemCompat.isActionViewExpanded(mSearch)) {
                    MenuItemCompat.collapseActionView(mSearch);
                } else {
                    refresh();
                }
            }
        } else {
            mSwipeRefreshWidget.setRefreshing(false);
            Utils.noInternetConnection(context);
        }
    }

    /**
     * Starts over from the first unfiltered page: hides the panel, stops any running load, empties
     * the list and loads again.
     */
    private void refresh() {
        if (mSlidingUpPanelLayout != null) {
            mSlidingUpPanelLayout.setPanelState(PanelState.HIDDEN);
        }
        if (isRunning()) {
            mLoadNews.cancel(true);
        }
        deleteAllItems();
        mLoadNews = new LoadNews();
        mLoadNews.execute();
    }

    @Override
    public boolean isBackPressAllowed() {
        // An expanded panel consumes the back press by collapsing; only when it is not expanded
        // may the activity handle back.
        if (mSlidingUpPanelLayout != null &&
                mSlidingUpPanelLayout.getPanelState() == PanelState.EXPANDED) {
            mSlidingUpPanelLayout.setPanelState(PanelState.COLLAPSED);
            return false;
        } else {
            // On API levels below Jelly Bean MR2 the old content is cleared with clearView before
            // about:blank is loaded, so the post stops showing when leaving.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mWebView.clearView();
            }
            mWebView.loadUrl("about:blank");
            return true;
        }
    }

    private class ScrollListener implements OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Paging is checked only when scrolling stops, and only while pages remain on the
            // server.
            if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && mCurrentPage < mMaxPage) {
                int lastPosition = mListView.getLastVisiblePosition();
                // With 20 posts and THRESHOLD 3 the next page is requested once the last visible
                // row index reaches 16.
                if (lastPosition >= mNews.size() - 1 - THRESHOLD) {
                    loadNextPage();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }
    }

    /**
     * Does the same threshold check for keyboard or trackball selection, which moves through rows
     * without scrolling events.
     */
    private class ItemSelectedListener implements OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position >= mNews.size() - 1 - THRESHOLD && mCurrentPage < mMaxPage) {
                loadNextPage();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Loads one page of posts. The caller's pairs (page, search) are added to fixed query
     * parameters; the parsed posts are appended to mNews on the main thread, and a failed request
     * lowers mCurrentPage.
     */
    private class LoadNews extends AsyncTask<NameValuePair, Void, Void> {
        private static final String POSTS = "posts";
        private static final String PAGES = "pages";
        private static final String TITLE = "title";
        private static final String DATE = "date";
        private static final String URL = "url";
        private static final String ID = "id";
        private static final String EXCERPT = "excerpt";
        private static final String CONTENT = "content";
        private static final String THUMBNAIL = "thumbnail";
        private static final String THUMBNAIL_IMAGES = "thumbnail_images";
        private static final String FULL = "full";
        // Filled in the background and added to mNews on the main thread, where the list reads it.
        private final List<News> mLoaded = new ArrayList<News>();
        /**
         * Set only when the request itself fails; an unreadable response leaves it false, so the
         * page counter is kept.
         */
        private boolean mFailed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // The spinner can be missing when the task starts, and that case is ignored.
                mSwipeRefreshWidget.setRefreshing(true);
            } catch (NullPointerException e) {
                // Ignore
            }
        }

        @Override
        protected Void doInBackground(NameValuePair... nameValuePairs) {
            final List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("json", "1"));
            // Each page holds 10 posts, and include limits the response to the fields read below.
            params.add(new BasicNameValuePair("count", "10"));
            params.add(new BasicNameValuePair("include",
                    "title,excerpt,date,thumbnail,url,thumbnail_images,content,id"));
            // Caller pairs are appended after the fixed ones, so a run started without arguments
            // asks for the server's default page.
            Collections.addAll(params, nameValuePairs);
            final String url = "http://news.portal.example/?" + URLEncodedUtils.format(params, HTTP.UTF_8);
            final HttpGet httpGet = new HttpGet(url);
            String json;
            try {
                final HttpResponse response = Calvetra.getHttpClient().execute(httpGet);
                final HttpEntity entity = response.getEntity();
                json = EntityUtils.toString(entity, HTTP.UTF_8);
            } catch (IOException e) {
                mFailed = true;
                return null;
            }
            try {
                final JSONObject data = new JSONObject(json);
                // Updated from every response, so a search result or refresh replaces the page
                // limit used by the scroll checks.
                mMaxPage = data.getInt(PAGES);
                final JSONArray posts = data.getJSONArray(POSTS);
                // Each post is parsed on its own; a post lacking any field, such as
                // thumbnail_images.full.url, is left out while the others are still added.
                for (int i = 0; i < posts.length(); ++i) {
                    try {
                        final JSONObject obj = posts.getJSONObject(i);
                        News news = new News();
                        news.setTitle(obj.getString(TITLE));
                        news.setDate(obj.getString(DATE));
                        news.setUrl(obj.getString(URL));
                        news.setId(obj.getInt(ID));
                        news.setExcerpt(obj.getString(EXCERPT));
                        news.setThumbnail(obj.getString(THUMBNAIL));
                        news.setContent(obj.getString(CONTENT));
                        JSONObject thumbImages = obj.getJSONObject(THUMBNAIL_IMAGES);
                        JSONObject full = thumbImages.getJSONObject(FULL);
                        String fullUrl = full.getString(URL);
                        news.setFullThumbnail(fullUrl);
                        mLoaded.add(news);
                    } catch (Exception e) {
                        // Skip a malformed post and keep the rest
                    }
                }
            } catch (JSONException e) {
                // Ignore
                return null;
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled run only stops the spinner; its parsed posts are dropped and mNews is
            // left untouched.
            mSwipeRefreshWidget.setRefreshing(false);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Posts are appended, not replaced; refresh and search empty mNews before starting a
            // run.
            mNews.addAll(mLoaded);
            // A page that failed to load is asked for again by the next scroll.
            if (mFailed && mCurrentPage > FIRST_PAGE) {
                --mCurrentPage;
            }
            mAnimationAdapter.notifyDataSetChanged();
            mSwipeRefreshWidget.setRefreshing(false);
        }
    }

    /**
     * Loads the comments of mCurrentNews as JSON, maps each entry to a Comment with Gson, and
     * hands the list to mComments and the layout on the main thread.
     */
    private class LoadComments extends AsyncTask<Void, Void, Void> {
        private static final String COMMENTS = "comments";
        private static final String POST = "post";
        // Filled in the background and put in mComments on the main thread, where the layout reads it.
        private final List<Comment> mLoaded = new ArrayList<Comment>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared at start so a redraw during the load shows no comments from the previous
            // post.
            mComments.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
            pairs.add(new BasicNameValuePair("json", "1"));
            // The post id is read when the background work runs, so a post chosen in between
            // determines which comments are requested.
            pairs.add(new BasicNameValuePair("p", String.valueOf(mCurrentNews.getId())));
            final String url = "http://news.portal.example/?" + URLEncodedUtils.format(pairs, HTTP.UTF_8);
            String result = null;
            final HttpGet httpGet = new HttpGet(url);
            try {
                final HttpResponse response = Calvetra.getHttpClient().execute(httpGet);
                final HttpEntity entity = response.getEntity();
                result = EntityUtils.toString(entity, HTTP.UTF_8);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A failed request leaves the result null, and an empty body is treated the same, so
            // no comments are added.
            if (!TextUtils.isEmpty(result)) {
                final JsonArray comments;
                try {
                    final JsonParser parser = new JsonParser();
                    final JsonObject root = parser.parse(result).getAsJsonObject();
                    final JsonObject post = root.getAsJsonObject(POST);
                    // The comments are read from post.comments; a response without that path ends
                    // the load with no comments.
                    comments = post.getAsJsonArray(COMMENTS);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                final Gson gson = new Gson();
                mLoaded.clear();
                for (final JsonElement element : comments) {
                    final Comment comment = gson.fromJson(element, Comment.class);
                    mLoaded.add(comment);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Comments are stored even when the fragment is detached, so a later tap on the same
            // post can draw them from mComments.
            mComments.addAll(mLoaded);
            // Without an activity nothing is laid out; a later tap on the post shows the comments.
            if (isAdded()) {
                addCommentsToLayout();
            }
        }
    }
}
