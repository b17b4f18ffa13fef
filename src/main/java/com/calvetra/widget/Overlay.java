/*
 * Container whose children can be dragged to new positions when an edit-mode preference is on,
 * with each child's position saved under its view id and restored when the child is added. At
 * construction it reads visibility and edit mode from the default preferences; when hidden it sets
 * GONE and registers nothing. Adding a child restores its saved margins and, in edit mode, makes
 * this layout the child's touch listener; onTouch then moves the child through its margins and
 * saves them when the gesture ends.
 */
package com.calvetra.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build.VERSION_CODES;
import android.preference.PreferenceManager;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calvetra.R;

public class Overlay extends RelativeLayout implements View.OnTouchListener, ViewGroup.OnHierarchyChangeListener {

    private static final String OVERLAY_VISIBILITY = "overlay_visibility";
    private static final String OVERLAY_EDIT_MODE = "overlay_edit_mode";
    private static final String OVERLAY = "overlay";
    /**
     * Prefixes joined with a child's view id to form the keys of its saved top and left margins in
     * the private overlay preferences.
     */
    private static final String TOP = "overlay_top_";
    private static final String LEFT = "overlay_left_";

    private static final int INVALID_POINTER_ID = -1;

    /**
     * Pointer position inside the dragged child, set on down or pointer change and held during
     * moves, since the child travels with the pointer.
     */
    private float mLastTouchX;
    private float mLastTouchY;
    private int mActivePointerId = INVALID_POINTER_ID;
    private boolean mEditMode;
    private SharedPreferences mSharedPreferences;

    public Overlay(Context context) {
        this(context, null);
    }

    public Overlay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Overlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(VERSION_CODES.LOLLIPOP)
    public Overlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        Resources resources = context.getResources();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The resource booleans are the defaults used until the user sets these preferences.
        boolean visible = sp.getBoolean(OVERLAY_VISIBILITY, resources.getBoolean(R.bool.overlay_visibility));
        if (visible) {
            setVisibility(VISIBLE);
            mEditMode = sp.getBoolean(OVERLAY_EDIT_MODE, resources.getBoolean(R.bool.overlay_edit_mode));
            mSharedPreferences = context.getSharedPreferences(OVERLAY, Context.MODE_PRIVATE);
            // Registered only in this branch, right after mSharedPreferences is set, so
            // onChildViewAdded and the touch handling it installs never see a null store.
            setOnHierarchyChangeListener(this);
        } else {
            setVisibility(GONE);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        final int action = MotionEventCompat.getActionMasked(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                final int pointerIndex = MotionEventCompat.getActionIndex(event);
                final float x = MotionEventCompat.getX(event, pointerIndex);
                final float y = MotionEventCompat.getY(event, pointerIndex);
                // Remember where we started (for dragging)
                mLastTouchX = x;
                mLastTouchY = y;
                // Save the ID of this pointer (for dragging)
                mActivePointerId = MotionEventCompat.getPointerId(event, 0);
                break;
            case MotionEvent.ACTION_MOVE:
                // Find the index of the active pointer and fetch its position
                final int moveIndex = MotionEventCompat.findPointerIndex(event, mActivePointerId);
                final float moveX = MotionEventCompat.getX(event, moveIndex);
                final float moveY = MotionEventCompat.getY(event, moveIndex);

                // The pointer's distance from the point grabbed at the down event
                final float dx = moveX - mLastTouchX;
                final float dy = moveY - mLastTouchY;

                // The coordinates are the child's own, so shifting the child by that distance keeps
                // the grabbed point under the pointer. Applied as left/top margins.
                final int left = Math.round(view.getLeft() + dx);
                final int top = Math.round(view.getTop() + dy);

                setLayoutParams(view, left, top);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // End of gesture: the margins the drag left are saved under this child's id so the
                // next add restores them; apply() writes without blocking the touch thread.
                mActivePointerId = INVALID_POINTER_ID;
                LayoutParams lp = (LayoutParams) view.getLayoutParams();
                mSharedPreferences.edit().putInt(TOP + view.getId(), lp.topMargin).putInt(LEFT + view.getId(), lp.leftMargin).apply();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                final int pointerUpIndex = MotionEventCompat.getActionIndex(event);
                final int pointerId = MotionEventCompat.getPointerId(event, pointerUpIndex);
                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerUpIndex == 0 ? 1 : 0;
                    mLastTouchX = MotionEventCompat.getX(event, newPointerIndex);
                    mLastTouchY = MotionEventCompat.getY(event, newPointerIndex);
                    mActivePointerId = MotionEventCompat.getPointerId(event, newPointerIndex);
                }
                break;
        }

        // Consuming every event keeps the rest of the gesture coming to this listener.
        return true;
    }

    /**
     * New RelativeLayout params copy only width and height, so rules and other margins of the old
     * params are dropped; the left and top margins alone fix the child's position.
     */
    private void setLayoutParams(View view, int left, int top) {
        ViewGroup.LayoutParams oldParams = view.getLayoutParams();
        LayoutParams layoutParams = new LayoutParams(oldParams.width, oldParams.height);
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        view.setLayoutParams(layoutParams);
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        final SharedPreferences sp = mSharedPreferences;

        final String left = LEFT + child.getId();
        final String top = TOP + child.getId();

        // Both keys must exist; otherwise the child keeps the params it was added with.
        if (sp.contains(left) && sp.contains(top)) {
            setLayoutParams(child, sp.getInt(left, 0), sp.getInt(top, 0));
        }

        if (mEditMode) {
            child.setOnTouchListener(this);
        }
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        // Clears the touch listener whether or not edit mode set it.
        child.setOnTouchListener(null);
    }
}
