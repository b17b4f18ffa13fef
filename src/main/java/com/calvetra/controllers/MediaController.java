/*
 * Inflates the player's controller bar into this FrameLayout and drives a MediaPlayerControl from
 * its buttons and seek bar. setAnchorView must come first: it builds the views, and show does
 * nothing visible without an anchor. show adds the bar to the anchor, refreshes the icons and
 * banner, and queues two handler messages: a progress tick that repeats every second while
 * showing, and a delayed fade-out that calls hide. The seek bar works in per-mille of the
 * duration, 0 to 1000, both when the user drags and when the bar follows playback.
 */
package com.calvetra.controllers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.calvetra.R;
import com.calvetra.api.Holder;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Controller bar of the video player: play/pause, rewind and fast forward, a seek bar with the
 * current and total time, the layout mode button and the holder's banner. It is attached to the
 * anchor while showing and hides itself after a timeout.
 */
@SuppressLint("ViewConstructor")
public class MediaController extends FrameLayout {

	/**
	 * Milliseconds the bar stays up after the last interaction; FADE_OUT and SHOW_PROGRESS are the
	 * handler's message codes.
	 */
	private static final int DEFAULT_TIMEOUT = 4000;
	private static final int FADE_OUT = 1;
	private static final int SHOW_PROGRESS = 2;
	/**
	 * Same jumps as the player's fast forward and rewind keys.
	 */
	private static final int FFWD_MSEC = 15000;
	private static final int REW_MSEC = 5000;

	private Context mContext;
	private MediaPlayerControl mPlayer;
	private ViewGroup mAnchor;
	private View mRoot;
	private ImageButton mPauseButton;
	private ImageButton mRewButton;
	private ImageButton mFfwdButton;
	private ImageButton mFullscreenButton;
	private SeekBar mProgress;
	private TextView mEndTime;
	private TextView mCurrentTime;
	private AdView mAdView;
	/**
	 * Set once a banner ad unit has been loaded, so later setHolder calls load nothing more;
	 * mShowing says whether show attached the bar, mDragging pauses progress updates during a
	 * drag.
	 */
	private boolean mHasBanner;
	private boolean mShowing;
	private boolean mDragging;
	private Handler mHandler = new MessageHandler(this);

