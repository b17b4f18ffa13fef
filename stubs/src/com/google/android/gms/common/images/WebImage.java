// Stand-in for Google Play services' WebImage: the address of an image on the web.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
    private final Uri mUrl;

    public WebImage(Uri url) {
        mUrl = url;
    }
}
