/*
 * Player error callback given two codes and returning a handled flag.
 */
package com.calvetra.players;

public interface OnErrorListenerCompat {

    boolean onError(int what, int extra);
}
