/*
 * Supplies the clips title and the "clips" type string to its parent MediaFragment.
 */
package com.calvetra.fragments;

import com.calvetra.R;

public class ClipsFragment extends MediaFragment {
    private static final String TYPE = "clips";

    @Override
    protected int getTitle() {
        return R.string.clips;
    }

    @Override
    protected String getType() {
        return TYPE;
    }
}
