/*
 * A SlidingUpPanelLayout subclass whose three constructors forward to the matching superclass
 * constructors, so it can be created in code or inflated from XML with attributes and a style.
 */
package com.calvetra.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class SlidingPlayerView extends SlidingUpPanelLayout {

    private VideoPlayerView mVideoPlayer;

    public SlidingPlayerView(Context context) {
        super(context);
    }

    public SlidingPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
