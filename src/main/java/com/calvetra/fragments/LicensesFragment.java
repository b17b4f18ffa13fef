/*
 * Inflates a layout and puts the licence text from a string resource into its TextView. On each
 * resume it also sets the host's action bar subtitle to the settings title and this screen's name.
 */
package com.calvetra.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvetra.R;

/**
 * Settings sub-screen listing the open source libraries the app uses and their licences.
 */
public class LicensesFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.licenses_fragment, container, false);
        // The layout must contain a TextView with the id android.R.id.text1; otherwise the lookup
        // returns null and setText throws.
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        // getText rather than getString keeps any styling markup in the resource text.
        textView.setText(getText(R.string.licenses_text));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        // A null activity, such as after detach, or a host other than AppCompatActivity fails the
        // instanceof check, so the subtitle is skipped.
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                // Joins the two resource strings with ": " and sets the result again on every
                // resume, after other screens may have changed it.
                actionBar.setSubtitle(getString(R.string.settings) + ": " + getString(R.string.pref_licenses));
            }
        }
    }
}
