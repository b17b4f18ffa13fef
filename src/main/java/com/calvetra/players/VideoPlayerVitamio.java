/*
 * Empty class with no members and no player behavior.
 */
package com.calvetra.players;

public class VideoPlayerVitamio {
}