	private OnClickListener mPlayerControlsListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Resource ids are not constants here, so no switch.
			if (v == mPauseButton) {
				doPauseResume();
			} else if (v == mRewButton) {
				seekBy(-REW_MSEC);
			} else if (v == mFfwdButton) {
				seekBy(FFWD_MSEC);
			} else if (v == mFullscreenButton) {
				doToggleFullscreen();
			}
			// Every click restarts the hide countdown, so the bar stays up while it is being used.
			show(DEFAULT_TIMEOUT);
		}
	};

	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			// Stays up while dragging; the progress updates stop until the drag ends.
			show(3600000);
			mDragging = true;
			mHandler.removeMessages(SHOW_PROGRESS);
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			if (!fromUser || mPlayer == null) {
				return;
			}
			// The bar runs from 0 to 1000, so the position is that share of the duration.
			long position = (long) mPlayer.getDuration() * progress / 1000L;
			// With a 600000 ms duration, progress 250 seeks to 150000 ms (2:30); the long product
			// keeps durations above 2147483 ms from overflowing int.
			mPlayer.seekTo((int) position);
			if (mCurrentTime != null) {
				mCurrentTime.setText(stringForTime((int) position));
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			mDragging = false;
			setProgress();
			updatePausePlay();
			show(DEFAULT_TIMEOUT);
			// Restarts the progress ticks that onStartTrackingTouch removed.
			mHandler.sendEmptyMessage(SHOW_PROGRESS);
		}
	};

	public MediaController(Context context) {
		super(context);
		mContext = context;
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		mPlayer = player;
		updatePausePlay();
		updateFullScreen();
	}

	public void setAnchorView(ViewGroup anchorView) {
		mAnchor = anchorView;
		// A second call replaces the old bar instead of stacking another.
		removeAllViews();
		addView(makeControllerView());
	}

	protected View makeControllerView() {
		// Not attached here; setAnchorView adds the returned view itself.
		mRoot = LayoutInflater.from(mContext).inflate(R.layout.media_controller, this, false);

		initControllerView(mRoot);

		return mRoot;
	}

	private void initControllerView(View v) {

		mAdView = (AdView) v.findViewById(R.id.adView);

		mPauseButton = (ImageButton) v.findViewById(R.id.pause);
		if (mPauseButton != null) {
			mPauseButton.requestFocus();
			mPauseButton.setOnClickListener(mPlayerControlsListener);
		}

		mRewButton = (ImageButton) v.findViewById(R.id.rew);
		if (mRewButton != null) {
			mRewButton.setOnClickListener(mPlayerControlsListener);
		}

		mFfwdButton = (ImageButton) v.findViewById(R.id.ffwd);
		if (mFfwdButton != null) {
			mFfwdButton.setOnClickListener(mPlayerControlsListener);
		}

		mFullscreenButton = (ImageButton) v.findViewById(R.id.fullscreen_toggle);
		if (mFullscreenButton != null) {
			mFullscreenButton.setOnClickListener(mPlayerControlsListener);
		}

		mProgress = (SeekBar) v.findViewById(R.id.mediacontroller_progress);
		if (mProgress != null) {
			mProgress.setOnSeekBarChangeListener(mSeekListener);
			// 1000 matches the per-mille used in onProgressChanged and setProgress.
			mProgress.setMax(1000);
		}

		mEndTime = (TextView) v.findViewById(R.id.time);
		mCurrentTime = (TextView) v.findViewById(R.id.time_current);
	}

	/**
	 * Loads the holder's banner into the controller; it shows with the controls while ads are on.
	 */
	public void setHolder(Holder holder) {
		// holder must not be null. mAdView exists only after setAnchorView, so an earlier call
		// loads nothing; a banner is loaded at most once.
		if (mAdView != null && !mHasBanner && !TextUtils.isEmpty(holder.getAndroidBanner())) {
			mAdView.setAdUnitId(holder.getAndroidBanner());
			mAdView.loadAd(new AdRequest.Builder().build());
			mHasBanner = true;
			updateAdView();
		}
	}

	public void show() {
		show(DEFAULT_TIMEOUT);
	}

	/**
	 * Show the controller on screen. It will go away automatically after 'timeout' milliseconds
	 * of inactivity; 0 keeps it until hide() is called.
	 */
	public void show(int timeout) {
		// The attach steps run only on the first show after a hide; later calls just refresh the
		// views and restart both timers.
		if (!mShowing && mAnchor != null) {
			setProgress();
			if (mPauseButton != null) {
				mPauseButton.requestFocus();
			}
			disableUnsupportedButtons();

			// A view that already has a parent cannot be added again, so it is added only when
			// detached.
			if (getParent() == null) {
				mAnchor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
			}
			mShowing = true;

			if (mPlayer != null) {
				mPlayer.show();
			}
		}

		updateAdView();
		updatePausePlay();
		updateFullScreen();

		// The progress is refreshed every second while showing.
		mHandler.removeMessages(SHOW_PROGRESS);
		mHandler.sendEmptyMessage(SHOW_PROGRESS);

		mHandler.removeMessages(FADE_OUT);
		// Removing FADE_OUT first means each call resets the countdown; 0 leaves no fade-out
		// queued.
		if (timeout != 0) {
			mHandler.sendMessageDelayed(mHandler.obtainMessage(FADE_OUT), timeout);
		}
	}

	public boolean isShowing() {
		return mShowing;
	}

	public void hide() {
		if (mAnchor == null) {
			return;
		}
		// Stopping SHOW_PROGRESS ends the one-second loop; the banner is paused while off screen.
		mAnchor.removeView(this);
		mHandler.removeMessages(SHOW_PROGRESS);
		mShowing = false;
		if (mAdView != null) {
			mAdView.pause();
		}
		if (mPlayer != null) {
			mPlayer.hide();
		}
	}

	private void updateAdView() {
		if (mAdView == null) {
			return;
		}
		// The banner shows only when one was loaded, a player is set and the player has ads on;
		// otherwise it is paused and gone.
		if (mHasBanner && mPlayer != null && mPlayer.isShowAds()) {
			mAdView.resume();
			mAdView.setVisibility(VISIBLE);
		} else {
			mAdView.pause();
			mAdView.setVisibility(GONE);
		}
	}

	private void disableUnsupportedButtons() {
		if (mPlayer == null) {
			return;
		}
		if (mPauseButton != null) {
			// Each control is enabled only when the bar is enabled and the player supports it; the
			// seek bar needs either direction.
			mPauseButton.setEnabled(isEnabled() && mPlayer.canPause());
		}
		if (mRewButton != null) {
			mRewButton.setEnabled(isEnabled() && mPlayer.canSeekBackward());
		}
		if (mFfwdButton != null) {
			mFfwdButton.setEnabled(isEnabled() && mPlayer.canSeekForward());
		}
		if (mProgress != null) {
			mProgress.setEnabled(isEnabled() && (mPlayer.canSeekBackward() || mPlayer.canSeekForward()));
		}
	}

	/**
	 * Moves the seek bar and the time texts to the player's position.
	 */
	public void setProgress() {
		// Skipped during a drag so playback updates do not move the thumb under the user's finger.
		if (mPlayer == null || mDragging) {
			return;
		}
		int position = mPlayer.getCurrentPosition();
		int duration = mPlayer.getDuration();
		if (mProgress != null) {
			// A duration of 0 or less leaves the bar where it is and avoids dividing by zero;
			// position 90000 of 600000 gives 150.
			if (duration > 0) {
				mProgress.setProgress((int) (1000L * position / duration));
			}
			// The buffer percentage is scaled by 10 to the bar's 0 to 1000 range.
			mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * 10);
		}
		if (mEndTime != null) {
			mEndTime.setText(stringForTime(duration));
		}
		if (mCurrentTime != null) {
			mCurrentTime.setText(stringForTime(position));
		}
	}

	/**
	 * "m:ss" below an hour, "h:mm:ss" from then on; a negative time reads as 0:00.
	 */
	private static String stringForTime(int timeMs) {
		// 3725000 ms gives 3725 s, shown as "1:02:05"; 65000 ms gives "1:05". Locale.US keeps the
		// digits ASCII.
		int totalSeconds = Math.max(timeMs, 0) / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}

	private void seekBy(int msec) {
		if (mPlayer == null) {
			return;
		}
		// Rewind passes -5000 and fast forward +15000 relative to the current position; the bar
		// then moves at once instead of at the next tick.
		mPlayer.seekTo(mPlayer.getCurrentPosition() + msec);
		setProgress();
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

		// Modes 0, 1 and 2 each get an icon; any other value leaves the icon as it was.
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
		}
	}

	public void doToggleFullscreen() {
		if (mPlayer == null) {
			return;
		}

		// Cycles through the modes: with a count of 3, mode 2 goes back to 0.
		int nextLayoutMode = (mPlayer.getVideoLayoutMode() + 1) % mPlayer.getVideoLayoutModeCount();
		mPlayer.setVideoLayoutMode(nextLayoutMode);
		updateFullScreen();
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

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (mFullscreenButton != null) {
			// The layout button depends on no player capability, so it simply follows the enabled
			// flag; the others are rechecked below.
			mFullscreenButton.setEnabled(enabled);
		}
		disableUnsupportedButtons();
	}

	/**
	 * What the controller needs from the player it drives; every action and query goes through
	 * these methods.
	 */
	public interface MediaPlayerControl {
		void start();

		void pause();

		int getDuration();

		int getCurrentPosition();

		void seekTo(int position);

		boolean isPlaying();

		int getBufferPercentage();

		boolean canPause();

		boolean canSeekBackward();

		boolean canSeekForward();

		int getVideoLayoutMode();

		void setVideoLayoutMode(int mode);

		int getVideoLayoutModeCount();

		boolean isShowAds();

		/**
		 * Called when the controller goes, so the player can hide its own bars too.
		 */
		void hide();

		/**
		 * Called when the controller appears.
		 */
		void show();
	}

	/**
	 * Holds the controller weakly so a queued message does not keep it alive.
	 */
	private static class MessageHandler extends Handler {
		private final WeakReference<MediaController> mView;

		MessageHandler(MediaController view) {
			mView = new WeakReference<>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			MediaController view = mView.get();

			// A collected controller or a missing player drops the message, which also ends the
			// progress loop.
			if (view == null || view.mPlayer == null) {
				return;
			}
			switch (msg.what) {
				case FADE_OUT:
					view.hide();
					break;
				case SHOW_PROGRESS:
					view.setProgress();
					// Requeues the tick every 1000 ms only while showing and not dragging;
					// removing first keeps a single tick pending.
					if (view.mShowing && !view.mDragging) {
						removeMessages(SHOW_PROGRESS);
						sendEmptyMessageDelayed(SHOW_PROGRESS, 1000);
					}
					break;
			}
		}
	}
}
