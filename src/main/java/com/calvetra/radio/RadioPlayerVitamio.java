/*
 * An empty class in the radio package, with no fields or methods.
 */
package com.calvetra.radio;

public class RadioPlayerVitamio {
}
