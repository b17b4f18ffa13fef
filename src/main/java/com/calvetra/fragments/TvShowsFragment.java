/*
 * Gives MediaFragment the TV shows title string and the type string "podcasts".
 */
package com.calvetra.fragments;

import com.calvetra.R;

public class TvShowsFragment extends MediaFragment {

    private static final String TYPE = "podcasts";

    @Override
    protected int getTitle() {
        return R.string.tv_shows;
    }

    @Override
    protected String getType() {
        return TYPE;
    }
}
