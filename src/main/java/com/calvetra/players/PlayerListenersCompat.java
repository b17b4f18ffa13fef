/*
 * Combined prepared, completion, error and buffering callbacks that both player views forward to.
 */
package com.calvetra.players;

public interface PlayerListenersCompat {

    void onPrepared();

    void onCompletion();

    boolean onError(int what, int extra);

    void onStateChanged(boolean buffering);

}
