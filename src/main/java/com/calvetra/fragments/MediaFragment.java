/*
 * Shows a paged, searchable list of videos from the Calvetra service with a banner ad. A tapped
 * video plays on a connected cast device, in the built-in player or in another app. Subclasses
 * supply the category sent as the "type" parameter and the action bar subtitle. The refresh
 * gesture, the refresh menu item, a search submit, a resume that finds the list empty and
 * scrolling near the end all reset or advance mCurrentPage and mSearchQuery, then go through
 * videos() to issue one request whose callback appends results to mVideoList. Only the latest
 * request's answer is applied, and mLoading blocks paging and refresh while a request is in
 * flight.
 */
package com.calvetra.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.calvetra.CalvetraActivity;
import com.calvetra.CalvetraApplication;
import com.calvetra.R;
import com.calvetra.api.Calvetra;
import com.calvetra.api.Video;
import com.calvetra.api.Videos;
import com.calvetra.content.VideosAdapter;
import com.calvetra.players.CalvetraVideoPlayer;
import com.calvetra.utils.OnLoginChangeListener;
import com.calvetra.utils.Utils;
import com.calvetra.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as its own listener for the swipe gesture, login changes, search text and search expand or
 * collapse; onLoginChange only re-checks whether ads should run.
 */
public abstract class MediaFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        OnLoginChangeListener, SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener {
    /**
     * Pages are numbered from 1, and a failed request never moves mCurrentPage below this.
     */
    private static final int FIRST_PAGE = 1;
    /**
     * Number of videos asked for per page, sent as the "size" parameter.
     */
    private static final int DEFAULT_SIZE = 20;
    /**
     * How many items before the end of the list the scroll listener starts loading the next page;
     * OnScrollListener has a worked case.
     */
    private static final int THRESHOLD = 3;
    /**
     * Key in the default shared preferences that selects the player; a stored "1", or no value at
     * all, means the built-in player.
     */
    private static final String PLAYER = "playerVideo";
    /**
     * Page to request next: nextPage() increments it, deleteAllItems() resets it and a failed
     * request steps it back.
     */
    private int mCurrentPage = FIRST_PAGE;
    private VideosAdapter mAdapter;
    private AdView mAdView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Kept across view recreation because the fragment is retained, and passed by reference to
     * each new VideosAdapter, so appending to it needs only a notify.
     */
    private List<Video> mVideoList = new ArrayList<>();
    private MenuItem mSearch;
    private SwipeRefreshLayout mSwipeRefreshWidget;
    private String mSearchQuery;
    /**
     * True from the moment a request is issued until the current callback finishes; paging and
     * refresh do nothing while it is set.
     */
    private boolean mLoading;
    /**
     * Shows the banner only once an ad has loaded and hides it when loading fails.
     */
    private AdListener mAdListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            if (mAdView.getVisibility() != View.VISIBLE) {
                mAdView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            if (mAdView.getVisibility() != View.GONE) {
                mAdView.setVisibility(View.GONE);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.videos, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each new view brings its own AdView, which starts loading an ad here; the listener
        // decides its visibility from the result.
        mAdView = (AdView) view.findViewById(R.id.adView);
        mAdView.loadAd(new AdRequest.Builder().build());
        mAdView.setAdListener(mAdListener);

        mSwipeRefreshWidget = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget);
        mSwipeRefreshWidget.setColorSchemeResources(R.color.color_1, R.color.color_2, R.color.color_3, R.color.color_4);
        mSwipeRefreshWidget.setOnRefreshListener(this);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setEmptyView(view.findViewById(android.R.id.empty));

        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        // Drives paging; see OnScrollListener.
        recyclerView.setOnScrollListener(new OnScrollListener());

        // The adapter wraps mVideoList itself, so a view rebuilt after a configuration change
        // shows the videos already loaded.
        mAdapter = new VideosAdapter(mVideoList, new Listener());
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its list, page and query, across activity recreation; onResume
        // relies on that to skip reloading a list that is not empty.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        final FragmentActivity activity = getActivity();
        // Only an AppCompatActivity has a support action bar to take the subtitle; getTitle()
        // supplies a string resource id.
        if (activity instanceof AppCompatActivity) {
            ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
            ab.setSubtitle(getTitle());
        }

        // Loads page 1 when nothing is loaded and no request is pending; deleteAllItems() first
        // resets the page and query. Otherwise the kept list is just redrawn.
        if (mVideoList.isEmpty() && !mLoading) {
            deleteAllItems();
            videos();
        } else {
            mAdapter.notifyDataSetChanged();
        }

        // Ads are re-checked on every resume as well as on each login change.
        checkShowAds();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The retained fragment inflates a new AdView with each view, so each one goes with its view.
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    public void onRefresh() {
        Context context = getActivity();
        if (Utils.isNetworkAvailable(context)) {
            // A swipe during a pending request does nothing more; that request's finish() stops
            // the spinner.
            if (!mLoading) {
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

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The refresh and search items are looked up in the passed menu and only made visible
        // here; either may be absent, and each is set up only when found.
        MenuItem item = menu.findItem(R.id.refresh);
        if (item != null) {
            item.setVisible(true);
        }

        mSearch = menu.findItem(R.id.search);
        if (mSearch != null) {
            mSearch.setVisible(true);
            // Expand and collapse come back to this fragment, so closing the search view reloads
            // the unfiltered list.
            MenuItemCompat.setOnActionExpandListener(mSearch, this);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(mSearch);
            searchView.setQueryHint(getString(R.string.search));
            searchView.setOnQueryTextListener(this);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Same steps as onRefresh, but there is no spinner to stop when offline; the item is
            // reported as handled in every case.
            case R.id.refresh:
                if (Utils.isNetworkAvailable(getActivity())) {
                    if (!mLoading) {
                        if (MenuItemCompat.isActionViewExpanded(mSearch)) {
                            MenuItemCompat.collapseActionView(mSearch);
                        } else {
                            refresh();
                        }
                    }
                } else {
                    Utils.noInternetConnection(getActivity());
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.search:
                refresh();
                result = true;
                break;
            default:
                result = false;
        }
        return result;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Returning true lets the search view open; nothing loads until a query is submitted.
        return true;
    }

    private void refresh() {
        deleteAllItems();
        videos();
    }

    /**
     * Reads the application-wide ad flag: when it is on, the banner resumes, otherwise it is
     * paused and hidden. Needs mAdView from onViewCreated and an attached activity.
     */
    private void checkShowAds() {
        if (((CalvetraApplication) getActivity().getApplication()).isShowAds()) {
            mAdView.resume();
        } else {
            mAdView.pause();
            mAdView.setVisibility(View.GONE);
        }
    }

    private void videos() {
        // Builds the query for the current page, for example type from getType(), size=20 and
        // page=3, plus search only when a non-empty query is set.
        Map<String, String> params = new HashMap<>();
        params.put("type", getType());
        params.put("size", String.valueOf(DEFAULT_SIZE));
        params.put("page", String.valueOf(mCurrentPage));
        if (!TextUtils.isEmpty(mSearchQuery)) {
            params.put("search", mSearchQuery);
        }
        videos(params);
    }

    private void videos(Map<String, String> params) {
        // The flag and the spinner are set before the call, so a scroll or refresh that arrives
        // meanwhile cannot start a second request.
        mLoading = true;
        mSwipeRefreshWidget.setRefreshing(true);
        // Each request has its own callback, so the answer to a request that a search or refresh
        // replaced is dropped.
        mVideosCallback = new VideosCallback();
        Calvetra.getService().getVideoList(params, mVideosCallback);
    }

    /**
     * Resets to an unfiltered first page: clears the query, sets the page to 1, empties the list
     * and redraws, so old rows vanish before new ones arrive. A caller that searches must set the
     * query after this call.
     */
    public void deleteAllItems() {
        mSearchQuery = null;
        mCurrentPage = FIRST_PAGE;
        mVideoList.clear();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoginChange() {
        checkShowAds();
    }

    /**
     * String resource id shown as the action bar subtitle.
     */
    protected abstract int getTitle();

    /**
     * Category value sent as the "type" request parameter.
     */
    protected abstract String getType();

    /**
     * Advances only when idle, so repeated scroll events during a load do not skip pages.
     */
    private void nextPage() {
        if (!mLoading) {
            mCurrentPage++;
            videos();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Order matters: deleteAllItems() clears mSearchQuery, so the query is stored after it,
        // and then page 1 of the results is requested.
        deleteAllItems();
        mSearchQuery = query;
        videos();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing alone loads nothing; only a submitted query filters the list.
        return true;
    }

    /**
     * Picks one of three ways to play: the connected cast device, the built-in player, or another
     * app that handles mp4 video.
     */
    private void play(Video video) {
        CalvetraActivity activity = (CalvetraActivity) getActivity();
        if (activity.isDeviceConnected()) {
            // For casting, the video's path is the content id and its picture the only image; the
            // stream is sent as buffered mp4 with the title as metadata.
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            metadata.putString(MediaMetadata.KEY_TITLE, video.getTitle());
            metadata.addImage(new WebImage(Uri.parse(video.getPicture())));
            MediaInfo mediaInfo = new MediaInfo.Builder(video.getPath())
                    .setContentType("video/mp4")
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(metadata)
                    .build();
            activity.play(mediaInfo);
        } else {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
            // A missing setting counts as "1", so the built-in player is the default.
            boolean internal = "1".equals(settings.getString(PLAYER, "1"));
            if (internal) {
                // An interstitial is requested from the activity before the player starts, and the
                // whole Video is passed as an extra.
                activity.displayInterstitial();
                Intent intent = new Intent(activity, CalvetraVideoPlayer.class);
                intent.putExtra(CalvetraVideoPlayer.VIDEO, video);
                startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(video.getPath()), "video/mp4");

                PackageManager pm = activity.getPackageManager();
                // Asks the package manager first: when no app can show mp4 from that URI, a toast
                // replaces the chooser.
                if (pm.queryIntentActivities(intent, 0).size() > 0) {
                    String title = getString(R.string.choose);
                    Intent chooser = Intent.createChooser(intent, title);
                    startActivity(chooser);
                } else {
                    String message = getString(R.string.not_found);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Callback of the latest request; VideosCallback compares itself with this to drop answers to
     * requests that were replaced.
     */
    private Callback<Videos> mVideosCallback;

    private class VideosCallback implements Callback<Videos> {
        @Override
        public void success(Videos videos, Response response) {
            if (this != mVideosCallback) {
                return;
            }
            // An empty page appends nothing. finish() runs on the current request's success and
            // failure, so the spinner stops and the flag clears.
            if (!videos.isEmpty()) {
                mVideoList.addAll(videos.getVideoList());
                mAdapter.notifyDataSetChanged();
            }
            finish();
        }

        @Override
        public void failure(RetrofitError error) {
            // The stack trace is printed even for a replaced request; only the current one changes
            // state.
            error.printStackTrace();
            if (this != mVideosCallback) {
                return;
            }
            // The page that failed is asked for again by the next scroll.
            if (mCurrentPage > FIRST_PAGE) {
                // For example, when page 3 fails, mCurrentPage goes back to 2, so the next
                // nextPage() requests 3 again; a failed page 1 leaves it at 1.
                mCurrentPage--;
            }
            finish();
        }

        /**
         * Shared end step for the current request, whether it succeeded or failed.
         */
        private void finish() {
            mSwipeRefreshWidget.setRefreshing(false);
            mLoading = false;
        }
    }

    // Loads the next page once the end of the list comes near
    private class OnScrollListener extends android.support.v7.widget.RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(android.support.v7.widget.RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int visibleItemCount = recyclerView.getChildCount();
            int totalItemCount = mLayoutManager.getItemCount();
            int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

            // Example: with 20 items, 6 on screen and the first visible at 11, 20 - 6 = 14 <= 11 +
            // 3 = 14, so the next page loads; with the first visible at 10 it does not yet. This
            // fires on every scroll event, so nextPage() relies on mLoading to ignore repeats.
            if (totalItemCount - visibleItemCount <= (firstVisibleItem + THRESHOLD)) {
                nextPage();
            }
        }
    }

    private class Listener extends VideosAdapter.SimpleListener {
        @Override
        public void onClick(int position) {
            // The position is checked against the current list, which a refresh may have emptied
            // since the row was bound.
            if (position >= 0 && position < mVideoList.size()) {
                play(mVideoList.get(position));
            }
        }
    }
}
