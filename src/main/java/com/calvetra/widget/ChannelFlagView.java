/*
 * Sizes an image view so its width follows the height it is given and the drawable's shape: the
 * height comes from the height spec, and the width is that height minus vertical padding, scaled
 * by the drawable's intrinsic aspect ratio, plus horizontal padding.
 */
package com.calvetra.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ChannelFlagView extends ImageView {

    public ChannelFlagView(Context context) {
        super(context);
    }

    public ChannelFlagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChannelFlagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        // With no drawable there is no ratio to keep, so normal ImageView measuring applies.
        if (drawable != null) {
            float aspectRatio = (float) drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight();
            float horizontalPadding = getPaddingLeft() + getPaddingRight();
            float verticalPadding = getPaddingTop() + getPaddingBottom();
            float height = MeasureSpec.getSize(heightMeasureSpec);
            // Example: a 60x40 drawable, spec height 50 and padding 5 on every side give ratio 1.5
            // and width 10 + 1.5 * 40 = 70; the width spec is not consulted, and ceil keeps a
            // fractional width from clipping the image.
            float width = horizontalPadding + aspectRatio * (height - verticalPadding);
            setMeasuredDimension((int) Math.ceil(width), (int) height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
