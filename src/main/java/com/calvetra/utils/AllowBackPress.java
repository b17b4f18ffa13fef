/*
 * Declares one boolean query, isBackPressAllowed, for implementers to answer.
 */
package com.calvetra.utils;

public interface AllowBackPress {
	boolean isBackPressAllowed();
}
