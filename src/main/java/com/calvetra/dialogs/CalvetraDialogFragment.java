/*
 * Base dialog fragment that keeps its instance across activity re-creation, shows itself under its
 * class name as the tag, and forwards inflater, system-service and preference lookups to the host
 * activity, so those helpers need an attached activity.
 */
package com.calvetra.dialogs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;

public class CalvetraDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this object and its fields, such as a running task, when the host activity is
        // re-created.
        setRetainInstance(true);
    }

    public void show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), getClass().getName());
    }

    public boolean isShowing() {
        return getDialog() != null;
    }

    protected LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(getActivity());
    }

    protected Object getSystemService(String name) {
        return getActivity().getSystemService(name);
    }

    protected SharedPreferences getSharedPreferences(String name, int mode) {
        return getActivity().getSharedPreferences(name, mode);
    }

}
