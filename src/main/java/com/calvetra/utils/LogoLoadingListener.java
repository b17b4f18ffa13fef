/*
 * Keeps a given view visible only while an image is loading: it is shown when loading starts and
 * hidden (GONE) on completion, failure or cancellation. The view toggled is the constructor's, not
 * the image view handed to each callback.
 */
package com.calvetra.utils;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class LogoLoadingListener implements ImageLoadingListener {

    private View mView;

    public LogoLoadingListener(View progress) {
        mView = progress;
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
        mView.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        mView.setVisibility(View.GONE);
    }
}
