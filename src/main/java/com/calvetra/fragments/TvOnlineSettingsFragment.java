/*
 * Shows the TV online settings screen from R.xml.tv_online_preferences and keeps the summaries of
 * three list settings (player, decoder and protocol) matched to their values. Each resume reads
 * the stored values from the default shared preferences. When the user picks a value, the change
 * listener writes the summary from the new value before it is saved. Here, unlike the radio
 * screen, no service is told about a change.
 */
package com.calvetra.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.calvetra.R;

public class TvOnlineSettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener {
    /**
     * These keys must match R.xml.tv_online_preferences. The player key "player" is separate from
     * the radio and video player keys.
     */
    private static final String PLAYER_KEY = "player";
    private static final String PLAYER_DECODER_KEY = "tv_player_decoder_preference";
    private static final String PLAYER_PROTOCOL_KEY = "tv_player_protocol_preference";

    /**
     * Defaults used when nothing is stored for the decoder and protocol keys; the protocol
     * defaults to "hls".
     */
    private static final String SOFTWARE = "software";
    private static final String HLS = "hls";

    /**
     * These fields are set in onCreate and used by all the update methods.
     */
    private Preference mPlayerPreference;
    private Preference mPlayerDecoderPreference;
    private Preference mPlayerProtocolPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        addPreferencesFromResource(R.xml.tv_online_preferences);

        // findPreference needs the XML loaded first. A key that is not there gives null, and the
        // next line then throws.
        mPlayerPreference = findPreference(PLAYER_KEY);
        mPlayerPreference.setOnPreferenceChangeListener(this);

        mPlayerDecoderPreference = findPreference(PLAYER_DECODER_KEY);
        mPlayerDecoderPreference.setOnPreferenceChangeListener(this);

        mPlayerProtocolPreference = findPreference(PLAYER_PROTOCOL_KEY);
        mPlayerProtocolPreference.setOnPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        String title = getString(R.string.settings) + ": " + getString(R.string.tv_online);
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity calvetraActivity = (AppCompatActivity) activity;
            ActionBar actionBar = calvetraActivity.getSupportActionBar();
            actionBar.setSubtitle(title);
        }
        // The summaries are refreshed on every resume, so they show the stored values even if
        // those changed elsewhere.
        updatePlayerPreference();
        updateDecoderPreference();
        updateProtocolPreference();
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    private SharedPreferences getDefaultSharedPreferences() {
        FragmentActivity activity = getActivity();
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private void updatePlayerPreference() {
        SharedPreferences sharedPreferences = getDefaultSharedPreferences();
        String defaultPlayer = "1";
        String player = sharedPreferences.getString(PLAYER_KEY, defaultPlayer);
        updatePlayerPreference(player);
    }

    private void updatePlayerPreference(String player) {
        String[] playerSummary = getResources().getStringArray(R.array.player_summary);
        // Only "1" maps to index 0. Any other stored string, such as "2", maps to index 1.
        int index = player.equals("1") ? 0 : 1;
        mPlayerPreference.setSummary(playerSummary[index]);
    }

    private void updateDecoderPreference() {
        SharedPreferences sharedPreferences = getDefaultSharedPreferences();
        String decoder = sharedPreferences.getString(PLAYER_DECODER_KEY, SOFTWARE);
        updateDecoderPreference(decoder);
    }

    private void updateDecoderPreference(String decoder) {
        String[] playerSummary = getResources().getStringArray(R.array.decoders);
        // "software" selects decoders entry 1, and any other value selects entry 0.
        int index = decoder.equals(SOFTWARE) ? 1 : 0;
        mPlayerDecoderPreference.setSummary(playerSummary[index]);
    }

    private void updateProtocolPreference() {
        SharedPreferences sharedPreferences = getDefaultSharedPreferences();
        String protocol = sharedPreferences.getString(PLAYER_PROTOCOL_KEY, HLS);
        updateProtocolPreference(protocol);
    }

    /**
     * The summary is the tv_protocols entry at the index where the protocol appears in
     * protocols_values, so both arrays must keep the same order. With no match, the summary stays
     * unchanged.
     */
    private void updateProtocolPreference(String protocol) {
        String[] summary = getResources().getStringArray(R.array.tv_protocols);
        String[] values = getResources().getStringArray(R.array.protocols_values);
        for (int i = 0; i < values.length; i++) {
            String v = values[i];
            if (v.equals(protocol)) {
                mPlayerProtocolPreference.setSummary(summary[i]);
                break;
            }
        }
    }

    /**
     * The new value is not saved yet, so the summary uses newValue. Non-String values return false
     * and are not stored. A String for a key not in the switch is still accepted.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean result = false;
        if (newValue instanceof String) {
            String value = (String) newValue;
            result = true;
            String key = preference.getKey();
            switch (key) {
                case PLAYER_KEY:
                    updatePlayerPreference(value);
                    break;
                case PLAYER_DECODER_KEY:
                    updateDecoderPreference(value);
                    break;
                case PLAYER_PROTOCOL_KEY:
                    updateProtocolPreference(value);
                    break;
            }
        }
        return result;
    }
}
