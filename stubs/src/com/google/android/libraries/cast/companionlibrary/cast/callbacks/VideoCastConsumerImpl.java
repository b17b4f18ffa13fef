// Stand-in for the Cast Companion Library's VideoCastConsumerImpl: connection callbacks that are
// never called, since the stand-in cast manager never connects.
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

public class VideoCastConsumerImpl {

    public void onConnectionSuspended(int cause) {
    }

    public void onConnectivityRecovered() {
    }
}
