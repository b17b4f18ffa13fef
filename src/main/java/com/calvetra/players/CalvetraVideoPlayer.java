/*
 * Activity that plays one Video full screen through a VideoView and restores a saved playback
 * position. It drives a custom MediaController through the MediaPlayerControl methods it
 * implements. onCreate reads the video and position from saved state or intent extras, wires the
 * view listeners, controller, Wi-Fi lock, system UI hider and gesture detector, and then opens the
 * path; onPrepared seeks and starts playback. onPause records the position and onResume seeks back
 * to it, and mPaused is shared between those two and the prepared callback. When ads are enabled,
 * a holder lookup sets the banner unit and starts a Handler loop that shows the banner every
 * minute for five seconds unless the controller is visible.
 */
package com.calvetra.players;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdView;
import com.calvetra.CalvetraApplication;
import com.calvetra.R;
import com.calvetra.api.Holder;
import com.calvetra.api.Calvetra;
import com.calvetra.api.Video;
import com.calvetra.controllers.MediaController;
import com.calvetra.system.SystemUiHider;
import com.calvetra.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CalvetraVideoPlayer extends AppCompatActivity implements MediaController.MediaPlayerControl {

    /**
     * Bundle keys used by both the launching intent and saved instance state; onCreate reads them
     * from whichever bundle it gets.
     */
    public static final String CURRENT_POSITION = "current-position";
    public static final String VIDEO = "video";
    private static final String HOLDER = "HOLDER";
    private static final String PLAYER = "PLAYER";
    private static final String WIFI_LOCK = "calvetra-video-player-wifi-lock";
    /**
     * Reported by getVideoLayoutModeCount and matches the three cases handled in
     * setVideoLayoutMode.
     */
    private static final int VIDEO_LAYOUT_MODE_COUNT = 3;
    private static final int HIDER_FLAGS = SystemUiHider.FLAG_HIDE_NAVIGATION;
    /**
     * Video ad interval in milliseconds
     */
    private static final int VIDEO_AD_INTERVAL = 1000 * 60;
    /**
     * Video ad duration in milliseconds
     */
    private static final int VIDEO_AD_DURATION = 1000 * 5;

    /**
     * Playback position in milliseconds still to restore. It is set from the bundle, refreshed in
     * onPause, and cleared to 0 by onPrepared once it has sought there.
     */
    private int mCurrentPosition;
    private View mProgressView;
    private VideoView mVideoView;
    private MediaController mMediaController;
    private Video mVideo;
    private WifiManager.WifiLock mWifiLock;
    private SystemUiHider mSystemUiHider;
    private GestureDetectorCompat mGestureDetector;
    private AdView mAdView;
    private Handler mAdViewHandler;
    /**
     * Set by onPause. After that, onResume issues the seek to mCurrentPosition itself and
     * onPrepared skips its own seek.
     */
    private boolean mPaused;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.player);
        Log.d(PLAYER, "onCreate");

        // A recreated activity uses its saved state rather than the original intent, so the
        // position captured in onPause takes the place of the launch position.
        Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();

        if (extras == null) {

            // Without a bundle there is no video to play, so the activity closes before any view
            // or listener is set up; onDestroy checks mAdView for this case.
            finish();

        } else {

            mVideo = extras.getParcelable(VIDEO);
            mCurrentPosition = extras.getInt(CURRENT_POSITION);

            Log.d(PLAYER, "current-position: " + mCurrentPosition);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitle(mVideo.getTitle());
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            mProgressView = findViewById(android.R.id.progress);

            mVideoView = (VideoView) findViewById(R.id.video_view);

            mVideoView.setOnPreparedListener(mPreparedListener);

            mVideoView.setOnCompletionListener(mCompletionListener);

            mVideoView.setOnErrorListener(mErrorListener);

            ViewGroup anchor = (ViewGroup) findViewById(R.id.container);

            mMediaController = new MediaController(this);

            mMediaController.setMediaPlayer(this);
            mMediaController.setAnchorView(anchor);
            // Stays disabled until onPrepared, so the controller is inert while the path loads;
            // onPause reads this flag to tell whether the view has a real position.
            mMediaController.setEnabled(false);

            WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);
            // Keeps Wi-Fi at full power while the activity is in the foreground: acquired in
            // onResume and released in onPause.
            mWifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK);

            mSystemUiHider = SystemUiHider.getInstance(this, anchor, HIDER_FLAGS);
            mSystemUiHider.setup();
            mSystemUiHider.setOnVisibilityChangeListener(mVisibilityChangeListener);

            mGestureDetector = new GestureDetectorCompat(this, new GestureListener());

            mAdView = (AdView) findViewById(R.id.playerAdView);
            mAdViewHandler = new Handler();

            // Ads start only after the holder lookup in showAds returns a banner id, so nothing is
            // shown during this call.
            if (isShowAds()) {

                showAds();
            }

            // Applies the default fit-screen mode (2) before the video is opened.
            setVideoLayoutMode(mLayoutMode);

            openVideo();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(PLAYER, "onResume");

        if (mWifiLock != null && !mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }

        // After a pause the view may have lost its place, so it seeks back to the position
        // captured in onPause; a position of 0 needs no seek.
        if (mPaused) {

            if (mCurrentPosition > 0) {
                mVideoView.seekTo(mCurrentPosition);
            }
        }

        mMediaController.show();

        mAdView.resume();
    }

    @Override
    protected void onPause() {
        Log.d(PLAYER, "onPause");

        // Captured before pausing, so the saved state and the next onResume seek both use the last
        // playing position. Until the video is prepared (the controller is then still disabled)
        // the view has no position, and the one still to restore is kept.
        if (mMediaController.isEnabled()) {
            mCurrentPosition = mVideoView.getCurrentPosition();
        }

        Log.d(PLAYER, "current-position: " + mCurrentPosition);

        mVideoView.pause();

        mAdView.pause();

        mPaused = true;

        // Taken again by onResume.
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }

        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.d(PLAYER, "onSaveInstanceState");

        outState.putInt(CURRENT_POSITION, mCurrentPosition);
        outState.putParcelable(VIDEO, mVideo);
    }

    @Override
    protected void onDestroy() {

        // The ad view is not set up when onCreate finished early
        if (mAdView != null) {
            mAdViewHandler.removeCallbacks(mShowAdRunnable);
            mAdViewHandler.removeCallbacks(mHideAdRunnable);
            mAdView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the toolbar's up button is handled here, and it closes the player; other items go
        // to the default handling.
        boolean ret = true;

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    public boolean isShowAds() {
        CalvetraApplication application = (CalvetraApplication) getApplication();
        return application.isShowAds();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the detector so a single tap toggles the controller, and the default
        // handling result is still returned.
        mGestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        boolean ret = false;

        // A trackball press toggles the controller and is consumed; any other trackball motion is
        // reported as not handled.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            toggleController();
            ret = true;
        }

        return ret;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;

        // Seek keys act on key down, so a held key, which sends repeated down events, keeps
        // seeking.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                seekForward();
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                seekBackward();
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    private void seekForward() {

        // Jumps 15 seconds ahead, e.g. a position of 42000 ms becomes 57000 ms.
        int pos = getCurrentPosition();
        pos += 15000; // milliseconds
        seekTo(pos);
        updatePosition();
    }

    private void seekBackward() {

        // Steps 5 seconds back, e.g. a position of 42000 ms becomes 37000 ms.
        int pos = getCurrentPosition();
        pos -= 5000; // milliseconds
        seekTo(pos);
        updatePosition();
    }

    private void updatePosition() {

        // Shows the controller and refreshes its progress so the new position appears right after
        // the seek.
        mMediaController.show();
        mMediaController.setProgress();
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        boolean ret = true;

        // Playback keys act on key up and show the controller, while the menu key toggles it. Any
        // other key shows the controller and then takes the default handling it shares with the
        // volume keys.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_SPACE:
                mMediaController.doPauseResume();
                mMediaController.show();
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                pause();
                mMediaController.show();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                start();
                mMediaController.show();
                break;
            case KeyEvent.KEYCODE_MENU:
                toggleController();
                break;
            default:
                mMediaController.show();
                // fall through: volume keys skip showing the controller
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                ret = super.onKeyUp(keyCode, event);
                break;
        }

        return ret;
    }

    private void error() {
        // Hides the loading spinner so a failed load does not leave it spinning.
        mProgressView.setVisibility(View.GONE);
        Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
    }

    private void openVideo() {

        Log.d(PLAYER, "openVideo");

        // A null or empty path goes straight to the error toast. A path is loaded only when a
        // network is available; otherwise the helper reports no connection and the spinner is
        // never shown.
        if (!TextUtils.isEmpty(mVideo.getPath())) {

            if (Utils.isNetworkAvailable(this)) {

                mProgressView.setVisibility(View.VISIBLE);

                try {
                    // Loading is asynchronous: the spinner stays up until onPrepared or the error
                    // listener hides it.
                    mVideoView.setVideoPath(mVideo.getPath());

                } catch (Exception ex) {
                    ex.printStackTrace();
                    error();
                }

            } else {

                Utils.noInternetConnection(this);
            }

        } else {

            error();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time the window regains focus, the system UI is shown again.
        if (hasFocus) {
            mSystemUiHider.show();
        }
    }

    /**
     * Attached to the player in onPrepared. It shows the spinner while the player rebuffers and
     * returns true for every info event.
     */
    private MediaPlayer.OnInfoListener mInfoListener = new MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {

            switch (what) {

                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    mProgressView.setVisibility(View.VISIBLE);
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    mProgressView.setVisibility(View.GONE);
                    break;
            }

            return true;
        }
    };

    private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {

            mProgressView.setVisibility(View.GONE);
            // Enabling the controller marks the view as prepared, which onPause relies on before
            // it reads the view's position.
            mMediaController.setEnabled(true);

            if (mMediaController.isShowing()) {
                mMediaController.hide();
            }

            mp.setOnInfoListener(mInfoListener);

            // Seeks to the launch or saved position on the first prepare only, and clearing it to
            // 0 prevents a second seek; while mPaused is set, the seek is left to onResume.
            if (!mPaused && mCurrentPosition > 0) {
                mVideoView.seekTo(mCurrentPosition);
                mCurrentPosition = 0;
            }

            mp.start();
        }
    };

    private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {

            // Returning true marks the error as handled, so the VideoView does not show its own
            // error dialog.
            error();

            if (mMediaController != null) {
                mMediaController.show();
            }

            return true;
        }
    };
    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {

            if (mMediaController != null) {
                // The controller is shown at the end of playback so its controls are available
                // again.
                mMediaController.show();
            }
        }
    };


    private SystemUiHider.OnVisibilityChangeListener mVisibilityChangeListener = new SystemUiHider.OnVisibilityChangeListener() {

        @Override
        public void onVisibilityChange(boolean visible) {

            // When the system bars reappear, the controller is shown with them if it is not
            // already showing.
            if (visible) {

                if (mMediaController != null && !mMediaController.isShowing()) {
                    mMediaController.show();
                }
            }
        }
    };

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            toggleController();
            return true;
        }
    }

    private Runnable mHideAdRunnable = new Runnable() {
        @Override
        public void run() {
            mAdView.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * A loop that reschedules itself: each run posts itself again after VIDEO_AD_INTERVAL until
     * onDestroy removes it. When the controller is hidden, the banner shows and a hide is posted
     * VIDEO_AD_DURATION later, e.g. shown at 60 s, hidden at 65 s, next check at 120 s.
     */
    private Runnable mShowAdRunnable = new Runnable() {
        @Override
        public void run() {

            // Do not show ad if media controller already visible
            if (!mMediaController.isShowing()) {
                mAdView.setVisibility(View.VISIBLE);
                // After 5 seconds hide advert
                mAdViewHandler.postDelayed(mHideAdRunnable, VIDEO_AD_DURATION);
            }

            // After 1 minute display advert again
            mAdViewHandler.postDelayed(mShowAdRunnable, VIDEO_AD_INTERVAL);
        }
    };

    private void showAds() {

        // Retrofit delivers this callback on the main thread on Android, so the views are touched
        // directly inside it.
        Calvetra.getService().getHolder(mVideo.getHolderId(), new Callback<Holder>() {
            @Override
            public void success(Holder holder, Response response) {

                Log.d(HOLDER, "holder-id: " + holder.getId());
                Log.d(HOLDER, "holder-ad: " + holder.getAndroidBanner());

                // An empty banner id means the show loop is never started.
                if (!TextUtils.isEmpty(holder.getAndroidBanner())) {

                    mAdView.setAdUnitId(holder.getAndroidBanner());

                    // The first banner appears one interval after the holder loads, not
                    // immediately.
                    mAdViewHandler.postDelayed(mShowAdRunnable, VIDEO_AD_INTERVAL);

                    mMediaController.setHolder(holder);
                }
            }

            // A failed lookup leaves ads off without any message.
            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    // 0 - wrap content, 1 - match parent, 2 - fit screen
    private int mLayoutMode = 2;

    @Override
    public int getVideoLayoutMode() {
        return mLayoutMode;
    }

    @Override
    public int getVideoLayoutModeCount() {
        return VIDEO_LAYOUT_MODE_COUNT;
    }

    @SuppressWarnings("WrongConstant")
    @Override
    public void setVideoLayoutMode(int mode) {

        // The mode is stored even when no case matches it, e.g. 3; the layout params are then left
        // as they were.
        mLayoutMode = mode;

        switch (mLayoutMode) {
            case 0:
                mVideoView.setLayoutParams(VideoLayout.generateWrapContentLayoutParams());
                break;
            case 1:
                mVideoView.setLayoutParams(VideoLayout.generateMatchParentLayoutParams());
                break;
            case 2:
                mVideoView.setLayoutParams(VideoLayout.generateFitScreenLayoutParams());
                break;
        }
    }

    /**
     * These playback controls forward to the VideoView; the key handlers call them and so does the
     * controller, which gets this activity as its player.
     */
    public void start() {
        mVideoView.start();
    }

    public void pause() {
        mVideoView.pause();
    }

    public int getDuration() {
        return mVideoView.getDuration();
    }

    public int getCurrentPosition() {
        return mVideoView.getCurrentPosition();
    }

    public void seekTo(int position) {
        mVideoView.seekTo(position);
    }

    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    public int getBufferPercentage() {
        return mVideoView.getBufferPercentage();
    }

    public boolean canPause() {
        return mVideoView.canPause();
    }

    public boolean canSeekBackward() {
        return mVideoView.canSeekBackward();
    }

    public boolean canSeekForward() {
        return mVideoView.canSeekForward();
    }

    public void hide() {

        // Hides the system bars and the toolbar together, checking each first so that a repeated
        // call changes nothing.
        if (mSystemUiHider.isVisible()) {
            mSystemUiHider.hide();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar.isShowing()) {
            actionBar.hide();
        }
    }

    public void show() {

        ActionBar actionBar = getSupportActionBar();
        if (!actionBar.isShowing()) {
            actionBar.show();
        }

        // Showing the toolbar also hides the ad banner, so the banner does not overlap the visible
        // controls.
        mAdView.setVisibility(View.INVISIBLE);
    }

    private void toggleController() {

        // Guarded for calls that come before the controller exists.
        if (mMediaController != null) {

            if (mMediaController.isShowing()) {
                mMediaController.hide();

            } else {
                mMediaController.show();
            }
        }
    }
}
