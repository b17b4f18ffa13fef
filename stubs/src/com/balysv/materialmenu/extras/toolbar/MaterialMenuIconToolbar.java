// Stand-in for material-menu's MaterialMenuIconToolbar: puts a MaterialMenuDrawable on the
// activity's toolbar as its navigation icon and keeps the icon state across recreation.
package com.balysv.materialmenu.extras.toolbar;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.balysv.materialmenu.MaterialMenuDrawable;

/**
 * Sets a MaterialMenuDrawable as navigation icon of the toolbar whose id the subclass gives,
 * saving its icon state by name for syncState to restore.
 */
public abstract class MaterialMenuIconToolbar {

    private static final String STATE_KEY = "material_menu_icon_state";

    private final MaterialMenuDrawable mDrawable;

    public MaterialMenuIconToolbar(Activity activity, int color, MaterialMenuDrawable.Stroke stroke) {
        mDrawable = new MaterialMenuDrawable(activity, color, stroke);
        Toolbar toolbar = (Toolbar) activity.findViewById(getToolbarViewId());
        toolbar.setNavigationIcon(mDrawable);
    }

    public abstract int getToolbarViewId();

    public void setState(MaterialMenuDrawable.IconState state) {
        mDrawable.setIconState(state);
    }

    public void setTransformationOffset(MaterialMenuDrawable.AnimationState animationState, float offset) {
        mDrawable.setTransformationOffset(animationState, offset);
    }

    public void syncState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String state = savedInstanceState.getString(STATE_KEY);
            if (state != null) {
                setState(MaterialMenuDrawable.IconState.valueOf(state));
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_KEY, mDrawable.getIconState().name());
    }
}
