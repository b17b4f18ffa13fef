package com.calvetra.players;

import android.widget.RelativeLayout;

/**
 * Layout params for the three video layout modes. The video views sit in a RelativeLayout, so the
 * params are RelativeLayout ones, centred in the parent.
 */
public class VideoLayout {

    /**
     * Mode 0: the video at its own size (capped to the parent), centred.
     */
    public static RelativeLayout.LayoutParams generateWrapContentLayoutParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        return params;
    }

    /**
     * Mode 1: the view matches its parent; a VideoView then keeps the aspect ratio inside it.
     */
    public static RelativeLayout.LayoutParams generateMatchParentLayoutParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        return params;
    }

    /**
     * Mode 2: the view is pinned to all four edges of its parent, the whole screen in the players.
     */
    public static RelativeLayout.LayoutParams generateFitScreenLayoutParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        return params;
    }
}
