package com.calvetra.api;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One stream of a channel: its quality type (1 to 5) and address.
 */
@Root(name = "channelThreads", strict = false)
public class Thread {
    @Element(name = "threadType")
    private int type;

    @Element(name = "threadAddress")
    private String address;

    public int getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }
}
