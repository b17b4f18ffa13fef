/*
 * Defines the player abstraction that the radio service drives. A static factory picks a concrete
 * player from the decoder setting in shared preferences, and subclasses pass engine events to four
 * listener fields. Each listener field starts as a static no-op, and every setter turns null back
 * into that no-op, so subclasses can call the fields without null checks. The abstract lifecycle
 * methods follow the platform MediaPlayer order: setDataSource, then prepare or prepareAsync, then
 * start, stop, reset and release.
 */
package com.calvetra.radio;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;

public abstract class RadioPlayer {

    /**
     * Shared no-op listeners give a player with no listener set a non-null target to call.
     */
    private static OnPreparedListener sDummyPreparedListener = player -> {

    };
    private static OnBufferingListener sDummyBufferingListener = (player, buffering) -> {

    };
    /**
     * The fallback error listener returns false, which reports the error as not handled.
     */
    private static OnErrorListener sDummyErrorListener = (player, errorState) -> {
        return false;
    };
    private static OnCompletionListener sDummyCompletionListener = player -> {
    };

    public static final String HARDWARE = "hardware";
    public static final String SOFTWARE = "software";
    /**
     * Preference key whose stored value, HARDWARE or SOFTWARE, chooses the player class in
     * getInstance.
     */
    public static final String DECODER = "radio_player_decoder_preference";

    protected OnErrorListener mOnErrorListener = sDummyErrorListener;
    protected OnPreparedListener mOnPreparedListener = sDummyPreparedListener;
    protected OnBufferingListener mOnBufferingListener = sDummyBufferingListener;
    protected OnCompletionListener mOnCompletionListener = sDummyCompletionListener;

    /**
     * Reads the decoder preference and uses SOFTWARE when it is unset. Only the exact string
     * HARDWARE selects RadioPlayerAndroid; any other value, including an unknown one, gives
     * RadioPlayerIjk. Every call returns a new instance.
     */
    public static RadioPlayer getInstance(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String decoder = prefs.getString(DECODER, SOFTWARE);
        if (decoder.equals(HARDWARE)) {
            return new RadioPlayerAndroid(context);
        } else {
            return new RadioPlayerIjk(context);
        }
    }

    /**
     * Passing null restores the no-op listener, so the field is never null.
     */
    public void setOnBufferingListener(final OnBufferingListener onBufferingListener) {
        mOnBufferingListener = (onBufferingListener == null) ? sDummyBufferingListener : onBufferingListener;
    }

    public void setOnPreparedListener(final OnPreparedListener onPreparedListener) {
        mOnPreparedListener = (onPreparedListener == null) ? sDummyPreparedListener : onPreparedListener;
    }

    public void setOnErrorListener(final OnErrorListener onErrorListener) {
        mOnErrorListener = (onErrorListener == null) ? sDummyErrorListener : onErrorListener;
    }

    public void setOnCompletionListener(final OnCompletionListener onCompletionListener) {
        mOnCompletionListener = (onCompletionListener == null) ? sDummyCompletionListener : onCompletionListener;
    }

    public abstract void start();

    public abstract void stop();

    public abstract void reset();

    public abstract void release();

    public abstract boolean isPlaying();

    public abstract void setDataSource(String path) throws IOException;

    public abstract void prepareAsync();

    public abstract void prepare() throws IOException;

    public interface OnPreparedListener {
        void onPrepared(RadioPlayer mp);
    }

    public interface OnBufferingListener {
        /**
         * buffering is true when buffering starts and false when it ends.
         */
        void onStateChanged(RadioPlayer mp, boolean buffering);
    }

    public interface OnCompletionListener {
        void onComplete(RadioPlayer mp);
    }

    public interface OnErrorListener {
        /**
         * errorState carries the engine's error code, and the result tells the engine whether the
         * error was handled.
         */
        boolean onError(RadioPlayer mp, int errorState);
    }
}
