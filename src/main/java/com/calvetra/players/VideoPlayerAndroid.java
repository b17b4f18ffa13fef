/*
 * Adapts the platform VideoView to VideoPlayerCompat and reports itself as not software. It
 * registers itself as the view's prepared, completion and error listener, and as the info listener
 * once prepared, then forwards each event to a PlayerListenersCompat with only the plain
 * arguments. A listener set that does nothing stands in until setPlayerListeners supplies one, so
 * the callbacks never need a null check. Playback starts on prepare only when autoplay was set
 * before that point.
 */
package com.calvetra.players;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

public class VideoPlayerAndroid extends VideoView implements
        VideoPlayerCompat, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener {

    private static final int LAYOUT_MODE_COUNT = 3;
    /**
     * Shared listeners that do nothing; onError returns false, so an error passed through is
     * reported to the VideoView as unhandled.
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

    public VideoPlayerAndroid(Context context) {
        super(context);

        // Applies the default fit-screen mode before any source is set.
        setVideoLayoutMode(mLayoutMode);

        setOnCompletionListener(this);
        setOnPreparedListener(this);
        setOnErrorListener(this);
    }

    public VideoPlayerAndroid(Context context, PlayerListenersCompat listeners) {
        this(context);
        setPlayerListeners(listeners);
    }

    public void setPlayerListeners(PlayerListenersCompat listeners) {
        // Passing null restores the listeners that do nothing, rather than storing null.
        mPlayerListeners = listeners == null ? sDummyPlayerListenersCompat : listeners;
    }

    @Override
    public boolean isSoftware() {
        return false;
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

        mLayoutMode = mode;

        // A mode outside 0 to 2 is stored but leaves the layout params unchanged.
        switch (mLayoutMode) {
            case 0:
                setLayoutParams(VideoLayout.generateWrapContentLayoutParams());
                break;
            case 1:
                setLayoutParams(VideoLayout.generateMatchParentLayoutParams());
                break;
            case 2:
                setLayoutParams(VideoLayout.generateFitScreenLayoutParams());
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
    public void onCompletion(MediaPlayer mp) {
        mPlayerListeners.onCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return mPlayerListeners.onError(what, extra);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        // Autoplay has to be set before prepare; setting it later takes effect only at the next
        // prepare.
        if(mAutoplay) {
            mp.start();
        }

        // The info listener is attached to the prepared player, so buffering events are reported
        // only after prepare.
        mp.setOnInfoListener(this);

        mPlayerListeners.onPrepared();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        boolean state;

        // Only buffering start and end reach the listeners, as true and false; every other info
        // code is consumed without a callback.
        switch (what) {
            default:
                return true;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START: // start
                state = true;
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                state = false;
                break;
        }

        mPlayerListeners.onStateChanged(state);

        return true;
    }
}
