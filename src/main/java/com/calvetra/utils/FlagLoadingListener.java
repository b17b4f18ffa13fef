/*
 * Shows a given view while an image loads and after it loads successfully, and hides it (GONE) if
 * loading fails or is cancelled. The view toggled is always the one passed to the constructor,
 * never the image view passed to each callback.
 */
package com.calvetra.utils;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class FlagLoadingListener implements ImageLoadingListener {

    private View mView;

    public FlagLoadingListener(View flag) {
        mView = flag;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        mView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        mView.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        mView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        mView.setVisibility(View.GONE);
    }
}
