/*
 * Reply of /communicate.xml; Calvetra stores its serverUrl as the API base URL, and other elements
 * are ignored.
 */
package com.calvetra.api;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "communicate", strict = false)
public class Communicate {
    @Element
    private String serverUrl;

    public String getServerUrl() {
        return serverUrl;
    }
}
