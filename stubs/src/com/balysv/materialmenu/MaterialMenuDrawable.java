// Stand-in for material-menu's MaterialMenuDrawable: a drawable that draws the burger (three
// bars), the arrow, and every step between them.
package com.balysv.materialmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class MaterialMenuDrawable extends Drawable {

    public enum IconState {
        BURGER, ARROW
    }

    public enum AnimationState {
        BURGER_ARROW
    }

    public enum Stroke {
        THIN(2);

        /** Bar thickness in dp. */
        private final int mWidth;

        Stroke(int width) {
            mWidth = width;
        }
    }

    /** The icon is drawn in a box of this many dp, with its centre at the origin. */
    private static final int SIZE_DP = 24;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mSize;
    private IconState mIconState = IconState.BURGER;
    /** 0 is the burger, 1 the arrow, and 2 the burger again after a full turn. */
    private float mOffset;

    public MaterialMenuDrawable(Context context, int color, Stroke stroke) {
        mSize = Math.round(SIZE_DP * context.getResources().getDisplayMetrics().density);
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.SQUARE);
        // In dp, since draw scales the canvas to dp.
        mPaint.setStrokeWidth(stroke.mWidth);
    }

    public IconState getIconState() {
        return mIconState;
    }

    public void setIconState(IconState iconState) {
        mIconState = iconState;
        mOffset = iconState == IconState.ARROW ? 1 : 0;
        invalidateSelf();
    }

    /**
     * Shows the step at offset, from 0 (burger) through 1 (arrow) to 2 (burger); the icon state
     * becomes the nearer of the two.
     */
    public void setTransformationOffset(AnimationState animationState, float offset) {
        mOffset = offset;
        mIconState = offset > 0.5f && offset < 1.5f ? IconState.ARROW : IconState.BURGER;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // The bars morph towards the arrow while the icon turns; a half turn makes the arrow,
        // drawn pointing right, point left.
        float t = mOffset <= 1 ? mOffset : 2 - mOffset;
        Rect bounds = getBounds();
        float scale = Math.min(bounds.width(), bounds.height()) / (float) SIZE_DP;

        canvas.save();
        canvas.translate(bounds.exactCenterX(), bounds.exactCenterY());
        canvas.rotate(mOffset * 180);
        canvas.scale(scale, scale);
        // Burger bars span x -8..8 at y -5, 0 and 5; the arrow's shaft spans x -7..7 and its head
        // bars run from (0, -7) and (0, 7) to the tip at (7, 0).
        canvas.drawLine(lerp(-8, 0, t), lerp(-5, -7, t), lerp(8, 7, t), lerp(-5, 0, t), mPaint);
        canvas.drawLine(lerp(-8, -7, t), 0, lerp(8, 7, t), 0, mPaint);
        canvas.drawLine(lerp(-8, 0, t), lerp(5, 7, t), lerp(8, 7, t), lerp(5, 0, t), mPaint);
        canvas.restore();
    }

    private static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
