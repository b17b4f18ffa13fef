/*
 * Runs the main settings screen. onCreate loads R.xml.preferences, onActivityCreated attaches the
 * click and change listeners, and onResume sets the subtitle, the version summary and the
 * video-player summary. A click either opens the radio, TV online or licenses screen in place of
 * this one, shows the user agreement, opens the app's store page, or asks before clearing the
 * image caches. A change either updates the video-player summary or switches the locale of the
 * resources.
 */
package com.calvetra.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toast;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.calvetra.CalvetraActivity;
import com.calvetra.R;
import com.calvetra.dialogs.UserAgreementDialogFragment;
import com.calvetra.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;

public class SettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity calvetraActivity = (AppCompatActivity) activity;
            ActionBar actionBar = calvetraActivity.getSupportActionBar();
            if (actionBar != null) {
                String title = getString(R.string.settings);
                actionBar.setSubtitle(title);
            }
        }
        initPreferences();
    }

    /**
     * The version summary is set only when Utils.getVersion returns a non-empty string. The title
     * and the version are joined with no separator, so any spacing must come from
     * R.string.version.
     */
    private void initPreferences() {
        FragmentActivity activity = getActivity();
        String version = Utils.getVersion(activity);
        if (!TextUtils.isEmpty(version)) {
            String title = getString(R.string.version);
            String summary = title + version;
            Preference versionPreference = findPreference("preference_version");
            versionPreference.setSummary(summary);
        }
        // The default "1" here must agree with setVideoPlayerSummary, which treats "1" as the
        // first summary entry.
        SharedPreferences sharedPreferences = getDefaultSharedPreferences();
        String defaultValue = "1";
        String player = sharedPreferences.getString("playerVideo", defaultValue);
        setVideoPlayerSummary(player);
    }

    private SharedPreferences getDefaultSharedPreferences() {
        FragmentActivity activity = getActivity();
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The XML has to be loaded here, before onActivityCreated looks up its keys.
        addPreferencesFromResource(R.xml.preferences);

        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each key must be present in R.xml.preferences. A missing key gives null from
        // findPreference, and the listener call then throws.
        Preference preference = findPreference("radio");
        preference.setOnPreferenceClickListener(this);

        preference = findPreference("tv_online");
        preference.setOnPreferenceClickListener(this);

        preference = findPreference("clear_cache");
        preference.setOnPreferenceClickListener(this);

        preference = findPreference("preference_licenses");
        preference.setOnPreferenceClickListener(this);

        preference = findPreference("user_agreement");
        preference.setOnPreferenceClickListener(this);

        preference = findPreference("google_play");
        preference.setOnPreferenceClickListener(this);

        preference = findPreference("playerVideo");
        preference.setOnPreferenceChangeListener(this);

        preference = findPreference("language");
        preference.setOnPreferenceChangeListener(this);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        FragmentActivity activity = getActivity();
        String key = preference.getKey();
        // Every click returns true, handled or not. Keys that match no case do nothing.
        switch (key) {
            case "radio":
                Fragment radioSettingsFragment = new RadioSettingsFragment();
                switchContent(radioSettingsFragment);
                break;
            case "tv_online":
                Fragment tvOnlineSettingsFragment = new TvOnlineSettingsFragment();
                switchContent(tvOnlineSettingsFragment);
                break;
            case "preference_licenses":
                Fragment licensesFragment = new LicensesFragment();
                switchContent(licensesFragment);
                break;
            case "user_agreement":
                new UserAgreementDialogFragment().show(activity);
                break;
            // The market: scheme is tried first. If no app handles it, startActivity throws
            // ActivityNotFoundException and the same package is opened as a web URL. If that also
            // fails, a toast says no browser was found.
            case "google_play": {
                String packageName = activity.getPackageName();
                try {
                    String marketPrefix = "market://details?id=";
                    String url = marketPrefix + packageName;
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (ActivityNotFoundException e0) {
                    String webPrefix = "http://play.google.com/store/apps/details?id=";
                    String url = webPrefix + packageName;
                    Uri uri = Uri.parse(url);
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e1) {
                        String message = getString(R.string.browser_not_found);
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            case "clear_cache": {
                // The confirmation dialog uses the preference's own title as its message.
                String title = preference.getTitle().toString();
                new AlertDialog.Builder(activity).setIcon(R.drawable.ic_action_alert)
                        .setTitle(getString(R.string.clear))
                        .setMessage(title)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The ImageLoader memory and disk caches are cleared only when OK
                                // is pressed. Cancel has no listener and just closes the dialog.
                                ImageLoader imageLoader = ImageLoader.getInstance();
                                imageLoader.clearMemoryCache();
                                imageLoader.clearDiskCache();
                                imageLoader.clearMemoryCache();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                break;
            }
        }
        return true;
    }

    /**
     * This replaces content_frame through getFragmentManager, so the new screen takes the place of
     * this fragment. The back stack entry, named after the class, lets Back return here.
     * commitAllowingStateLoss still commits after the activity state is saved, but the change can
     * then be lost on restore.
     */
    private void switchContent(Fragment content) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.content_frame, content);
        String name = content.getClass().getName();
        ft.addToBackStack(name);
        ft.commitAllowingStateLoss();
    }

    /**
     * Always returns true, so every new value is stored.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        switch (key) {
            case "playerVideo":
                // This cast expects a String value, because no type check runs on this path.
                String value = (String) newValue;
                setVideoPlayerSummary(value);
                break;
            case "language":
                if (newValue instanceof String) {
                    CalvetraActivity calvetraActivity = (CalvetraActivity) getActivity();
                    Context context = calvetraActivity.getBaseContext();
                    // Only the language codes are compared. If the chosen code equals the current
                    // default language, nothing changes. Otherwise the default Locale is replaced
                    // and the base context's resources are updated with a fresh Configuration that
                    // carries only that locale.
                    String defaultLanguage = Locale.getDefault().getLanguage();
                    String language = (String) newValue;
                    if (!defaultLanguage.equals(language)) {
                        Locale locale = new Locale(language);
                        Locale.setDefault(locale);
                        Configuration config = new Configuration();
                        config.locale = locale;
                        Resources resources = context.getResources();
                        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                        resources.updateConfiguration(config, displayMetrics);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * "1" selects the first player_summary entry, and any other value selects the second.
     */
    private void setVideoPlayerSummary(String player) {
        String[] playerSummary = getResources().getStringArray(R.array.player_summary);
        Preference preference = findPreference("playerVideo");
        if (player.equals("1")) {
            preference.setSummary(playerSummary[0]);
        } else {
            preference.setSummary(playerSummary[1]);
        }
    }
}
