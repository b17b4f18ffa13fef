package com.calvetra.radio;

/**
 * Listens for radio state changes
 *
 */
public interface RadioStateChangeListener {

    /**
     * currentState is a RadioService STATE_* value: PREPARING, PAUSED or ERROR.
     */
    void onStateChanged(int currentState);
}
