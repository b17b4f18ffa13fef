// Stand-in for the Cast Companion Library's VideoCastManager: a manager that stays disconnected,
// so loading media fails and callers take their local path.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.view.View;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.android.libraries.cast.companionlibrary.widgets.MiniController;

public class VideoCastManager extends BaseCastManager implements MiniController.OnMiniControllerChangedListener {

    private static VideoCastManager sInstance;

    private VideoCastManager() {
    }

    /**
     * All four arguments are ignored, since this manager never connects to a cast device.
     */
    public static synchronized VideoCastManager initialize(Context context, String applicationId,
            Class<?> targetActivity, String dataNamespace) {
        if (sInstance == null) {
            sInstance = new VideoCastManager();
        }
        return sInstance;
    }

    public static VideoCastManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("VideoCastManager has not been initialized");
        }
        return sInstance;
    }

    public void addMiniController(MiniController miniController) {
        miniController.setVisibility(View.GONE);
    }

    public void removeMiniController(MiniController miniController) {
    }

    public void addVideoCastConsumer(VideoCastConsumerImpl listener) {
    }

    public void removeVideoCastConsumer(VideoCastConsumerImpl listener) {
    }

    /**
     * Always throws NoConnectionException, as the library does while no device is connected; the
     * media, autoPlay and position are ignored.
     */
    public void loadMedia(MediaInfo media, boolean autoPlay, int position)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        throw new NoConnectionException();
    }
}
