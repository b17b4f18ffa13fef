/*
 * Supplies radio section headers to AudioChannelsFragment: radio stations for free channels, plus
 * headers for paid and favorite channels.
 */
package com.calvetra.fragments;

import com.calvetra.R;

public class RadioFragment extends AudioChannelsFragment {
    @Override
    public String getFreeChannelsHeaderText() {
        return getString(R.string.radiostations);
    }

    @Override
    public String getPaidChannelsHeaderText() {
        return getString(R.string.paid);
    }

    @Override
    public String getFavoriteChannelsHeaderText() {
        return getString(R.string.favorites);
    }
}
