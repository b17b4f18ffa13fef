/*
 * Initializes the Vitamio decoders on a background thread while a non-cancelable progress dialog
 * covers the activity and the screen is kept awake. onPreExecute sets the keep-screen-on flag and
 * shows the dialog. doInBackground runs the initialization, and onPostExecute clears the flag and
 * dismisses the dialog.
 */
package com.calvetra.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.WindowManager;

import com.calvetra.R;

import io.vov.vitamio.Vitamio;

public class InitVitamio extends AsyncTask<Void, Void, Boolean> {

    private Activity mActivity;

    private ProgressDialog mProgressDialog;

    public InitVitamio(Activity activity) {
        mActivity = activity;
    }

    @Override
    protected void onPreExecute() {
        // Keeps the display from sleeping during the initialization; onPostExecute clears the flag
        // again.
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(mActivity.getString(R.string.vitamio_init_decoders));
        mProgressDialog.show();
    }

    protected Boolean doInBackground(Void... params) {
        try {
            // The application context is used so the library does not hold onto the activity.
            return Vitamio.initialize(mActivity.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    protected void onPostExecute(Boolean init) {
        // Runs whether initialization returned true or false, so the dialog and flag are always
        // undone.
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mProgressDialog.dismiss();
    }
}
