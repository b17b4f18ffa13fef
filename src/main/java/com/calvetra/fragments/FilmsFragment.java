/*
 * Supplies the films title and the "movies" type string to its parent MediaFragment.
 */
package com.calvetra.fragments;

import com.calvetra.R;

public class FilmsFragment extends MediaFragment {
    private static final String TYPE = "movies";

    @Override
    protected int getTitle() {
        return R.string.films;
    }

    @Override
    protected String getType() {
        return TYPE;
    }
}
