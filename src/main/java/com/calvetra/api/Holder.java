/*
 * Maps a holder element: a required id and an optional banner string, which MediaController uses
 * as the ad unit id; null when the element is absent.
 */
package com.calvetra.api;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "holder", strict = false)
public class Holder {
    @Element
    private int id;

    @Element(required = false)
    private String androidBanner;

    public int getId() {
        return id;
    }

    public String getAndroidBanner() {
        return androidBanner;
    }
}
