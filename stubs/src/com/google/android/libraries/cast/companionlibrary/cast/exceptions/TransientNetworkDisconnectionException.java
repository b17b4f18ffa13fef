// Stand-in for the Cast Companion Library's TransientNetworkDisconnectionException: the link to
// the cast device is briefly lost.
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {
}
