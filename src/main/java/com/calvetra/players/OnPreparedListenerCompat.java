/*
 * Callback with no arguments, for when a player's media is prepared.
 */
package com.calvetra.players;

public interface OnPreparedListenerCompat {

    void onPrepared();
}
