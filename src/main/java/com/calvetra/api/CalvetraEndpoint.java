/*
 * Endpoint that starts server discovery whenever its URL is empty; getLastUrl reads the inherited
 * url without starting it.
 */
package com.calvetra.api;

import android.text.TextUtils;
import android.util.Log;

public class CalvetraEndpoint extends CustomEndpoint {
    @Override
    public String getUrl() {
        if (TextUtils.isEmpty(url)) {
            Calvetra.communicate();
        }

        Log.d("API", "getUrl: " + url);
        return url;
    }

    public String getLastUrl() {
        return url;
    }
}
