// Stand-in for the Cast Companion Library's MiniController: the cast bar, kept hidden because no
// cast device ever connects.
package com.google.android.libraries.cast.companionlibrary.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MiniController extends View {

    public MiniController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void removeOnMiniControllerChangedListener(OnMiniControllerChangedListener listener) {
    }

    public interface OnMiniControllerChangedListener {
    }
}
