/*
 * Gives MediaFragment the videos title string and the type string "fromUsers".
 */
package com.calvetra.fragments;

import com.calvetra.R;

public class VideosFragment extends MediaFragment {

    private static final String TYPE = "fromUsers";

    @Override
    protected int getTitle() {
        return R.string.videos;
    }

    @Override
    protected String getType() {
        return TYPE;
    }
}
