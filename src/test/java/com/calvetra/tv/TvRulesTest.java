/*
 * Robolectric tests of the app's TV screens and helpers: sectioning in the channel adapter, thread
 * and ad address discovery by ThreadsParser, reminder times set through the programme dialog, the
 * stream player's thread fallback, channel stepping and number entry, StreamUtils' protocol
 * rewrites, Vast parsing with wrapper merging, and the current-programme row of the channel list.
 * The tests inherit launch, idle, waitUntil and the activity field from AppHarness and call them
 * between UI steps. Preference writes always come before the code they steer. Several expected
 * addresses name hosts that StubServer declares, such as stream.example and ads.example.
 */
package com.calvetra.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calvetra.AppHarness;
import com.calvetra.R;
import com.calvetra.api.Channel;
import com.calvetra.content.ChannelsAdapter;
import com.calvetra.content.ChannelsWrapper;
import com.calvetra.content.JsonChannel;
import com.calvetra.content.JsonChannelsAdapter;
import com.calvetra.content.JsonGuide;
import com.calvetra.dialogs.ProgramDialogFragment;
import com.calvetra.parsers.ThreadsParser;
import com.calvetra.players.CalvetraStreamPlayer;
import com.calvetra.stubserver.StubServer;
import com.calvetra.utils.Headers;
import com.calvetra.utils.StreamUtils;
import com.calvetra.utils.Vast;
import com.calvetra.widget.VideoPlayerView;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

public class TvRulesTest extends AppHarness {

    /**
     * Views made by the adapters here get R.style.AppTheme through this wrapper instead of
     * depending on whatever theme the application context carries.
     */
    private static Context context() {
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    }

    /**
     * Every test channel is a free VIDEO channel, so only id and name vary, and the tests identify
     * the current or shown channel by its name.
     */
    private static Channel channel(int id, String name) {
        Channel channel = new Channel(Channel.Type.VIDEO);
        channel.setId(id);
        channel.setName(name);
        channel.setFree(true);
        return channel;
    }

    @Test
    public void channelsAdapterMapsHeadersToNonEmptySections() {
        // Fixed header texts make each section label a known string that the expected lines can
        // spell out.
        Headers headers = new Headers() {
            public String getFreeChannelsHeaderText() { return "Free"; }
            public String getFavoriteChannelsHeaderText() { return "Favorites"; }
            public String getPaidChannelsHeaderText() { return "Paid"; }
        };
        FrameLayout parent = new FrameLayout(context());
        // mix is a three-bit mask: bit 1 adds one favourite, bit 2 two free channels and bit 4
        // three paid ones, so values 0 to 7 cover every mix of empty and filled groups; mix 5, for
        // example, expects only "Favorites: f" and "Paid: x, y, z".
        for (int mix = 0; mix < 8; mix++) {
            ChannelsWrapper channels = new ChannelsWrapper();
            List<String> expected = new ArrayList<>();
            if ((mix & 1) != 0) {
                channels.getFavoriteChannels().add(channel(1, "f"));
                expected.add("Favorites: f");
            }
            if ((mix & 2) != 0) {
                channels.getFreeChannels().addAll(Arrays.asList(channel(2, "a"), channel(3, "b")));
                expected.add("Free: a, b");
            }
            if ((mix & 4) != 0) {
                channels.getPaidChannels().addAll(Arrays.asList(channel(4, "x"), channel(5, "y"), channel(6, "z")));
                expected.add("Paid: x, y, z");
            }
            // expected is filled in the order Favorites, Free, Paid, so the test requires that
            // order and no header for an empty group; mix 0 expects no sections and a count of
            // zero.
            ChannelsAdapter adapter = new ChannelsAdapter(channels, headers, null);
            List<String> sections = new ArrayList<>();
            // position indexes the adapter's flat item list and keeps counting across headers,
            // because getItem takes an overall index; with mix 7, a is item 1 and x is item 3.
            int position = 0;
            for (int h = 0; h < adapter.getNumHeaders(); h++) {
                StringBuilder line = new StringBuilder(((TextView) adapter.getHeaderView(h, null, parent)
                        .findViewById(android.R.id.text1)).getText());
                for (int i = 0; i < adapter.getCountForHeader(h); i++) {
                    line.append(i == 0 ? ": " : ", ").append(adapter.getItem(position++).getName());
                }
                sections.add(line.toString());
            }
            assertEquals("mix " + mix, expected, sections);
            // Items walked section by section must add up to getCount, so no item may sit outside
            // a header.
            assertEquals(position, adapter.getCount());
        }
    }

