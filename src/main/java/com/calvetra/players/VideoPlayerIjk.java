/*
 * Adapts IjkVideoView to VideoPlayerCompat and reports itself as software. As in the platform
 * adapter, it listens to its own prepared, completion, error and, after prepare, info events and
 * forwards them to a PlayerListenersCompat, or to a set that does nothing when none is given.
 * Layout modes are applied through the render view's aspect ratio rather than the view's own
 * layout params, which stay at match parent. Playback starts on prepare only when autoplay was set
 * first.
 */
package com.calvetra.players;

import android.content.Context;
import android.view.View;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoPlayerIjk extends IjkVideoView implements
        VideoPlayerCompat, IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnErrorListener, IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnInfoListener {

    private static final int LAYOUT_MODE_COUNT = 3;
    /**
     * Shared listeners that do nothing; onError returns false, so errors passed through count as
     * unhandled by this view.
     */
    private static PlayerListenersCompat sDummyPlayerListenersCompat = new PlayerListenersCompat() {
        @Override
        public void onPrepared() {

        }

        @Override
        public void onCompletion() {

        }

        @Override
        public boolean onError(int what, int extra) {
            return false;
        }

        @Override
        public void onStateChanged(boolean state) {

        }
    };
    // 0 - wrap content, 1 - match parent, 2 - fit screen
    private int mLayoutMode = 2;
    private boolean mAutoplay;
    private PlayerListenersCompat mPlayerListeners = sDummyPlayerListenersCompat;

    public VideoPlayerIjk(Context context) {
        super(context);

        // Sets the render view's aspect ratio for the default mode 2 before any source is set.
        setVideoLayoutMode(mLayoutMode);

        setOnCompletionListener(this);
        setOnPreparedListener(this);
        setOnErrorListener(this);

        // This view always fills its parent; the chosen mode affects only how the render view fits
        // the video inside it.
        setLayoutParams(VideoLayout.generateMatchParentLayoutParams());
    }

    public VideoPlayerIjk(Context context, PlayerListenersCompat listeners) {
        this(context);
        setPlayerListeners(listeners);
    }

    public void setPlayerListeners(PlayerListenersCompat listeners) {
        // Passing null restores the listeners that do nothing, rather than storing null.
        mPlayerListeners = listeners == null ? sDummyPlayerListenersCompat : listeners;
    }

    @Override
    public boolean isSoftware() {
        return true;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setAutoplay(boolean autoplay) {
        mAutoplay = autoplay;
    }

    @Override
    public long getDurationCompat() {
        // Widens the int millisecond value to long to match the interface.
        return getDuration();
    }

    @Override
    public long getCurrentPositionCompat() {
        return getCurrentPosition();
    }

    @Override
    public void seekToCompat(int msec) {
        seekTo(msec);
    }

    @SuppressWarnings("WrongConstant")
    @Override
    public void setVideoLayoutMode(int mode) {

        // A mode outside 0 to 2 is stored but leaves the aspect ratio as it was.
        mLayoutMode = mode;

        // Maps the player layout mode to the render view aspect ratio
        switch (mLayoutMode) {

            case 0:
                getRenderView().setAspectRatio(RenderView.AR_ASPECT_WRAP_CONTENT);
                break;
            case 1:
                getRenderView().setAspectRatio(RenderView.AR_ASPECT_FIT_PARENT);
                break;
            case 2:
                getRenderView().setAspectRatio(RenderView.AR_ASPECT_FILL_PARENT);
                break;
        }
    }

    @Override
    public int getVideoLayoutMode() {
        return mLayoutMode;
    }

    @Override
    public int getVideoLayoutModeCount() {
        return LAYOUT_MODE_COUNT;
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        mPlayerListeners.onCompletion();
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        return mPlayerListeners.onError(what, extra);
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {

        // Autoplay has to be set before prepare; changing it afterwards has no effect until the
        // next prepare.
        if (mAutoplay) {
            mp.start();
        }

        // Buffering events are reported only once this listener is attached to the prepared
        // player.
        mp.setOnInfoListener(this);

        mPlayerListeners.onPrepared();
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {

        boolean state;

        // Only the two buffering codes reach the listeners, as true and false; every other info
        // code returns true without a callback.
        switch (what) {
            default:
                return true;
            case 701: // buffering start
                state = true;
                break;
            case 702: // buffering end
                state = false;
                break;
        }

        mPlayerListeners.onStateChanged(state);

        return true;
    }
}
