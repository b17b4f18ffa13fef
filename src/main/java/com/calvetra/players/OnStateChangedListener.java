/*
 * Single callback for a player state change, given as a buffering flag.
 */
package com.calvetra.players;

public interface OnStateChangedListener {

    void onStateChanged(boolean buffering);
}
