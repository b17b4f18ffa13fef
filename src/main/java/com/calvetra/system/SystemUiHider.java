package com.calvetra.system;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/**
 * Hides and shows the system bars for a full screen activity through the anchor view's system UI
 * visibility, and reports every change of the bars' visibility to one listener.
 */
public class SystemUiHider {

    /**
     * Hide the status bar.
     */
    public static final int FLAG_FULLSCREEN = 0x2;

    /**
     * Hide the navigation bar too; it includes FLAG_FULLSCREEN.
     */
    public static final int FLAG_HIDE_NAVIGATION = FLAG_FULLSCREEN | 0x4;

    private final Activity mActivity;
    private final View mAnchorView;
    private final int mFlags;
    private int mHideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    private int mTestFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    private boolean mVisible = true;
    private OnVisibilityChangeListener mOnVisibilityChangeListener;

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }

    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        return new SystemUiHider(activity, anchorView, flags);
    }

    private SystemUiHider(Activity activity, View anchorView, int flags) {
        mActivity = activity;
        mAnchorView = anchorView;
        mFlags = flags;
    }

    /**
     * Works out the flags to set and starts listening for system UI changes.
     */
    public void setup() {
        if ((mFlags & FLAG_FULLSCREEN) != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mHideFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            mTestFlags = View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if ((mFlags & FLAG_HIDE_NAVIGATION) == FLAG_HIDE_NAVIGATION) {
            mHideFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            mTestFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        mAnchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                mVisible = (visibility & mTestFlags) == 0;
                setWindowFullscreen(!mVisible);
                if (mOnVisibilityChangeListener != null) {
                    mOnVisibilityChangeListener.onVisibilityChange(mVisible);
                }
            }
        });
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void hide() {
        mAnchorView.setSystemUiVisibility(mHideFlags);
        setWindowFullscreen(true);
        mVisible = false;
    }

    public void show() {
        mAnchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        setWindowFullscreen(false);
        mVisible = true;
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        mOnVisibilityChangeListener = listener;
    }

    /**
     * Before Jelly Bean the view flags cannot hide the status bar, so the window flag does it.
     */
    private void setWindowFullscreen(boolean fullscreen) {
        if ((mFlags & FLAG_FULLSCREEN) == 0 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }
        if (fullscreen) {
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
