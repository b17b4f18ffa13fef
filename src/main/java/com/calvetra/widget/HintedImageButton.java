/*
 * Image button that shows its content description as a short toast beside itself on a long press,
 * unless a listener set by other code handles the press first. The button registers itself as its
 * own long-click listener, keeps any outside listener in a field, and on each long press asks that
 * listener before falling back to the hint.
 */
package com.calvetra.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.calvetra.utils.Utils;

public class HintedImageButton extends ImageButton implements View.OnLongClickListener {

    public HintedImageButton(Context context) {
        this(context, null);
    }

    public HintedImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }


    public HintedImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Installs this view as the platform-level listener, so every long press reaches
        // onLongClick below.
        super.setOnLongClickListener(this);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        // Only this view itself is handed to the platform; any other listener is kept aside for
        // onLongClick to consult, and null becomes a listener that never handles the press.
        if (listener == this) {
            super.setOnLongClickListener(listener);
        } else {
            mOnLongClickListener = listener == null ? sDummyLongClickListener : listener;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (!mOnLongClickListener.onLongClick(view)) {
            handleLongClick();
        }
        // The press is reported as consumed whether the outside listener or the hint handled it.
        return true;
    }

    private void handleLongClick() {
        Context context = getContext();
        CharSequence description = getContentDescription();
        if (!TextUtils.isEmpty(description) && context != null) {
            int[] location = new int[2];

            getLocationInWindow(location);

            int gravity = Gravity.TOP | Gravity.LEFT;
            // Places the toast 5 dp right of the button's right edge and 10 dp above its top, in
            // window coordinates; adding 0.5 before the int cast rounds a non-negative value to
            // nearest, so 160.5 becomes 161.
            int xOffset = (int) (location[0] + getWidth() + Utils.dipToPixels(5) + 0.5);
            int yOffset = (int) (location[1] - Utils.dipToPixels(10) + 0.5);

            Toast toast = Toast.makeText(context, description, Toast.LENGTH_SHORT);
            toast.setGravity(gravity, xOffset, yOffset);
            toast.show();
        }
    }

    private OnLongClickListener mOnLongClickListener = sDummyLongClickListener;
    private static OnLongClickListener sDummyLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    };
}
