// Stand-in for the Cast Companion Library's BaseCastManager: Google Play services are absent, so
// it never connects to a cast device and hides the cast button.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

public abstract class BaseCastManager {

    public static boolean checkGooglePlayServices(Activity activity) {
        return false;
    }

    public void enableFeatures(int capabilities) {
    }

    public void setStopOnDisconnect(boolean stopOnDisconnect) {
    }

    public void reconnectSessionIfPossible() {
    }

    public boolean isConnected() {
        return false;
    }

    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item != null) {
            item.setVisible(false);
        }
        return item;
    }

    public void incrementUiCounter() {
    }

    public void decrementUiCounter() {
    }
}
