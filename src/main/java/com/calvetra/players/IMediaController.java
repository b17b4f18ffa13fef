package com.calvetra.players;

import android.view.View;
import android.widget.MediaController;

/**
 * Interface used to control media playback
 */
public interface IMediaController {

    /**
     * Make controller visible
     */
    public void show();

    /**
     * Make controller invisible
     */
    public void hide();

    /**
     * Is controller visible
     * @return is controller visible
     */
    public boolean isShowing();

    /**
     * Set player
     * @param player abstract control interface
     */
    public void setMediaPlayer(MediaController.MediaPlayerControl player);

    /**
     * Make controller visible for timeout milliseconds
     * @param timeout visibility timeout
     */
    public void show(int timeout);

    /**
     * Set controller enabled
     * @param enabled is controller enabled
     */
    public void setEnabled(boolean enabled);

    /**
     * Show controller once
     * @param view which initialized this OSD
     */
    public void showOnce(View view);

    /**
     * Set the view that should be used to position the controller.
     * @param view view for positioning
     */
    public void setAnchorView(View view);
}
