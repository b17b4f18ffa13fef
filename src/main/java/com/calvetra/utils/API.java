package com.calvetra.utils;

import android.text.TextUtils;

import com.calvetra.api.Calvetra;

/**
 * Builds links on the API server that communicate.xml names. getUrl() looks that server up when
 * none is known yet, so these calls belong on a background thread. Without a server the link is
 * empty.
 */
public class API {
    private static final API sInstance = new API();

    public static API getInstance() {
        return sInstance;
    }

    private API() {
    }

    /** "users/login" gives "{server}/users/login.xml". */
    public String makeLinkXml(String path) {
        return makeLink(path, ".xml");
    }

    /** "channels/channels" gives "{server}/channels/channels.json". */
    public String makeLinkJson(String path) {
        return makeLink(path, ".json");
    }

    private String makeLink(String path, String extension) {
        String server = Calvetra.getEndpoint().getUrl();
        if (TextUtils.isEmpty(server)) {
            return "";
        }
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return server + path + extension;
    }
}
