package com.calvetra.content;

import java.util.List;

/**
 * A channel of channels/channels.json, read by Gson, with the programmes of its guide.
 */
public class JsonChannel {

    private int id;
    private List<JsonGuide> guides;

    public int getId() {
        return id;
    }

    public List<JsonGuide> getChannelGuides() {
        return guides;
    }
}
