/*
 * Supplies header text for free, favorite and paid channel groupings.
 */
package com.calvetra.utils;

public interface Headers {
	public String getFreeChannelsHeaderText();

	public String getFavoriteChannelsHeaderText();

	public String getPaidChannelsHeaderText();
}
