/*
 * Callback interface with one method, onLoginChange, taking no arguments.
 */
package com.calvetra.utils;

public interface OnLoginChangeListener {

    void onLoginChange();
}
