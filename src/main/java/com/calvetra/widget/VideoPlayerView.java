/*
 * View that hosts one video player, chosen from the decoder preference at construction, and
 * forwards its player methods to it. The player's view becomes this layout's first child, and the
 * player gets this view as its listener, so prepared, completion, error and state events come back
 * here and are passed to listeners set by callers. Unset or null caller listeners are replaced by
 * no-ops, so the forwarding methods call them without null checks.
 */
package com.calvetra.widget;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.calvetra.players.OnCompletionListenerCompat;
import com.calvetra.players.OnErrorListenerCompat;
import com.calvetra.players.OnPreparedListenerCompat;
import com.calvetra.players.OnStateChangedListener;
import com.calvetra.players.PlayerListenersCompat;
import com.calvetra.players.VideoPlayerAndroid;
import com.calvetra.players.VideoPlayerCompat;
import com.calvetra.players.VideoPlayerIjk;

public class VideoPlayerView extends RelativeLayout implements VideoPlayerCompat, PlayerListenersCompat {

    /**
     * Default-preferences key holding the decoder choice, with HARDWARE and SOFTWARE as the values
     * this class compares against.
     */
    public static final String DECODER = "tv_player_decoder_preference";

    public static final String HARDWARE = "hardware";

    public static final String SOFTWARE = "software";

    /**
     * Set once in init and never replaced, so every delegating method acts on the same player.
     */
    private VideoPlayerCompat mVideoPlayer;

    public VideoPlayerView(Context context) {
        super(context);
        init(context);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mVideoPlayer = createVideoPlayer(context);
        // Index 0 puts the player's view beneath any other children, which are drawn after it.
        addView(mVideoPlayer.getView(), 0);
    }

    private VideoPlayerCompat createVideoPlayer(Context context) {
        // Only the exact value HARDWARE selects VideoPlayerAndroid; a missing key falls back to
        // SOFTWARE, and that or any other string selects VideoPlayerIjk. This view is passed in as
        // the player's listener.
        String decoder = PreferenceManager.getDefaultSharedPreferences(context).getString(DECODER, SOFTWARE);
        return HARDWARE.equals(decoder)
                ? new VideoPlayerAndroid(context, this)
                : new VideoPlayerIjk(context, this);
    }

    /**
     * Null restores the no-op default instead of storing null, keeping onPrepared free of checks.
     */
    public void setOnPreparedListener(OnPreparedListenerCompat listener) {
        mOnPreparedListener = listener == null ? sDummyPreparedListener : listener;
    }

    public void setOnErrorListener(OnErrorListenerCompat listener) {
        mOnErrorListener = listener == null ? sDummyErrorListener : listener;
    }

    public void setOnCompletionListener(OnCompletionListenerCompat listener) {
        mOnCompletionListener = listener == null ? sDummyCompletionListener : listener;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mOnStateChangedListener = listener == null ? sDummyStateChangedListener : listener;
    }

    @Override
    public boolean isSoftware() {
        return mVideoPlayer.isSoftware();
    }

    @Override
    public View getView() {
        return mVideoPlayer.getView();
    }

    @Override
    public void setVideoPath(String path) {
        mVideoPlayer.setVideoPath(path);
    }

    @Override
    public void setVideoURI(Uri uri) {
        mVideoPlayer.setVideoURI(uri);
    }

    @Override
    public void start() {
        mVideoPlayer.start();
    }

    @Override
    public void pause() {
        mVideoPlayer.pause();
    }

    @Override
    public void suspend() {
        mVideoPlayer.suspend();
    }

    @Override
    public void resume() {
        mVideoPlayer.resume();
    }

    @Override
    public void setAutoplay(boolean autoplay) {
        mVideoPlayer.setAutoplay(autoplay);
    }

    @Override
    public long getDurationCompat() {
        return mVideoPlayer.getDurationCompat();
    }

    @Override
    public long getCurrentPositionCompat() {
        return mVideoPlayer.getCurrentPositionCompat();
    }

    @Override
    public void seekToCompat(int msec) {
        // Seeks take an int millisecond position, while duration and position are read back as
        // long.
        mVideoPlayer.seekToCompat(msec);
    }

    @Override
    public boolean isPlaying() {
        return mVideoPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return mVideoPlayer.getBufferPercentage();
    }

    @Override
    public int getVideoLayoutModeCount() {
        return mVideoPlayer.getVideoLayoutModeCount();
    }

    @Override
    public void setVideoLayoutMode(int layoutMode) {
        mVideoPlayer.setVideoLayoutMode(layoutMode);
    }

    @Override
    public int getVideoLayoutMode() {
        return mVideoPlayer.getVideoLayoutMode();
    }

    /**
     * Player callbacks go to whichever caller listener is set at the moment they fire.
     */
    @Override
    public void onPrepared() {
        mOnPreparedListener.onPrepared();
    }

    @Override
    public void onCompletion() {
        mOnCompletionListener.onCompletion();
    }

    @Override
    public boolean onError(int what, int extra) {
        // The caller's answer goes back to the player; the default listener answers false.
        return mOnErrorListener.onError(what, extra);
    }

    @Override
    public void onStateChanged(boolean buffering) {
        mOnStateChangedListener.onStateChanged(buffering);
    }

    /**
     * Instance initialisers run after the superclass constructor but before init, so these
     * defaults are in place before the player is created and can call back.
     */
    private OnErrorListenerCompat mOnErrorListener = sDummyErrorListener;
    private OnPreparedListenerCompat mOnPreparedListener = sDummyPreparedListener;
    private OnCompletionListenerCompat mOnCompletionListener = sDummyCompletionListener;
    private OnStateChangedListener mOnStateChangedListener = sDummyStateChangedListener;

    /**
     * Stateless no-op listeners, shared by every instance of this view.
     */
    private static OnPreparedListenerCompat sDummyPreparedListener = () -> {

    };

    private static OnCompletionListenerCompat sDummyCompletionListener = () -> {

    };

    private static OnStateChangedListener sDummyStateChangedListener = buffering -> {

    };

    private static OnErrorListenerCompat sDummyErrorListener = (what, extra) -> false;
}
