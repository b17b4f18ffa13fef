/*
 * A VideoView subclass that sizes video against the screen. setVideoLayout reads the screen
 * resolution, derives the window's width-to-height ratio, and picks the video ratio to compare it
 * with. That ratio comes from the caller when one is given, otherwise from the stored
 * mVideoAspectRatio.
 */
package com.calvetra.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.VideoView;

import io.vov.vitamio.utils.ScreenResolution;

public class VideoViewCompat extends VideoView {

    private Context mContext;

    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Fallback ratio used by setVideoLayout when the caller passes no usable ratio.
     */
    private float mVideoAspectRatio;
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    private MediaPlayer mMediaPlayer;

    public VideoViewCompat(Context context) {
        super(context);
        // Only this constructor calls initVideoView; the XML-inflation constructors do not.
        initVideoView(context);
    }

    public VideoViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoViewCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VideoViewCompat(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initVideoView(Context context) {
    }

    public void setVideoLayout(int layout) {
        // Passing 0 makes setVideoLayout fall back to mVideoAspectRatio.
        setVideoLayout(layout, 0);
    }

    public void setVideoLayout(int layout, float lastAspectRatio) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        Pair<Integer, Integer> res = ScreenResolution.getResolution(getContext());
        int windowWidth = res.first, windowHeight = res.second;
        // The float cast avoids integer division, so 1920x1080 gives about 1.78 rather than 1.
        float windowRatio = windowWidth / (float) windowHeight;

        // Values at or below 0.01, such as 0, count as no ratio given.
        float videoRatio =
                lastAspectRatio > 0.01f ? lastAspectRatio : mVideoAspectRatio;

    }

}
