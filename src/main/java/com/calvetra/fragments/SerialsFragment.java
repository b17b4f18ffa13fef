/*
 * Gives MediaFragment the serials title string and the type string "serials".
 */
package com.calvetra.fragments;

import com.calvetra.R;

public class SerialsFragment extends MediaFragment {

    private static final String TYPE = "serials";

    @Override
    protected int getTitle() {
        return R.string.serials;
    }

    @Override
    protected String getType() {
        return TYPE;
    }
}