    /** Play services' part: the device has an advertising id. */
    @Implements(AdvertisingIdClient.Info.class)
    public static class DeviceAdvertisingId {
        /**
         * Robolectric runs this in place of Info.getId, so the advertising id the app reads in the
         * test below is always ad-7.
         */
        @Implementation
        public String getId() {
            return "ad-7";
        }
    }

    /**
     * Runs ThreadsParser for one channel and returns what its callback delivered: index 0 holds
     * the VAST address, which may be null, and index 1 holds the threads map.
     */
    private static Object[] threads(int channelId) throws Exception {
        Object[] result = new Object[2];
        new ThreadsParser(RuntimeEnvironment.getApplication(), (vastUrl, threads) -> {
            result[0] = vastUrl;
            result[1] = threads;
        }).execute(channelId);
        // result[1] is the signal because result[0] can legitimately stay null (channel 3); the
        // callback stores result[0] first, so it is already in place when the condition holds.
        waitUntil("threads of " + channelId, () -> result[1] != null);
        return result;
    }

    /**
     * instrumentedPackages lets Robolectric apply the DeviceAdvertisingId shadow to a library
     * class outside the Android framework.
     */
    @Test
    @Config(shadows = DeviceAdvertisingId.class, instrumentedPackages = "com.google.android.gms.ads.identifier")
    public void threadsTableAndVastAddressWithTheAdvertisingId() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(StreamUtils.PROTOCOL_TV, StreamUtils.PROTOCOL_RTSP).commit();
        // Channel 6 expects an ad address ending in idfa=ad-7 and three threads keyed 1, 3 and 5,
        // each address keeping its ?1=1 query.
        Object[] discovery = threads(6);
        assertEquals("http://ads.example/vast/wrapper/1.xml?site=6&idfa=ad-7", discovery[0]);
        assertEquals(new Hashtable<>(ImmutableMap.of(1, "rtsp://stream.example/live/6/q1?1=1",
                3, "rtsp://stream.example/live/6/q3?1=1", 5, "rtsp://stream.example/live/6/q5?1=1")), discovery[1]);
        // For channel 1, idfa=ad-7 becomes the only query parameter of the address.
        assertEquals("http://ads.example/vast/wrapper/1.xml?idfa=ad-7", threads(1)[0]);
        // Without a parameter name the address stays as given; without an address there is none.
        assertEquals("http://ads.example/vast/wrapper/2.xml", threads(5)[0]);
        // Channel 3 has no ad address but still yields two threads, so the two results do not
        // depend on each other.
        Object[] kids = threads(3);
        assertNull(kids[0]);
        assertEquals(2, ((Map<?, ?>) kids[1]).size());
        // A paid channel's threads are withheld from a guest.
        assertTrue(((Map<?, ?>) threads(4)[1]).isEmpty());
    }

    /**
     * Local epoch milliseconds for hours:minutes today plus dayOffset days. Seconds and
     * milliseconds are zeroed so the value can equal what a reminder stores; at(-1, 23, 50) is
     * 23:50 yesterday.
     */
    private static long at(int dayOffset, int hours, int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, dayOffset);
        c.set(Calendar.HOUR_OF_DAY, hours);
        c.set(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Sets a reminder for a programme starting at start, picking hours:minutes. */
    private long remind(int id, long start, int hours, int minutes) throws Exception {
        // The programme only needs an id, which is the preference key read back at the end, plus a
        // name and a start time.
        JsonGuide program = new JsonGuide();
        program.setId(id);
        program.setName("Programme " + id);
        program.setStartTime(start);
        ProgramDialogFragment dialog = ProgramDialogFragment.newInstance(program, channel(3, "Kids Club"));
        dialog.show(activity);
        // idle lets the shown dialog come up before its positive button is clicked, and that click
        // is expected to open the time picker.
        idle();
        ((MaterialDialog) dialog.getDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // The picker is taken as the latest dialog Robolectric recorded, so this cast holds only
        // if nothing else opened after the time picker.
        TimePickerDialog picker = (TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        picker.updateTime(hours, minutes);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        dialog.dismiss();
        // Reminders are read back from the "alarm" preferences under the programme id; 0 means
        // none was stored.
        return activity.getSharedPreferences("alarm", 0).getLong(String.valueOf(id), 0);
    }

    @Test
    public void reminderIsKeptWithinTwelveHoursOfTheStart() throws Exception {
        // remind needs the launched activity to show its dialogs. Each case expects the day that
        // puts the reminder within twelve hours of the start. A 00:30 start with 23:50 picked
        // gives yesterday, 20 minutes before. A 23:30 start with 00:10 picked gives tomorrow, 40
        // minutes after. The other two stay on the same day: 11:50 before a 12:00 start, and 20:00
        // after a 09:00 start, which is 11 hours later.
        launch();
        assertEquals(at(-1, 23, 50), remind(1, at(0, 0, 30), 23, 50));
        assertEquals(at(1, 0, 10), remind(2, at(0, 23, 30), 0, 10));
        assertEquals(at(0, 11, 50), remind(3, at(0, 12, 0), 11, 50));
        assertEquals(at(0, 20, 0), remind(4, at(0, 9, 0), 20, 0));
    }

    /**
     * Set by the player test and read by playing and key.
     */
    private CalvetraStreamPlayer player;

    private String playing() {
        // Gives the path the shadow VideoView was last handed, which the test takes as the stream
        // being played.
        VideoView view = (VideoView) ((VideoPlayerView) player.findViewById(R.id.video_player_compat)).getView();
        return shadowOf(view).getVideoPath();
    }

    private void key(int keyCode) {
        // onKeyUp is called directly with an ACTION_UP event, so only the player's own key
        // handling runs, without view dispatch.
        player.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void playerFallsBackStepsAroundAndPicksByNumber() throws Exception {
        // Written before the activity is built; playing casts the view inside VideoPlayerView to
        // VideoView.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(VideoPlayerView.DECODER, VideoPlayerView.HARDWARE).commit();
        ArrayList<Channel> list = new ArrayList<>(Arrays.asList(channel(1, "Sport One"), channel(2, "News 24"),
                channel(3, "Kids Club")));
        // Kids Club, index 2 of the list, starts on thread 3 with that thread's address in the
        // extras. The played path is expected to drop the ?1=1 query and end in /playlist.m3u8.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalvetraStreamPlayer.class)
                .putExtra("channel", list.get(2)).putExtra("current-thread", 3)
                .putExtra("threads", new HashMap<>(ImmutableMap.of(3, "http://stream.example/live/3/q3?1=1")))
                .putParcelableArrayListExtra("list", list);
        player = Robolectric.buildActivity(CalvetraStreamPlayer.class, intent).setup().get();
        assertEquals("http://stream.example/live/3/q3/playlist.m3u8", playing());

        // A missing thread falls back downwards first, then upwards; no thread at all is an error.
        player.threadsParsingEnded(null, new Hashtable<>(ImmutableMap.of(1, "http://a/1?1=1", 5, "http://a/5?1=1")));
        assertEquals("http://a/1/playlist.m3u8", playing());
        player.threadsParsingEnded(null, new Hashtable<>(ImmutableMap.of(4, "http://b/4?1=1", 5, "http://b/5?1=1")));
        assertEquals("http://b/4/playlist.m3u8", playing());
        player.threadsParsingEnded(null, new Hashtable<>());
        assertEquals(player.getString(R.string.an_error_occurred), ShadowToast.getTextOfLatestToast());
        assertEquals("http://b/4/playlist.m3u8", playing());

        // Stepping wraps at both ends, and the new channel's threads come from the server.
        player.nextChannel();
        // Kids Club was the last of three channels, so stepping forward lands on Sport One.
        // waitUntil is needed because that channel's threads are fetched rather than passed in.
        assertEquals("Sport One", player.getCurrentChannel().getName());
        waitUntil("Sport One plays", () -> "http://stream.example/live/1/q3/playlist.m3u8".equals(playing()));
        // Stepping back from Sport One, the first channel, wraps to Kids Club. It is expected on
        // q2 rather than the current q3, so the fallback covers fetched threads too.
        player.previousChannel();
        assertEquals("Kids Club", player.getCurrentChannel().getName());
        waitUntil("Kids Club plays", () -> "http://stream.example/live/3/q2/playlist.m3u8".equals(playing()));

        // Digits collect up to three places, a fourth starts again; numbers outside the list do nothing.
        TextView number = (TextView) player.findViewById(R.id.channel_selector);
        // Entered digits fill three places and dashes mark the places still open, so 1 then 0
        // shows "10-".
        key(KeyEvent.KEYCODE_1);
        key(KeyEvent.KEYCODE_0);
        assertEquals("10-", number.getText().toString());
        // Advancing the main looper by 1.5 s lets the delayed selection run. Number 10 is beyond
        // the three channels, so the selector hides and Kids Club stays current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.GONE, number.getVisibility());
        assertEquals("Kids Club", player.getCurrentChannel().getName());
        // 0, 0 and 1 fill all three places, so the fourth digit, 2, starts a new entry shown as
        // "2--". After the pause, that entry selects News 24, the second channel, whose id is also
        // 2.
        for (int key : new int[]{KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2}) {
            key(key);
        }
        assertEquals("2--", number.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("News 24", player.getCurrentChannel().getName());
    }

    @Test
    public void streamUtilsConvertsBetweenProtocols() {
        // The HLS form keeps the query after playlist.m3u8, and converting an HLS link to HLS must
        // return it unchanged.
        String hls = "http://h/live/1/playlist.m3u8?1=1";
        for (String link : new String[]{"rtmp://h/live/1?1=1", "rtsp://h/live/1?1=1", hls}) {
            assertEquals(hls, StreamUtils.convertToHls(link));
        }
        assertEquals("rtsp://h/live/1?1=1", StreamUtils.convertToRtsp(hls));
        assertEquals("rtsp://h/live/1?1=1", StreamUtils.convertToRtsp("rtmp://h/live/1?1=1"));
        assertEquals("rtmp://h/live/1?1=1", StreamUtils.convertToRtmp(hls));
        // A null link gives null here, but checkTvNetworkProtocol below turns null into an empty
        // string.
        assertNull(StreamUtils.convertToHls(null));

        // TV defaults to HLS and radio to RTSP, until the settings say otherwise.
        Context context = RuntimeEnvironment.getApplication();
        // A plain http link without playlist.m3u8 is still rewritten to the HLS form under the TV
        // default.
        assertEquals(hls, StreamUtils.checkTvNetworkProtocol(context, "http://h/live/1?1=1"));
        assertEquals("rtsp://h/live/1?1=1", StreamUtils.checkRadioNetworkProtocol(context, hls));
        assertEquals("", StreamUtils.checkTvNetworkProtocol(context, null));
        // commit writes synchronously, so the next checks already see the changed protocols.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(StreamUtils.PROTOCOL_TV, StreamUtils.PROTOCOL_RTMP)
                .putString(StreamUtils.PROTOCOL_RADIO, StreamUtils.PROTOCOL_HLS).commit();
        assertEquals("rtmp://h/live/1?1=1", StreamUtils.checkTvNetworkProtocol(context, hls));
        assertEquals(hls, StreamUtils.checkRadioNetworkProtocol(context, "rtsp://h/live/1?1=1"));
    }

    private static Vast vast(String path) throws Exception {
        // The URL is built on StubServer.ADS_HOST. The \\A delimiter makes Scanner.next return the
        // whole body as one string.
        try (InputStream in = new URL("http://" + StubServer.ADS_HOST + path).openStream()) {
            return new Vast(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
    }

    private static String track(String event, String from) {
        // Same address shape that StubServer.tracker writes, here for ad 1.
        return "http://ads.example/track?e=" + event + "&ad=1&from=" + from;
    }

    @Test
    public void vastSkipTimesTrackingAndWrapperMerge() throws Exception {
        Vast wrapper = vast("/vast/wrapper/1.xml");
        // A wrapper alone names no media file. setWrapper merges in the inline document, after
        // which the inline values are expected.
        assertNull(wrapper.getMediaFileUrl());
        wrapper.setWrapper(vast("/vast/inline/1.xml"));
        assertEquals("http://stream.example/ads/1.mp4 00:00:15 http://shop.example/juice Learn more",
                wrapper.getMediaFileUrl() + " " + wrapper.getDuration() + " " + wrapper.getClickThroughUrl()
                        + " " + wrapper.getExtension("linkTxt"));
        // With a skipoffset but no skipTime extension, the skip time is Long.MAX_VALUE and the
        // offset is 5 s in milliseconds; the second ad shows the reverse case.
        assertEquals(Long.MAX_VALUE, wrapper.getSkipTime());
        assertEquals(5000, wrapper.getSkipOffset());
        // Trackers of both documents are kept, the wrapper's first; the same order is expected for
        // the start trackers below.
        assertEquals(Arrays.asList(track("impression", "wrapper"), track("impression", "inline")),
                wrapper.getImpressionTrackerUrls());
        assertEquals(Arrays.asList(track("start", "wrapper"), track("start", "inline")), wrapper.getTrackingList(2));
        assertEquals(Arrays.asList(track("skip", "inline")), wrapper.getTrackingList(13));
        assertTrue(wrapper.getTrackingList(1).isEmpty());

        Vast second = vast("/vast/inline/2.xml");
        assertEquals(10000, second.getSkipTime());
        assertEquals(Long.MAX_VALUE, second.getSkipOffset());
        Vast percent = new Vast("<VAST><Ad><InLine><Creatives><Creative><Linear skipoffset=\"25%\">"
                + "<Duration>00:01:20</Duration></Linear></Creative></Creatives></InLine></Ad></VAST>");
        // A percentage offset is taken of the Duration: 25% of 00:01:20, which is 80 s, gives
        // 20000 ms.
        assertEquals(20000, percent.getSkipOffset());
    }

    /** A bound row of the player's channel list as "channel | programme | time". */
    @SuppressWarnings("unchecked")
    private static String row(RecyclerView.Adapter adapter, int position) {
        // Uses view type 0 and a throwaway FrameLayout parent; binding fills the three text views
        // read below.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(context()), 0);
        adapter.bindViewHolder(holder, position);
        View v = holder.itemView;
        return ((TextView) v.findViewById(R.id.channel_name)).getText() + " | "
                + ((TextView) v.findViewById(R.id.program_name)).getText() + " | "
                + ((TextView) v.findViewById(R.id.program_time)).getText();
    }

    /** A channel of channels/channels.json whose programmes start these many minutes from now. */
    private static JsonChannel guide(int id, long now, int... minutes) {
        // Programme i gets id i, name Pi, and a start minutes[i] minutes after now; 60000L keeps
        // the product a long.
        StringBuilder json = new StringBuilder("{\"id\":" + id + ",\"guides\":[");
        for (int i = 0; i < minutes.length; i++) {
            json.append(i == 0 ? "" : ",").append("{\"id\":").append(i).append(",\"program\":\"P").append(i)
                    .append("\",\"startTime\":").append(now + minutes[i] * 60000L).append('}');
        }
        return new Gson().fromJson(json + "]}", JsonChannel.class);
    }

    @Test
    public void channelListShowsTheCurrentProgramme() {
        long now = System.currentTimeMillis();
        SparseArray<JsonChannel> guides = new SparseArray<>();
        // For channel 1, P1 began 15 minutes ago and P2 begins in 45 minutes, so P1 is current and
        // its time range ends at P2's start.
        guides.put(1, guide(1, now, -90, -15, 45, 90));
        guides.put(2, guide(2, now, -60, -30));
        guides.put(3, guide(3, now));
        RecyclerView.Adapter adapter = new JsonChannelsAdapter(Arrays.asList(channel(1, "One"), channel(2, "Two"),
                channel(3, "Three"), channel(4, "Four")), guides, null);

        // HH:mm in the default time zone, the form the rows are expected to show.
        SimpleDateFormat hours = new SimpleDateFormat("HH:mm", Locale.US);
        assertEquals("1. One | P1 | " + hours.format(now - 15 * 60000) + " - " + hours.format(now + 45 * 60000),
                row(adapter, 0));
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(context()), 0);
        adapter.bindViewHolder(holder, 0);
        // 15 of the 60 minutes from P1 to P2 have passed. So 250 to 252 reads as a quarter on a
        // scale of 1000, with slack for time that passes before binding.
        int progress = ((ProgressBar) holder.itemView.findViewById(R.id.progress)).getProgress();
        assertTrue("progress " + progress, progress >= 250 && progress <= 252);
        // During the last listed programme, with an empty guide or with none, the row says so.
        String empty = RuntimeEnvironment.getApplication().getString(R.string.empty);
        // Row numbers are position plus one, and the time field stays empty in these rows.
        assertEquals("2. Two | " + empty + " | ", row(adapter, 1));
        assertEquals("3. Three | " + empty + " | ", row(adapter, 2));
        assertEquals("4. Four | " + empty + " | ", row(adapter, 3));
    }
}
