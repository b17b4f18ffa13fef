// Stand-in for Google Play services' AdvertisingIdClient: no advertising id is available, so the
// info it returns holds a null id.
package com.google.android.gms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info();
    }

    public static final class Info {
        public String getId() {
            return null;
        }
    }
}
