package com.calvetra.api;

import android.text.TextUtils;

import retrofit.Endpoint;

/**
 * An endpoint whose URL can change at run time, e.g. to the server that communicate.xml names.
 */
public class CustomEndpoint implements Endpoint {
    protected volatile String url;

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getName() {
        return url;
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(url);
    }
}
