// Stand-in for Google Analytics' Tracker: hits go nowhere; the tracker only keeps them in memory.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final List<Map<String, String>> mHits = new ArrayList<>();

    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void send(Map<String, String> params) {
        mHits.add(params);
    }

    /** The hits sent so far, oldest first. */
    public List<Map<String, String>> getHits() {
        return mHits;
    }
}
