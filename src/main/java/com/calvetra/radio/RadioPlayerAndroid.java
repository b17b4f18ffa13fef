/*
 * Adapts the platform MediaPlayer to RadioPlayer. Each lifecycle method is passed directly to the
 * single MediaPlayer built in the constructor, and this object registers itself as that player's
 * prepared, completion, error and info listener. Engine callbacks are turned into RadioPlayer
 * listener calls with this adapter as the source, so listeners never receive the MediaPlayer
 * itself.
 */
package com.calvetra.radio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.IOException;

public class RadioPlayerAndroid extends RadioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    private MediaPlayer mMediaPlayer;

    /**
     * A partial wake lock keeps the CPU running while audio plays with the screen off, and output
     * goes to the music stream. All four callbacks are registered here, before any data source is
     * set.
     */
    public RadioPlayerAndroid(Context context) {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mOnPreparedListener.onPrepared(this);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mOnCompletionListener.onComplete(this);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Only the what code is passed on, and extra is dropped. The listener's answer goes back
        // to MediaPlayer; a false answer makes MediaPlayer call onCompletion as well.
        return mOnErrorListener.onError(this, what);
    }

    /**
     * Maps the buffering start and end info codes to true or false. Any other info code is
     * consumed without telling the listener. Every path returns true.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        boolean buffering;
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                buffering = true;
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                buffering = false;
                break;
            default:
                return true;
        }
        mOnBufferingListener.onStateChanged(this, buffering);
        return true;
    }

    public void start() {
        mMediaPlayer.start();
    }

    public void stop() {
        mMediaPlayer.stop();
    }

    public void reset() {
        mMediaPlayer.reset();
    }

    public void release() {
        mMediaPlayer.release();
    }

    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    public void setDataSource(String path) throws IOException {
        mMediaPlayer.setDataSource(path);
    }

    public void prepareAsync() {
        mMediaPlayer.prepareAsync();
    }

    public void prepare() throws IOException {
        mMediaPlayer.prepare();
    }
}
