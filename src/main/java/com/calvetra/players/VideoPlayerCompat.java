/*
 * The common surface of the platform and software-decoding player views, so callers can switch
 * between them: playback control, sources, autoplay, long-valued timing and a three-way layout
 * mode.
 */
package com.calvetra.players;

import android.net.Uri;
import android.view.View;

public interface VideoPlayerCompat {

    View getView();

    boolean isSoftware();

    void start();

    void pause();

    void resume();

    void suspend();

    boolean isPlaying();

    void setVideoPath(String path);

    void setVideoURI(Uri uri);

    void setAutoplay(boolean flag);

    long getDurationCompat();

    long getCurrentPositionCompat();

    void seekToCompat(int msec);

    int getBufferPercentage();

    void setVideoLayoutMode(int mode);

    int getVideoLayoutMode();

    int getVideoLayoutModeCount();
}
