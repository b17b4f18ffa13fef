/*
 * Rewrites stream links between HLS, RTSP and RTMP forms by swapping the scheme prefix and the
 * playlist marker, then chooses the form from a default shared preference. The three convert
 * methods do plain substring replacement on every occurrence and return empty or null input
 * unchanged. checkTvNetworkProtocol and checkRadioNetworkProtocol read the TV or radio preference
 * key and dispatch to the matching converter. TV defaults to HLS and radio to RTSP, both when the
 * key is missing and when the stored value is unrecognised.
 */
package com.calvetra.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class StreamUtils {

    /**
     * Preference keys whose stored values are compared against the PROTOCOL_HLS, PROTOCOL_RTSP and
     * PROTOCOL_RTMP strings below.
     */
    public final static String PROTOCOL_TV = "tv_player_protocol_preference";
    public final static String PROTOCOL_RADIO = "radio_player_protocol_preference";

    public final static String PROTOCOL_HLS = "hls";
    public final static String PROTOCOL_RTSP = "rtsp";
    public final static String PROTOCOL_RTMP = "rtmp";

    public static final String RTMP = "rtmp://";
    public static final String RTSP = "rtsp://";
    public static final String HTTP = "http://";
    public static final String PLAYLIST_M3U8 = "/playlist.m3u8?";

    public static String convertToHls(String streamLink) {
        String hlsLink = streamLink;

        if (!TextUtils.isEmpty(streamLink)) {
            hlsLink = hlsLink.replace(RTMP, HTTP);
            hlsLink = hlsLink.replace(RTSP, HTTP);

            if (!hlsLink.contains(PLAYLIST_M3U8)) {
                hlsLink = hlsLink.replace("?", PLAYLIST_M3U8);
            }
        }

        return hlsLink;
    }

    public static String convertToRtsp(String streamLink) {
        String rtspLink = streamLink;

        if (!TextUtils.isEmpty(streamLink)) {
            rtspLink = rtspLink.replace(RTMP, RTSP);
            rtspLink = rtspLink.replace(HTTP, RTSP);

            // This reverses convertToHls: a path ending in live/playlist.m3u8?key=1 goes back to
            // live?key=1.
            if (rtspLink.contains(PLAYLIST_M3U8)) {
                rtspLink = rtspLink.replace(PLAYLIST_M3U8, "?");
            }
        }

        return rtspLink;
    }

    public static String convertToRtmp(String streamLink) {
        String rtmpLink = streamLink;

        if (!TextUtils.isEmpty(streamLink)) {
            rtmpLink = rtmpLink.replace(RTSP, RTMP);
            rtmpLink = rtmpLink.replace(HTTP, RTMP);

            if (rtmpLink.contains(PLAYLIST_M3U8)) {
                rtmpLink = rtmpLink.replace(PLAYLIST_M3U8, "?");
            }
        }

        return rtmpLink;
    }

    public static String checkTvNetworkProtocol(Context context, String streamLink) {
        String networkProtocol;

        // Empty input or a null context gives an empty string here, whereas the radio variant
        // returns the link itself.
        if (TextUtils.isEmpty(streamLink) || context == null) return "";

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String protocol = pref.getString(PROTOCOL_TV, PROTOCOL_HLS);

        switch (protocol) {
            case PROTOCOL_RTSP:
                networkProtocol = convertToRtsp(streamLink);

                break;

            case PROTOCOL_RTMP:
                networkProtocol = convertToRtmp(streamLink);

                break;

            // Both the explicit HLS value and any unrecognised stored value reach convertToHls.
            case PROTOCOL_HLS:
            default:
                networkProtocol = convertToHls(streamLink);

                break;
        }

        return networkProtocol;
    }

    public static String checkRadioNetworkProtocol(Context context, String streamLink) {
        String networkProtocol = streamLink;

        // Unlike the TV variant, empty input or a null context returns the link unchanged, so null
        // stays null.
        if (TextUtils.isEmpty(streamLink) || context == null) return networkProtocol;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String protocol = pref.getString(PROTOCOL_RADIO, PROTOCOL_RTSP);

        switch (protocol) {
            case PROTOCOL_HLS:
                networkProtocol = convertToHls(streamLink);

                break;

            case PROTOCOL_RTMP:
                networkProtocol = convertToRtmp(streamLink);

                break;

            // Both the explicit RTSP value and any unrecognised stored value reach convertToRtsp.
            case PROTOCOL_RTSP:
            default:
                networkProtocol = convertToRtsp(streamLink);

                break;
        }

        return networkProtocol;
    }
}
