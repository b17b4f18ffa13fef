/*
 * Overlays playback controls on an anchor view, sends button presses to a MediaPlayerControl and
 * shows its state back in the button icons. show attaches the controller to the anchor and queues
 * a delayed FADE_OUT message, and MessageHandler turns that message into hide, which detaches the
 * controller and notifies the player. Two panels share the overlay: a channel list, whose details
 * come from a JsonChannelsParser into a SparseArray keyed by channel id, and a TV guide list,
 * filled from those cached details or from a JsonGuideParser run. View setup hands the thread
 * spinner to the player and show reads the player's current channel, so the player must be set
 * before setAnchorView and show.
 */
package com.calvetra.controllers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.calvetra.R;
import com.calvetra.api.Channel;
import com.calvetra.content.JsonChannel;
import com.calvetra.content.JsonChannelsAdapter;
import com.calvetra.content.JsonGuide;
import com.calvetra.parsers.JsonChannelsParser;
import com.calvetra.parsers.JsonGuideParser;
import com.calvetra.utils.Utils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lint's ViewConstructor check is silenced because this view is only built from code through the
 * two-argument constructor, not from XML.
 */
@SuppressLint("ViewConstructor")
public class StreamController extends FrameLayout
		implements JsonChannelsParser.JsonChannelsParserListener,
		JsonChannelsAdapter.Listener, JsonGuideParser.JsonGuideParserListener {

	/**
	 * Keys of each guide row map; the SimpleAdapter binds the name to text1 and the formatted
	 * start time to text2.
	 */
	public static final String ATTRIBUTE_NAME = "name";
	public static final String ATTRIBUTE_TIME = "time";

	private Context mContext;
	private MediaPlayerControl mPlayer;
	private ViewGroup mAnchor;
	private View mRoot;
	private Spinner mThreadSelect;
	private ImageButton mPauseButton;
	private ImageButton mFullscreenButton;
	private ImageButton mMuteButton;
	private boolean mShowing;
	private TextView mChannelsButton;
	private JsonChannelsParser mJsonChannelsParser;
	private View mTvGuideButton;
	private TextView mChannelName;
	private View mTvGuideLoadProgress;
	private View mTvGuide;
	private View mTvGuideEmpty;
	private List<Map<String, String>> mTvGuideData;
	private SimpleAdapter mTvGuideAdapter;
	private ListView mTvGuideList;
	private JsonGuideParser mJsonGuideParser;
	private AdView mAdView;
	private View mChannelsView;
	private View mNextChannel;
	private View mPreviousChannel;
	/**
	 * Parsed channel details keyed by channel id. The channels adapter reads this same instance,
	 * and onEpgClick uses it as a guide cache before loading.
	 */
	private final SparseArray<JsonChannel> mJsonChannels = new SparseArray<>();
	private final List<Channel> mChannels;
	private JsonChannelsAdapter mChannelsAdapter;
	private static final int FADE_OUT = 1;
	/**
	 * Milliseconds before auto-hide; guide scrolling uses five times this, 20000 ms.
	 */
	private static final int DEFAULT_TIMEOUT = 4000;
	/**
	 * MessageHandler holds this controller only weakly, so queued delayed messages do not keep it
	 * alive.
	 */
	private Handler mHandler = new MessageHandler(this);
	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Fires on every scroll state change, including the return to idle, so each one
			// restarts the hide timer.
			show(DEFAULT_TIMEOUT * 5);
		}

		@SuppressWarnings("EmptyMethod")
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		}
	};
	private OnClickListener mChannelsButtonClickListener = view -> toggleChannelsList();
	private Handler mNotifyHandler = new Handler();
	// Refreshes the channels list periodically while it is shown
	private Runnable mNotifyRunnable = new Runnable() {

		@Override
		public void run() {
			mChannelsAdapter.notifyDataSetChanged();
			// The loop keeps reposting itself until hideChannelsList or toggle removes it from
			// mNotifyHandler.
			mNotifyHandler.postDelayed(this, 3000);
		}
	};
	/**
	 * One listener serves all five player buttons, dispatched by view id; any click, even an
	 * unmatched id, restarts the 4-second hide timer, which also refreshes the button icons.
	 */
	private OnClickListener mPlayerControlsListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.pause:
					doPauseResume();
					break;
				case R.id.previous_channel:
					if (mPlayer != null) {
						mPlayer.previousChannel();
					}
					break;
				case R.id.next_channel:
					if (mPlayer != null) {
						mPlayer.nextChannel();
					}
					break;
				case R.id.mute:
					toggleMute();
					break;
				case R.id.fullscreen_toggle:
					doToggleFullscreen();
					break;
			}

			show(DEFAULT_TIMEOUT);
		}
	};
	private OnClickListener mTvGuideListener = view -> toggleEpgView();

	public StreamController(Context context, ArrayList<Channel> channels) {
		super(context);
		mContext = context;
		mChannels = channels;
		// The adapter shares mChannels and mJsonChannels by reference, so later changes to either
		// appear after notifyDataSetChanged.
		mChannelsAdapter = new JsonChannelsAdapter(mChannels, mJsonChannels, this);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		// mRoot is set only by makeControllerView, so setup runs again here only after a layout
		// has already been inflated.
		if (mRoot != null) {
			initControllerView(mRoot);
		}
	}

	/**
	 * Each update method returns early while the layout is not built, so this call is harmless
	 * before setAnchorView.
	 */
	public void setMediaPlayer(MediaPlayerControl mediaPlayer) {
		mPlayer = mediaPlayer;
		updatePausePlay();
		updateMuteUnmute();
		updateFullScreen();
	}

	public void setAnchorView(ViewGroup anchorView) {
		mAnchor = anchorView;
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Any earlier inflated layout is dropped; the controller itself joins the anchor only
		// later, in show.
		removeAllViews();
		addView(makeControllerView(), layoutParams);
	}

	protected View makeControllerView() {
		// Not attached on inflation so setAnchorView can add it with its own MATCH_PARENT
		// parameters.
		mRoot = LayoutInflater.from(mContext).inflate(R.layout.stream_controller, this, false);

		initControllerView(mRoot);

		return mRoot;
	}

	public View getView() {
		return mRoot;
	}

	/**
	 * Optional controls are null-checked, but the channels list, channels button and guide views
	 * are assumed to exist in the layout. Each button asks for focus in turn, so the last one that
	 * succeeds holds it.
	 */
	private void initControllerView(View v) {

		mAdView = (AdView) v.findViewById(R.id.adView);
		if (mAdView != null) {
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}

		mPreviousChannel = v.findViewById(R.id.previous_channel);
		if (mPreviousChannel != null) {
			mPreviousChannel.requestFocus();
			mPreviousChannel.setOnClickListener(mPlayerControlsListener);
		}

		mNextChannel = v.findViewById(R.id.next_channel);
		if (mNextChannel != null) {
			mNextChannel.requestFocus();
			mNextChannel.setOnClickListener(mPlayerControlsListener);
		}

		mPauseButton = (ImageButton) v.findViewById(R.id.pause);
		if (mPauseButton != null) {
			mPauseButton.requestFocus();
			mPauseButton.setOnClickListener(mPlayerControlsListener);
		}

		mMuteButton = (ImageButton) v.findViewById(R.id.mute);
		if (mMuteButton != null) {
			mMuteButton.requestFocus();
			mMuteButton.setOnClickListener(mPlayerControlsListener);
		}

		mFullscreenButton = (ImageButton) v.findViewById(R.id.fullscreen_toggle);
		if (mFullscreenButton != null) {
			mFullscreenButton.requestFocus();
			mFullscreenButton.setOnClickListener(mPlayerControlsListener);
		}

		mThreadSelect = (Spinner) v.findViewById(R.id.thread_select);
		if (mThreadSelect != null) {
			// mPlayer is used unguarded here, so it must already be set when the layout contains
			// the spinner.
			mPlayer.setThreadSelector(mThreadSelect);
		}

		mTvGuideButton = v.findViewById(R.id.tv_guide_button);
		if (mTvGuideButton != null) {
			mTvGuideButton.requestFocus();
			mTvGuideButton.setOnClickListener(mTvGuideListener);
		}

		mChannelName = (TextView) v.findViewById(R.id.channel_name);

		LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
		RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.channels);
		recyclerView.setAdapter(mChannelsAdapter);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);

		mChannelsView = v.findViewById(R.id.channels_view);
		mChannelsButton = (TextView) v.findViewById(R.id.channels_button);
		mChannelsButton.setOnClickListener(mChannelsButtonClickListener);
		mTvGuideEmpty = v.findViewById(android.R.id.empty);
		mTvGuide = v.findViewById(R.id.tv_guide);
		mTvGuideLoadProgress = v.findViewById(android.R.id.progress);
		// The SimpleAdapter keeps this list, so later updates must clear and refill it in place,
		// never replace it.
		mTvGuideData = new ArrayList<>();
		mTvGuideList = (ListView) v.findViewById(android.R.id.list);
		mTvGuideList.setOnScrollListener(mScrollListener);
		mTvGuideAdapter = new SimpleAdapter(mContext, mTvGuideData, R.layout.tv_list_item,
				new String[]{ATTRIBUTE_NAME, ATTRIBUTE_TIME
				}, new int[]{android.R.id.text1, android.R.id.text2});
		mTvGuideList.setAdapter(mTvGuideAdapter);

	}

	/**
	 * Hides the progress view and rebuilds the rows from scratch. A null or empty list leaves no
	 * rows and shows the empty view. Each start time is read as epoch milliseconds and shown as
	 * HH:mm in the device's default time zone; for example, 3600000 in a UTC zone shows as 01:00.
	 */
	public void showTvGuide(List<JsonGuide> guides) {
		mTvGuideLoadProgress.setVisibility(GONE);
		mTvGuideData.clear();

		if (guides != null && !guides.isEmpty()) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.US);
			for (JsonGuide g : guides) {
				Map<String, String> item = new HashMap<>(2);

				Date time = new Date(g.getStartTime());
				item.put(ATTRIBUTE_NAME, g.getName());
				item.put(ATTRIBUTE_TIME, dateFormat.format(time));
				mTvGuideData.add(item);
			}

			mTvGuideEmpty.setVisibility(GONE);
			mTvGuideAdapter.notifyDataSetChanged();
			// Posted so the selection is applied after the list has laid out the new rows,
			// scrolling back to the first entry.
			mTvGuideList.post(() -> mTvGuideList.setSelection(0));
		} else {
			mTvGuideEmpty.setVisibility(VISIBLE);
			mTvGuideAdapter.notifyDataSetChanged();
		}
	}


	public void show() {
		show(DEFAULT_TIMEOUT);
	}

	private void disableUnsupportedButtons() {
		if (mPlayer != null) {
			// Only the pause button follows canPause; mPauseButton must exist whenever a player is
			// set.
			mPauseButton.setEnabled(mPlayer.canPause());
		}
	}

	/**
	 * Show the controller on screen. It will go away
	 * automatically after 'timeout' milliseconds of inactivity.
	 *
	 * @param timeout The timeout in milliseconds. Use 0 to show
	 *                the controller until hide() is called.
	 */
	public void show(int timeout) {
		// Attaching happens only on the hidden-to-shown transition; repeated calls skip it but
		// still refresh the ads, the label, the icons and the timer.
		if (!mShowing && mAnchor != null) {

			mShowing = true;

			if (mPauseButton != null) {
				mPauseButton.requestFocus();
			}
			disableUnsupportedButtons();

			// Adding a view that already has a parent throws, so the controller is attached only
			// while it has none.
			if (getParent() == null) {
				FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				mAnchor.addView(this, tlp);
			}
		}

		// Ad visibility is recomputed on every show; mAdView is assumed present in the layout.
		if (mPlayer != null && mPlayer.isShowAds()) {
			mAdView.resume();
			mAdView.setVisibility(VISIBLE);
		} else {
			mAdView.pause();
			mAdView.setVisibility(GONE);
		}

		// The label comes from the current channel's name run through Utils.clearTasIx; mPlayer is
		// used without a null check here.
		mChannelsButton.setText(Utils.clearTasIx(mPlayer.getCurrentChannel().getName()));
		updatePausePlay();
		updateMuteUnmute();
		updateFullScreen();

		// Reschedule the auto-hide
		Message msg = mHandler.obtainMessage(FADE_OUT);
		// With a timeout of 0, a fade queued by an earlier call is dropped and no new one is queued.
		mHandler.removeMessages(FADE_OUT);
		if (timeout != 0) {
			mHandler.sendMessageDelayed(msg, timeout);
		}

		if (mPlayer != null) {
			// Sent on every show call, not only when the controller first appears.
			mPlayer.stateChanged(true);
		}

	}

	public boolean isShowing() {
		return mShowing;
	}

	public void hide() {
		if (mAnchor == null) {
			return;
		}
		// A failed removal is ignored, so the showing flag is still cleared and the player is
		// still told.
		try {
			mAnchor.removeView(this);
		} catch (IllegalStateException ignored) {
		}
		mShowing = false;
		if (mPlayer != null) {
			mPlayer.hide();
		}
		if (mPlayer != null) {
			mPlayer.stateChanged(false);
		}
	}

	private void toggleChannelsList() {
		if (mChannelsView.getVisibility() == VISIBLE) {
			hideChannelsList();
		} else {
			showChannelsList();
		}
	}

	/**
	 * The one-hour timeout (3600000 ms) keeps the overlay up while the list is open. A parser and
	 * the refresh loop start together only when no parser is running, so reopening during a parse
	 * does not start a second loop.
	 */
	private void showChannelsList() {
		mChannelsView.setVisibility(VISIBLE);

		show(3600000);

		mChannelsAdapter.notifyDataSetChanged();

		if (!isChannelsParserRunning()) {
			mJsonChannelsParser = new JsonChannelsParser(mContext, this);
			mJsonChannelsParser.execute();
			mNotifyHandler.post(mNotifyRunnable);
		}
	}

	/**
	 * Stops the refresh loop and returns to the 4-second timeout; a parser still running is not
	 * cancelled and can still fill mJsonChannels.
	 */
	private void hideChannelsList() {
		mNotifyHandler.removeCallbacks(mNotifyRunnable);

		mChannelsView.setVisibility(INVISIBLE);
		show();
	}

	private boolean isChannelsParserRunning(){
		// A task that is still PENDING or already FINISHED counts as not running.
		return mJsonChannelsParser != null && mJsonChannelsParser.getStatus() == AsyncTask.Status.RUNNING;
	}

	private void toggleEpgView() {
		if (mTvGuide.getVisibility() == VISIBLE) {
			hideEpgView();
		} else {
			showEpgView();
		}
	}

	public void hideEpgView() {
		// Any running guide load is cancelled before the panel is hidden.
		cancelTvGuide();
		mTvGuide.setVisibility(INVISIBLE);
		show();
	}

	/**
	 * Starts loading the current channel's guide, then opens the panel with its progress view
	 * until epgParsingEnded delivers the rows.
	 */
	public void showEpgView() {
		final Channel channel = mPlayer.getCurrentChannel();
		loadTvGuide(channel.getId());
		showEpgView(Utils.clearTasIx(channel.getName()));
	}

	private void showEpgView(String channelName) {
		mChannelName.setText(channelName);
		// Notifies the adapter only when there were rows to remove.
		if (!mTvGuideData.isEmpty()) {
			mTvGuideData.clear();
			mTvGuideAdapter.notifyDataSetChanged();
		}
		mTvGuideEmpty.setVisibility(GONE);
		mTvGuideLoadProgress.setVisibility(VISIBLE);
		mTvGuide.setVisibility(VISIBLE);

		show(3600000);
	}

	public void updatePausePlay() {
		if (mRoot == null || mPauseButton == null || mPlayer == null) {
			return;
		}

		if (mPlayer.isPlaying()) {
			mPauseButton.setImageResource(R.drawable.ic_av_pause);
		} else {
			mPauseButton.setImageResource(R.drawable.ic_av_play);
		}
	}

	public void updateFullScreen() {
		if (mRoot == null || mFullscreenButton == null || mPlayer == null) {
			return;
		}

		// Modes 0 to 3 each have an icon; any other value leaves the current icon unchanged.
		switch (mPlayer.getVideoLayoutMode()) {
			case 0:
				mFullscreenButton.setImageResource(R.drawable.mediacontroller_sreen_size_100);
				break;
			case 1:
				mFullscreenButton.setImageResource(R.drawable.mediacontroller_screen_fit);
				break;
			case 2:
				mFullscreenButton.setImageResource(R.drawable.mediacontroller_screen_size);
				break;
			case 3:
				mFullscreenButton.setImageResource(R.drawable.mediacontroller_sreen_size_crop);
				break;
		}

	}

	public void updateMuteUnmute() {
		if (mRoot == null || mMuteButton == null || mPlayer == null) {
			return;
		}

		if (mPlayer.isMuted()) {
			mMuteButton.setImageResource(R.drawable.ic_action_volume_mute);
		} else {
			mMuteButton.setImageResource(R.drawable.ic_action_volume_on);
		}
	}

	public void doToggleFullscreen() {
		if (mPlayer == null) {
			return;
		}

		// Cycles through the modes: mode 3 with a count of 4 gives (3 + 1) % 4 = 0. The icon is
		// not changed here; the click listener's show call refreshes it.
		int nextLayoutMode = (mPlayer.getVideoLayoutMode() + 1) % mPlayer.getVideoLayoutModeCount();
		mPlayer.setVideoLayoutMode(nextLayoutMode);
	}

	public void doPauseResume() {
		if (mPlayer == null) {
			return;
		}
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
		} else {
			mPlayer.start();
		}
		updatePausePlay();
	}

	public void toggleMute() {
		if (mPlayer == null) {
			return;
		}
		mPlayer.setMute(!mPlayer.isMuted());
		updateMuteUnmute();
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (mTvGuideButton != null) {
			mTvGuideButton.setEnabled(enabled);
		}
		if (mPreviousChannel != null) {
			mPreviousChannel.setEnabled(enabled);
		}
		if (mNextChannel != null) {
			mNextChannel.setEnabled(enabled);
		}
		if (mThreadSelect != null) {
			mThreadSelect.setEnabled(enabled);
		}
		// Disabling also closes both panels, and each close calls show, which restarts the
		// 4-second timer.
		if (!enabled) {
			hideEpgView();
			hideChannelsList();
		}
		disableUnsupportedButtons();
		super.setEnabled(enabled);
	}

	/**
	 * Operations the controller calls on the player. Layout modes run from 0 to
	 * getVideoLayoutModeCount() - 1, and stateChanged reports each show and hide.
	 */
	public interface MediaPlayerControl {
		void start();

		void pause();

		boolean isPlaying();

		boolean canPause();

		boolean isMuted();

		Channel getCurrentChannel();

		void nextChannel();

		void previousChannel();

		void setCurrentChannel(int position);

		void setMute(boolean isMute);

		void setThreadSelector(Spinner threadSelector);

		int getVideoLayoutMode();

		void setVideoLayoutMode(int pos);

		int getVideoLayoutModeCount();

		boolean isShowAds();

		void stateChanged(boolean showing);

		void hide();
	}

	/**
	 * Closes the panel on top first, the guide before the channel list, and hides the controller
	 * only when neither panel is visible; while hidden, it shows.
	 */
	public void toggle() {
		if (isShowing()) {
			if (mTvGuide.getVisibility() == VISIBLE) {
				mTvGuide.setVisibility(INVISIBLE);
				cancelTvGuide();
				show();
			} else if (mChannelsView.getVisibility() == VISIBLE) {
				mNotifyHandler.removeCallbacks(mNotifyRunnable);
				mChannelsView.setVisibility(INVISIBLE);
				show();
			} else {
				hide();
			}
		} else {
			show();
		}
	}

	@Override
	public void parsingEnded(ArrayList<JsonChannel> channels) {
		// The whole cache is replaced, so a null or empty result leaves it empty; for a repeated
		// id, the later channel overwrites the earlier one.
		mJsonChannels.clear();

		if (channels != null && channels.size() > 0) {
			for (JsonChannel channel : channels) {
				mJsonChannels.put(channel.getId(), channel);
			}
		}

		mChannelsAdapter.notifyDataSetChanged();
	}

	public void loadTvGuide(int channelId) {
		// A running load is cancelled, and a new task is always created because an AsyncTask can
		// be executed only once.
		if (mJsonGuideParser != null && mJsonGuideParser.getStatus() == AsyncTask.Status.RUNNING) {
			mJsonGuideParser.cancel(true);
		}
		mJsonGuideParser = new JsonGuideParser(mContext, this);
		mJsonGuideParser.execute(channelId);
	}

	@Override
	public void epgParsingEnded(List<JsonGuide> tvGuide) {
		showTvGuide(tvGuide);
	}

	public void cancelTvGuide() {
		if (mJsonGuideParser != null && mJsonGuideParser.getStatus() == AsyncTask.Status.RUNNING) {
			mJsonGuideParser.cancel(true);
		}
	}

	@Override
	public void onClick(View v, int position) {
		if (mPlayer != null) {
			// The adapter position is passed straight to the player as the channel index.
			mPlayer.setCurrentChannel(position);
		}
	}

	/**
	 * Opens the guide panel for the tapped channel. Cached guides from the parsed channel list are
	 * shown at once, and showTvGuide hides the progress view that showEpgView just displayed;
	 * otherwise a fresh load is started.
	 */
	@Override
	public void onEpgClick(View v, int position) {
		cancelTvGuide();

		final Channel channel = mChannels.get(position);
		JsonChannel jsonChannel = mJsonChannels.get(channel.getId());

		showEpgView(Utils.clearTasIx(channel.getName()));

		if (jsonChannel != null) {
			showTvGuide(jsonChannel.getChannelGuides());
		} else {
			loadTvGuide(channel.getId());
		}
	}

	/**
	 * Static so it holds no strong reference to the controller. Messages are dropped once the
	 * controller is gone or while it has no player, so FADE_OUT hides only a controller that is
	 * still alive and has a player.
	 */
	private static class MessageHandler extends Handler {
		private final WeakReference<StreamController> mView;

		public MessageHandler(StreamController view) {
			mView = new WeakReference<>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			StreamController view = mView.get();

			if (view == null) {
				return;
			}
			if (view.mPlayer != null) {
				switch (msg.what) {

					case FADE_OUT:
						view.hide();
						break;
				}
			}
		}
	}
}
