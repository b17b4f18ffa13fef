/*
 * Loads a list of channels from an XML feed and shows them in a sticky-header grid with
 * pull-to-refresh, a refresh menu item and a banner ad. Subclasses supply the layout, feed link,
 * preference key, title and channel type. The inner Parser task clears the shared ChannelsWrapper,
 * downloads and parses the feed off the UI thread, and hands each Channel back to the UI thread.
 * There, addChannel sorts it into the favorite, free or paid list. The field mParser marks the
 * task that currently owns the spinner, and favorites persist as a comma-joined id list in
 * SharedPreferences named by getKey.
 */
package com.calvetra.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.calvetra.CalvetraActivity;
import com.calvetra.CalvetraApplication;
import com.calvetra.R;
import com.calvetra.api.Channel;
import com.calvetra.api.Calvetra;
import com.calvetra.content.ChannelsAdapter;
import com.calvetra.content.ChannelsWrapper;
import com.calvetra.utils.API;
import com.calvetra.utils.Headers;
import com.calvetra.utils.OnLoginChangeListener;
import com.calvetra.utils.StreamUtils;
import com.calvetra.utils.Utils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public abstract class ChannelsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, OnLoginChangeListener, Headers, ChannelsAdapter.Listener {
    /**
     * Preference key whose value is a comma-separated list of favorite channel ids, for example
     * "12,40".
     */
    public static final String FAVORITE_CHANNELS = "favorite_channels";
    /**
     * Built over mChannels in onCreate, so list changes reach the grid only after
     * notifyDataSetChanged.
     */
    protected ChannelsAdapter mAdapter;
    protected ChannelsWrapper mChannels;

    private SwipeRefreshLayout mSwipeRefreshWidget;
    /**
     * The task that currently owns loading; it is set in onPreExecute and cleared only by that
     * same task in setRefreshComplete, so null means no load is in progress.
     */
    private Parser mParser;
    private AdView mAdView;

    /**
     * Shows the banner once an ad arrives and hides it when loading fails.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mChannels, mAdapter and a running mParser across
        // configuration changes, while the views are rebuilt in onViewCreated.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        mChannels = new ChannelsWrapper();
        mAdapter = new ChannelsAdapter(mChannels, this, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getViewId(), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StickyGridHeadersGridView gridView = (StickyGridHeadersGridView) view.findViewById(R.id.channels_grid);
        gridView.setEmptyView(view.findViewById(android.R.id.empty));
        gridView.setAdapter(mAdapter);
        // The retained fragment gets a fresh AdView with each view, so a new ad request is made
        // each time.
        mAdView = (AdView) view.findViewById(R.id.adView);
        mAdView.loadAd(new AdRequest.Builder().build());
        mAdView.setAdListener(mAdListener);
        mSwipeRefreshWidget = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget);
        mSwipeRefreshWidget.setColorSchemeResources(R.color.color_1, R.color.color_2, R.color.color_3, R.color.color_4);
        mSwipeRefreshWidget.setOnRefreshListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu items may be absent, hence the null checks; this screen hides search and shows
        // refresh.
        MenuItem searchItem = menu.findItem(R.id.search);
        if (searchItem != null) {
            searchItem.setVisible(false);
        }
        MenuItem refreshItem = menu.findItem(R.id.refresh);
        if (refreshItem != null) {
            refreshItem.setVisible(true);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            if (Utils.isNetworkAvailable(getActivity())) {
                // The new task's onPreExecute points mParser at itself, so when the cancelled task
                // reaches setRefreshComplete it leaves the new spinner and field untouched.
                if (mParser != null && mParser.getStatus() == AsyncTask.Status.RUNNING) {
                    mParser.cancel(true);
                }
                // Without a network nothing starts, yet the item still counts as handled because
                // result stays true.
                new Parser().execute();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
            ab.setSubtitle(getTitle());
        }

        // A first load starts only with an empty adapter, no task in progress and a network.
        // Otherwise, including while a task is still running, the grid is redrawn and
        // channelsLoaded is called as after a load.
        if (mAdapter.isEmpty() && mParser == null && Utils.isNetworkAvailable(activity)) {
            new Parser().execute();
        } else {
            mAdapter.notifyDataSetChanged();
            channelsLoaded();
        }

        checkShowAds();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the spinner here and cancelling the task means onCancelled later clears
        // mParser, so a later onResume can start a load.
        mAdView.pause();
        if (mParser != null && mParser.getStatus() == AsyncTask.Status.RUNNING) {
            mSwipeRefreshWidget.setRefreshing(false);
            mParser.cancel(true);
        }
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
    public void onLoginChange() {
        // Unlike the refresh paths, this reloads without checking the network.
        checkShowAds();
        if (mParser != null && mParser.getStatus() == AsyncTask.Status.RUNNING) {
            mParser.cancel(true);
        }
        new Parser().execute();
    }

    /**
     * When ads are allowed, visibility is left to mAdListener; otherwise the banner is paused and
     * hidden at once.
     */
    private void checkShowAds() {
        CalvetraApplication application = (CalvetraApplication) getActivity().getApplication();
        if (application.isShowAds()) {
            mAdView.resume();
        } else {
            mAdView.pause();
            mAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Paid channels go to the paid list whatever their favorite flag; free ones split by it, so a
     * free favorite goes to getFavoriteChannels and a free non-favorite goes to getFreeChannels.
     */
    private void addChannel(Channel channel) {
        if (channel.isFree()) {
            if (channel.isFavorite()) {
                mChannels.getFavoriteChannels().add(channel);
            } else {
                mChannels.getFreeChannels().add(channel);
            }
        } else {
            mChannels.getPaidChannels().add(channel);
        }
    }

    /**
     * Notifying straight away empties the grid before new results arrive.
     */
    private void deleteAllChannels() {
        mChannels.clear();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 0 && position < mAdapter.getCount()) {
            onItemClick(position);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean result = true;
        // Only positions below free plus favorite counts are toggled; with 3 favorites, 5 free and
        // 4 paid, positions 0 to 7 toggle and 8 to 11 return false.
        final int count = mChannels.getFreeChannelsCount() + mChannels.getFavoriteChannelsCount();
        if (position >= 0 && position < count) {
            // Saved ids are reread on each toggle, so the list written back reflects the stored
            // state plus this one change.
            SharedPreferences sp = getActivity().getSharedPreferences(getKey(), Context.MODE_PRIVATE);
            List<Integer> favoriteChannelsId = getFavoriteChannelsId(sp);

            Channel channel = mAdapter.getItem(position);
            if (channel.isFavorite()) {
                mChannels.getFavoriteChannels().remove(channel);
                channel.setFavorite(false);
                mChannels.getFreeChannels().add(channel);
                // Integer.valueOf makes this remove by value; remove(int) would treat the id as an
                // index.
                favoriteChannelsId.remove(Integer.valueOf(channel.getId()));
            } else {
                mChannels.getFreeChannels().remove(channel);
                channel.setFavorite(true);
                mChannels.getFavoriteChannels().add(channel);
                favoriteChannelsId.add(channel.getId());
            }
            // With ids [12, 40] this stores "12,40"; apply writes the change asynchronously.
            String value = TextUtils.join(",", favoriteChannelsId);
            sp.edit().putString(FAVORITE_CHANNELS, value).apply();

            mAdapter.notifyDataSetChanged();
        } else {
            result = false;
        }
        return result;
    }

    private void startRefresh() {
        CalvetraActivity activity = (CalvetraActivity) getActivity();
        // The spinner shows only when the activity is not slid open and a task is set; post queues
        // the call on the view's message queue instead of running it immediately.
        if (!activity.isSlideableAndOpen() && mParser != null) {
            mSwipeRefreshWidget.post(
                    () -> mSwipeRefreshWidget.setRefreshing(true));
        }
    }

    protected abstract String getKey();

    private List<Integer> getFavoriteChannelsId(SharedPreferences sharedPreferences) {
        // The empty default yields no tokens, so the list comes back empty. Malformed tokens are
        // skipped, so "12,x,40" gives [12, 40].
        String favorites = sharedPreferences.getString(FAVORITE_CHANNELS, "");
        List<Integer> favoriteChannelsId = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(favorites, ",");
        while (st.hasMoreTokens()) {
            try {
                Integer id = Integer.parseInt(st.nextToken());
                favoriteChannelsId.add(id);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return favoriteChannelsId;
    }

    @Override
    public void onRefresh() {
        Context context = getActivity();
        // A swipe starts a load only when none is in progress; in every other case the swipe
        // spinner is stopped.
        if (Utils.isNetworkAvailable(context) && mParser == null) {
            new Parser().execute();
        } else {
            mSwipeRefreshWidget.setRefreshing(false);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Adapter callbacks arrive without a parent or id, so they are forwarded with null and 0.
        onItemClick(null, view, position, 0L);
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        return onItemLongClick(null, view, position, 0L);
    }

    /**
     * The layout must contain channels_grid, android.R.id.empty, adView and swipe_refresh_widget,
     * which onViewCreated looks up and uses.
     */
    @LayoutRes
    protected abstract int getViewId();

    /**
     * Called after each finished load and from onResume when existing data is shown.
     */
    protected abstract void channelsLoaded();

    protected abstract void onItemClick(int position);

    /**
     * An empty link makes the task fetch nothing, leaving the list empty.
     */
    protected abstract String getLink();

    protected abstract CharSequence getTitle();

    /**
     * Given to each parsed Channel; AUDIO channels also get a stream link.
     */
    protected abstract Channel.Type getType();

    @DrawableRes
    protected abstract int getIcon();

    /**
     * Publishes one Channel per progress update, so only the UI thread touches mChannels and
     * mAdapter.
     */
    private class Parser extends AsyncTask<Void, Channel, Void> {
        /**
         * These are Jsoup selectors, and those with a space, such as "channelList channels", match
         * descendants of the first element name.
         */
        private static final String DISABLED = "disabled";
        private static final String MEDIA = "mediaHost";
        private static final String ID = "id";
        private static final String COMMERCIAL = "commercialChannel";
        private static final String CHANNELS = "channelList channels";
        private static final String NAME = "name";
        private static final String LOGO = "logo";
        private static final String FLAG = "providerCountry icon";
        private List<Integer> mFavoriteChannelsId;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Set before startRefresh, which shows the spinner only when mParser is non-null.
            mParser = this;
            startRefresh();
            // Favorite ids are read once per run and then matched against every parsed channel.
            deleteAllChannels();

            SharedPreferences sp = getActivity().getSharedPreferences(getKey(), Context.MODE_PRIVATE);
            mFavoriteChannelsId = getFavoriteChannelsId(sp);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Context context = getActivity();

            final Channel.Type type = getType();
            if (!TextUtils.isEmpty(getLink())) {
                String url = API.getInstance().makeLinkXml(getLink());

                if (!TextUtils.isEmpty(url)) {
                    String result = null;
                    try {
                        // An IOException leaves result null, so nothing is parsed and
                        // onPostExecute still runs with an empty list.
                        HttpEntity entity = Calvetra.getHttpClient().execute(new HttpGet(url)).getEntity();
                        result = EntityUtils.toString(entity, "UTF-8");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (!TextUtils.isEmpty(result)) {
                        Document document = Jsoup.parse(result);
                        // The mediaHost text is prefixed to each channel's flag path.
                        String media = parseText(document, MEDIA);
                        Elements channels = document.select(CHANNELS);
                        if (channels != null && !channels.isEmpty()) {
                            for (Element element : channels) {
                                // Cancellation is checked per element and again before publishing,
                                // so a cancelled run stops adding channels.
                                if (isCancelled()) {
                                    return null;
                                }

                                String name = parseText(element, NAME);
                                String logo = parseText(element, LOGO);
                                String flag = media + parseText(element, FLAG);
                                // A missing element yields "", which parseBoolean reads as false.
                                boolean disabled = Boolean.parseBoolean(parseText(element, DISABLED));
                                boolean commercial = Boolean.parseBoolean(parseText(element, COMMERCIAL));
                                // Paid only when both flags are true; commercial true with
                                // disabled false stays free.
                                boolean free = !(commercial && disabled);

                                // The id comes from the first direct child tagged id, unlike
                                // parseText, which searches all descendants; unparsable text
                                // leaves it 0.
                                int id = 0;
                                Elements children = element.children();
                                for (Element child : children) {
                                    if (!ID.equals(child.tagName())) {
                                        continue;
                                    }
                                    try {
                                        id = Integer.parseInt(child.text());
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }

                                // Entries with id 0, id 999, or no name or logo are dropped.
                                if (id != 0 && id != 999 && !TextUtils.isEmpty(name)
                                        && !TextUtils.isEmpty(logo)) {
                                    Channel channel = new Channel(type);
                                    channel.setName(name);
                                    channel.setLogo(logo);
                                    channel.setFree(free);
                                    channel.setFlag(flag);
                                    channel.setId(id);
                                    channel.setFavorite(mFavoriteChannelsId.contains(id));

                                    if (getType() == Channel.Type.AUDIO) {
                                        // For audio, the threadAddress text is passed through
                                        // StreamUtils.checkRadioNetworkProtocol with the context
                                        // before being stored as the link.
                                        String thread = parseText(element, "channelThreads threadAddress");
                                        thread = StreamUtils.checkRadioNetworkProtocol(context, thread);
                                        channel.setLink(thread);
                                    }

                                    if (isCancelled()) {
                                        return null;
                                    }
                                    // Delivers the channel to onProgressUpdate on the UI thread.
                                    publishProgress(channel);
                                }
                            }
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A cancelled task gets onCancelled instead, so channelsLoaded runs only after a load
            // that was not cancelled.
            setRefreshComplete();

            channelsLoaded();

            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            setRefreshComplete();
        }

        private void setRefreshComplete() {
            // A task cancelled for a newer one leaves that one's spinner and mParser alone.
            if (mParser == this) {
                mSwipeRefreshWidget.setRefreshing(false);
                mParser = null;
            }
        }

        @Override
        protected void onProgressUpdate(Channel... values) {
            super.onProgressUpdate(values);
            // Each publishProgress passes a single channel, so only the first value is read.
            if (values.length > 0) {
                addChannel(values[0]);
            }
        }

        /**
         * Returns the trimmed text of the first match, or "" when nothing matches, so callers
         * never get null.
         */
        private String parseText(Element root, String query) {
            Element element = root.select(query).first();
            return element != null ? element.text().trim() : "";
        }
    }
}
