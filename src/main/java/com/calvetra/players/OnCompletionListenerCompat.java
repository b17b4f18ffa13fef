/*
 * Callback with no arguments, for when a player finishes its media.
 */
package com.calvetra.players;

public interface OnCompletionListenerCompat {

    void onCompletion();
}
