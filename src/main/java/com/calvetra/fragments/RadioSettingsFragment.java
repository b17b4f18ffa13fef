/*
 * Shows the radio settings screen from R.xml.radio_preferences and keeps the summaries of three
 * list settings (player, decoder and protocol) matched to their values. Each resume reads the
 * stored values from the default shared preferences and writes the summaries. When the user picks
 * a value, the change listener writes the summary from the new value before it is saved. A new
 * decoder or protocol also sends a reset to RadioService, but only if that service is already
 * running.
 */
package com.calvetra.fragments;

import android.content.Context;
import android.content.Intent;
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
import com.calvetra.radio.RadioService;
import com.calvetra.utils.Utils;

public class RadioSettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener {
    /**
     * These keys must match the keys in R.xml.radio_preferences, because findPreference looks them
     * up and onPreferenceChange switches on them.
     */
    private static final String RADIO_PLAYER_KEY = "playerRadio";
    private static final String RADIO_DECODER_KEY = "radio_player_decoder_preference";
    private static final String RADIO_PROTOCOL_KEY = "radio_player_protocol_preference";

    /**
     * Defaults used when nothing is stored yet for the decoder and protocol keys.
     */
    private static final String SOFTWARE = "software";
    private static final String RTSP = "rtsp";

    /**
     * These three fields are set in onCreate, and every update method after that uses them.
     */
    private Preference mRadioPlayerPreference;
    private Preference mRadioPlayerDecoderPreference;
    private Preference mRadioPlayerProtocolPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With an options menu turned on, onCreateOptionsMenu gets called, and it clears the menu
        // so that no host menu items show on this screen.
        setHasOptionsMenu(true);

        addPreferencesFromResource(R.xml.radio_preferences);

        // findPreference only works after addPreferencesFromResource has loaded the XML. A key
        // that is not in the XML gives null, and the listener call on the next line then throws.
        mRadioPlayerPreference = findPreference(RADIO_PLAYER_KEY);
        mRadioPlayerPreference.setOnPreferenceChangeListener(this);

        mRadioPlayerDecoderPreference = findPreference(RADIO_DECODER_KEY);
        mRadioPlayerDecoderPreference.setOnPreferenceChangeListener(this);

        mRadioPlayerProtocolPreference = findPreference(RADIO_PROTOCOL_KEY);
        mRadioPlayerProtocolPreference.setOnPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        String title = getString(R.string.settings) + ": " + getString(R.string.radio);
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity calvetraActivity = (AppCompatActivity) activity;
            ActionBar actionBar = calvetraActivity.getSupportActionBar();
            actionBar.setSubtitle(title);
        }
        // The summaries are read again on every resume, so they match the stored values even if
        // those changed while this screen was away.
        updateRadioPlayerPreference();
        updateRadioDecoderPreference();
        updateRadioProtocolPreference();
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    private void updateRadioPlayerPreference() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                getActivity());
        String defaultPlayer = "1";
        String player = sharedPreferences.getString(RADIO_PLAYER_KEY, defaultPlayer);
        updateRadioPlayerPreference(player);
    }

    private void updateRadioPlayerPreference(String player) {
        String[] playerSummary = getResources().getStringArray(R.array.player_summary);
        // Only "1" selects the first summary. Any other string, for example "2", selects
        // playerSummary[1].
        int index = player.equals("1") ? 0 : 1;
        mRadioPlayerPreference.setSummary(playerSummary[index]);
    }

    private void updateRadioDecoderPreference() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                getActivity());
        String decoder = sharedPreferences.getString(RADIO_DECODER_KEY, SOFTWARE);
        updateRadioDecoderPreference(decoder);
    }

    private void updateRadioDecoderPreference(String decoder) {
        String[] playerSummary = getResources().getStringArray(R.array.decoders);
        // The mapping runs the other way here: "software" selects entry 1 of the decoders array,
        // and any other value selects entry 0.
        int index = decoder.equals(SOFTWARE) ? 1 : 0;
        mRadioPlayerDecoderPreference.setSummary(playerSummary[index]);
    }

    private void updateRadioProtocolPreference() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                getActivity());
        String protocol = sharedPreferences.getString(RADIO_PROTOCOL_KEY, RTSP);
        updateRadioProtocolPreference(protocol);
    }

    /**
     * The summary is the entry of radio_protocols at the same index where the protocol appears in
     * radio_protocols_values. So the two arrays must stay in the same order. If no value matches,
     * the old summary stays as it is.
     */
    private void updateRadioProtocolPreference(String protocol) {
        String[] summary = getResources().getStringArray(R.array.radio_protocols);
        String[] values = getResources().getStringArray(R.array.radio_protocols_values);
        for (int i = 0; i < values.length; i++) {
            String v = values[i];
            if (v.equals(protocol)) {
                mRadioPlayerProtocolPreference.setSummary(summary[i]);
                break;
            }
        }
    }

    /**
     * This runs before the new value is saved, so the summaries use newValue and not the
     * preferences. Only String values are accepted (true); anything else returns false and is not
     * stored. A key not in the switch is still accepted.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean result = false;
        if (newValue instanceof String) {
            String value = (String) newValue;
            result = true;
            String key = preference.getKey();
            switch (key) {
                case RADIO_PLAYER_KEY:
                    updateRadioPlayerPreference(value);
                    break;
                case RADIO_DECODER_KEY:
                    updateRadioDecoderPreference(value);
                    // The service reset comes after the summary update; a player change does not
                    // trigger one.
                    resetRadioPlayer();
                    break;
                case RADIO_PROTOCOL_KEY:
                    updateRadioProtocolPreference(value);
                    resetRadioPlayer();
                    break;
            }
        }
        return result;
    }

    /**
     * Checking first that the service is running means startService only resets a live service and
     * never starts a stopped one. The application context keeps the call from being tied to this
     * fragment's activity.
     */
    private void resetRadioPlayer() {
        Context context = getActivity().getApplicationContext();
        boolean running = Utils.isRadioServiceRunning(context);
        if (running) {
            Intent intent = new Intent(context, RadioService.class);
            intent.setAction(RadioService.ACTION_RESET);
            context.startService(intent);
        }
    }
}
