/*
 * Drives the radio screen and RadioService end to end: it opens the station list from the menu,
 * marks favorites, taps stations and checks toasts, the player bar, the service notification and
 * the radio settings. radioService() creates the service by hand. It registers fake media info for
 * the stream URLs, records every MediaPlayer the shadows create, and routes the app's binds to the
 * service's binder. The app's startService commands stay queued until the test hands them over
 * with deliver() or command(), so each assertion sees the state before or after a chosen command.
 * One test drives the service alone and traces its reported states command by command.
 */
package com.calvetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.calvetra.content.ChannelsAdapter;
import com.calvetra.fragments.RadioFragment;
import com.calvetra.api.Channel;
import com.calvetra.radio.RadioPlayer;
import com.calvetra.radio.RadioPlayerAndroid;
import com.calvetra.radio.RadioPlayerIjk;
import com.calvetra.radio.RadioService;
import com.calvetra.radio.RemoteControlReceiver;
import com.calvetra.utils.StreamUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The radio list, its playback through RadioService and the radio settings. */
public class RadioTest extends ScreenHarness {

    /**
     * The adapter is read by reflection from the fragment's mAdapter field, and the row is bound
     * with the grid as parent but never attached. Positions count across all sections in order:
     * with Stations Radio One, Jazz Wave, Rock Hits and Paid Classic Plus, position 3 is Classic
     * Plus.
     */
    private View channelView(int position) throws Exception {
        ChannelsAdapter adapter = (ChannelsAdapter) field(content(), "mAdapter");
        return adapter.getView(position, null, (ViewGroup) activity.findViewById(R.id.channels_grid));
    }

    /** Taps the channel at this grid position through the view the adapter binds. */
    private void tapChannel(int position) throws Exception {
        channelView(position).performClick();
        // Runs the work the click posted to the main looper, so toasts and queued service commands
        // exist before the caller asserts.
        idle();
    }

    private void openRadio() throws Exception {
        launch();
        // Index 1 of the first menu list, the Radio entry in the order LaunchTest checks.
        openMenuEntry(R.id.list, 1);
        assertTrue(content() instanceof RadioFragment);
        // Two sections, Stations and Paid, mean the stub server's station list has loaded.
        waitUntil("stations", () -> channelSections().size() == 2);
    }

    @Test
    public void radioListKeepsFavoritesAndRefusesPaidStations() throws Exception {
        openRadio();
        assertEquals(Arrays.asList("Stations: Radio One, Jazz Wave, Rock Hits", "Paid: Classic Plus"), channelSections());

        // Long-clicking position 1 (Jazz Wave) moves it into a Favorites section placed first and
        // drops it from Stations. The stored favorite string must read exactly "102".
        channelView(1).performLongClick();
        assertEquals(Arrays.asList("Favorites: Jazz Wave", "Stations: Radio One, Rock Hits", "Paid: Classic Plus"),
                channelSections());
        assertEquals("102", activity.getSharedPreferences("favorite_channels_radio", Context.MODE_PRIVATE)
                .getString("favorite_channels", null));

        // Position 3 is still Classic Plus, because the favorite only moved Jazz Wave ahead; a
        // paid station tapped while signed out gives error_radio_1.
        tapChannel(3);
        assertEquals(activity.getString(R.string.error_radio_1), ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, tapping the free station at position 0 (now Jazz Wave) gives the
        // no_connection toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        tapChannel(0);
        assertEquals(activity.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());

        // signed in (by the stored auto login), a paid station still needs a subscription
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Auto login plus stored credentials let checkLogin(true) sign in against the stub server
        // without a form.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("login_auto", true).commit();
        activity.getSharedPreferences("storage", Context.MODE_PRIVATE).edit().putString("username", "viewer")
                .putString("password_hash", "49f5526348ff85d6f50eff60471e2b57").commit();
        activity.checkLogin(true);
        waitUntil("login", () -> activity.isLogged());
        waitUntil("stations", () -> channelSections().size() == 3);
        // Signed in, the paid station still fails, now with error_radio_2.
        tapChannel(3);
        assertEquals(activity.getString(R.string.error_radio_2), ShadowToast.getTextOfLatestToast());
    }

    private static final String STREAM = "rtsp://stream.example/radio/";

    /**
     * Every MediaPlayer created during the test, in creation order. The last entry is the current
     * player, and the size shows whether a command made a new one.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<>();

    /** The host's part: the service the app starts and binds, created as the system would. */
    private ServiceController<RadioService> radioService() {
        for (int id = 101; id <= 104; id++) {
            // MediaInfo(600000, 500) gives each stream a 600 s duration and a 500 ms preparation
            // delay, so prepare completes only after the main looper clock advances past 500 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM + id + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(600000, 500));
        }
        // The RTMP form of station 101, needed once the settings test switches the protocol.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("rtmp://stream.example/radio/101.mp3"),
                new ShadowMediaPlayer.MediaInfo(600000, 500));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
        // create() runs onCreate only; no command is started until the test delivers one.
        ServiceController<RadioService> service = Robolectric.buildService(RadioService.class).create();
        // bindService calls from the app then connect to this instance's binder, so the activity
        // and the test observe the same service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), RadioService.class), service.get().onBind(null));
        return service;
    }

    /** The next command the app sent the service (binds are skipped), or null. */
    private static Intent nextCommand() {
        Intent intent;
        do {
            // Intents without an action are passed over as bind requests. The loop stops at the
            // first intent with an action, or returns null when the queue is empty.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && intent.getAction() == null);
        return intent;
    }

    /** Hands the service the next command the app sent it, as the system does. */
    private static Intent deliver(ServiceController<RadioService> service) {
        return command(service, nextCommand());
    }

    private static Intent command(ServiceController<RadioService> service, Intent intent) {
        // Every delivered command uses flags 0 and start id 1; idle() then runs whatever the
        // command posted.
        service.withIntent(intent).startCommand(0, 1);
        idle();
        return intent;
    }

    private static void waitPrepared() {
        // One second covers the 500 ms preparation delay registered in radioService(), so the
        // current player reports prepared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String station(Intent play) {
        assertEquals(RadioService.ACTION_PLAY, play.getAction());
        // Fails unless the intent is a play command, then reads the station from its "radio"
        // extra.
        return ((Channel) play.getParcelableExtra("radio")).getName();
    }

    private String barText() {
        return ((TextView) activity.findViewById(R.id.radio_text)).getText().toString();
    }

    private int barIcon() {
        return icon(activity.findViewById(R.id.toggle));
    }

    private static int icon(View button) {
        // getCreatedFromResId gives the resource the drawable was loaded from, so icons can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    /** The service's notification, as the status bar would show it. */
    private static View notificationView() {
        Context context = RuntimeEnvironment.getApplication();
        List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification must be shown; its RemoteViews are inflated into a throwaway
        // FrameLayout so ids can be looked up as on screen.
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        return n.contentView.apply(context, new FrameLayout(context));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void freeStationPlaysThroughTheServiceWithNotificationAndBar() throws Exception {
        openRadio();
        ServiceController<RadioService> service = radioService();

        // the system runs the command before it connects the new binding
        channelView(0).performClick();
        // The bar already reads as playing before the service has received the command.
        assertEquals("Radio One – tap to stop", barText());
        assertEquals(RadioService.ACTION_PLAY, deliver(service).getAction());
        assertEquals("Radio One – tap to stop", barText());
        View notification = notificationView();
        assertEquals("Radio", text(notification, R.id.content_title));
        assertEquals(R.drawable.btn_playback_pause, icon(notification.findViewById(R.id.toggle)));
        // While preparing, the notification adds a Buffering suffix and shows the progress view;
        // after waitPrepared the text is the bare station name.
        assertEquals("Radio One - Buffering\u2026", text(notification, R.id.content_text));
        assertEquals(View.VISIBLE, notification.findViewById(android.R.id.progress).getVisibility());
        waitPrepared();
        assertEquals("Radio One", text(notificationView(), R.id.content_text));
        assertEquals(R.drawable.ic_action_pause, barIcon());

        // With no favorites, next steps from Radio One to Jazz Wave in list order.
        activity.findViewById(R.id.next).performClick();
        assertEquals("Jazz Wave", station(deliver(service)));
        assertEquals("Jazz Wave – tap to stop", barText());

        // a media button, which the system hands to the registered receiver
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(activity, RemoteControlReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        idle();
        // The receiver turns the media key into ACTION_PAUSE, and both the bar and the
        // notification switch to their play icons.
        assertEquals(RadioService.ACTION_PAUSE, deliver(service).getAction());
        assertEquals("Jazz Wave – tap to play", barText());
        assertEquals(R.drawable.ic_action_play, barIcon());
        notification = notificationView();
        assertEquals("Jazz Wave", text(notification, R.id.content_text));
        assertEquals(R.drawable.btn_playback_play, icon(notification.findViewById(R.id.toggle)));

        activity.findViewById(R.id.radio_player_inner).performClick();
        assertEquals(RadioService.ACTION_PLAY, deliver(service).getAction());
        assertEquals("Jazz Wave – tap to stop", barText());
        // A server-died error on the current player returns the bar to "tap to play" with no
        // further command.
        shadowOf(mPlayers.get(mPlayers.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        idle();
        assertEquals("Jazz Wave – tap to play", barText());

        // leaving the app while it plays and coming back: the bar follows the running service
        activity.findViewById(R.id.radio_player_inner).performClick();
        deliver(service);
        waitPrepared();
        // listRadioRunning() makes the activity manager report the service as running, which the
        // restart cycle below relies on to restore the bar.
        listRadioRunning();
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals("Jazz Wave – tap to stop", barText());

        // The notification's veto button sends ACTION_VETO; the service goes idle, stops itself
        // and leaves the foreground.
        notificationView().findViewById(R.id.veto).performClick();
        assertEquals(RadioService.ACTION_VETO, deliver(service).getAction());
        assertEquals("Jazz Wave – tap to play", barText());
        assertEquals(RadioService.STATE_IDLE, service.get().getCurrentState());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        // the external player: a chooser for the stream, or the not-found toast
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("playerRadio", "2").commit();
        // With playerRadio set to "2" the tap opens the stream in another app; with nothing
        // resolving the view intent, the not_found toast appears.
        tapChannel(0);
        assertEquals(activity.getString(R.string.not_found), ShadowToast.getTextOfLatestToast());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(STREAM + "101.mp3"));
        // Once a ResolveInfo matches the RTSP view intent for Radio One, the tap starts a chooser
        // that wraps it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());
        tapChannel(0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(view.getData(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
    }

    /** The system lists the started service among the running ones. */
    private void listRadioRunning() {
        // Only the component name is set; it names the radio service.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, RadioService.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
    }

    @Test
    public void radioSettingsShowSummariesAndResetARunningService() throws Exception {
        openRadio();
        ServiceController<RadioService> service = radioService();
        tapChannel(0);
        deliver(service);
        waitPrepared();
        listRadioRunning();

        openSettings("radio");
        assertEquals("Settings: Radio", toolbar().getSubtitle().toString());
        // The defaults are the internal player, the software decoder and RTSP.
        assertEquals("Internal player", summary("playerRadio"));
        assertEquals("Software decoder", summary(RadioPlayer.DECODER));
        assertEquals("RTSP", summary(StreamUtils.PROTOCOL_RADIO));

        // Choosing the hardware decoder while playing sends ACTION_RESET, and the service prepares
        // again with a RadioPlayerAndroid.
        choose(RadioPlayer.DECODER, 0);
        assertEquals("Hardware decoder", summary(RadioPlayer.DECODER));
        assertEquals(RadioService.ACTION_RESET, deliver(service).getAction());
        assertEquals(RadioService.STATE_PREPARING, service.get().getCurrentState());
        assertTrue(field(service.get(), "mRadioPlayer") instanceof RadioPlayerAndroid);

        // Switching to RTMP resets too; the new player's data source is the RTMP URL registered in
        // radioService().
        choose(StreamUtils.PROTOCOL_RADIO, 2);
        assertEquals("RTMP", summary(StreamUtils.PROTOCOL_RADIO));
        deliver(service);
        assertEquals(DataSource.toDataSource("rtmp://stream.example/radio/101.mp3"),
                shadowOf(mPlayers.get(mPlayers.size() - 1)).getDataSource());

        // The pause goes straight to the service with start id 3, bypassing the app.
        service.withIntent(new Intent(RadioService.ACTION_PAUSE)).startCommand(0, 3);
        int players = mPlayers.size();
        // Changing to HLS while paused leaves the service paused and creates no player, so the
        // count stays the same.
        choose(StreamUtils.PROTOCOL_RADIO, 1);
        assertEquals("HLS (HTTP Live Streaming)", summary(StreamUtils.PROTOCOL_RADIO));
        deliver(service);
        assertEquals(RadioService.STATE_PAUSED, service.get().getCurrentState());
        assertEquals(players, mPlayers.size());

        // Switching to the external player sends the service no command at all.
        choose("playerRadio", 1);
        assertEquals("External player", summary("playerRadio"));
        assertEquals(null, nextCommand());
    }

    @Test
    public void serviceStatesFollowPlayTogglePauseResetErrorAndFocus() throws Exception {
        ServiceController<RadioService> service = radioService();
        RadioService radio = service.get();
        List<Integer> reported = new ArrayList<>();
        ((RadioService.LocalBinder) radio.onBind(null)).setStateChangeListener(reported::add);
        assertEquals(RadioService.STATE_IDLE, radio.getCurrentState());
        // Music commands before any station played leave the service idle.
        radio.sendBroadcast(new Intent("com.android.music.musicservicecommand.pause"));
        radio.sendBroadcast(new Intent("com.android.music.musicservicecommand.togglepause"));
        idle();
        assertEquals(RadioService.STATE_IDLE, radio.getCurrentState());

        Channel station = new Channel(Channel.Type.AUDIO);
        station.setName("Radio One");
        station.setLink("http://stream.example/radio/101.mp3?1=1");
        command(service, new Intent(RadioService.ACTION_PLAY).putExtra(RadioService.RADIO_KEY, station));
        assertEquals(RadioService.STATE_PREPARING, radio.getCurrentState());
        // Only one player exists so far, and it plays the RTSP form of the http link.
        assertEquals(DataSource.toDataSource(STREAM + "101.mp3"), shadowOf(mPlayers.get(0)).getDataSource());
        waitPrepared();
        assertEquals(RadioService.STATE_PLAYING, radio.getCurrentState());
        assertTrue(mPlayers.get(0).isPlaying());

        command(service, new Intent(RadioService.ACTION_TOGGLE));
        assertEquals(RadioService.STATE_PAUSED, radio.getCurrentState());
        command(service, new Intent(RadioService.ACTION_RESET));
        // A reset while paused neither changes the state nor makes a new player.
        assertEquals(RadioService.STATE_PAUSED, radio.getCurrentState());
        assertEquals(1, mPlayers.size());
        command(service, new Intent(RadioService.ACTION_TOGGLE));
        assertEquals(RadioService.STATE_PREPARING, radio.getCurrentState());
        // A pause during preparation goes straight to paused.
        command(service, new Intent(RadioService.ACTION_PAUSE));
        assertEquals(RadioService.STATE_PAUSED, radio.getCurrentState());
        command(service, new Intent(RadioService.ACTION_TOGGLE));
        waitPrepared();
        // A reset while playing restarts preparation.
        command(service, new Intent(RadioService.ACTION_RESET));
        assertEquals(RadioService.STATE_PREPARING, radio.getCurrentState());
        waitPrepared();
        assertEquals(RadioService.STATE_PLAYING, radio.getCurrentState());

        shadowOf(mPlayers.get(mPlayers.size() - 1)).invokeCompletionListener();
        // Completion of a live stream counts as an error.
        assertEquals(RadioService.STATE_ERROR, radio.getCurrentState());
        command(service, new Intent(RadioService.ACTION_RESET));
        // A reset in the error state changes nothing; a toggle is what restarts preparation.
        assertEquals(RadioService.STATE_ERROR, radio.getCurrentState());
        command(service, new Intent(RadioService.ACTION_TOGGLE));
        assertEquals(RadioService.STATE_PREPARING, radio.getCurrentState());
        shadowOf(mPlayers.get(mPlayers.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(RadioService.STATE_ERROR, radio.getCurrentState());
        // Traced: play 1, prepared 2, toggle 3, toggle 1, pause 3, toggle 1, prepared 2, reset 1,
        // prepared 2, completion -1, toggle 1, error -1. The resets in the paused and error states
        // report nothing.
        assertEquals(Arrays.asList(1, 2, 3, 1, 3, 1, 2, 1, 2, -1, 1, -1), reported);

        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) radio.getSystemService(
                Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        command(service, new Intent(RadioService.ACTION_TOGGLE));
        waitPrepared();
        // A transient focus loss pauses playback; regaining focus prepares and plays again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(RadioService.STATE_PAUSED, radio.getCurrentState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitPrepared();
        assertEquals(RadioService.STATE_PLAYING, radio.getCurrentState());
        // Focus back after a duck request leaves the stream playing; a stream the user paused stays paused.
        reported.clear();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        command(service, new Intent(RadioService.ACTION_TOGGLE));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Only the toggle's PAUSED (3) was reported: ducking and its regain change nothing, and
        // regaining focus does not resume a user pause.
        assertEquals(Arrays.asList(3), reported);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A permanent loss idles the service and stops it.
        assertEquals(RadioService.STATE_IDLE, radio.getCurrentState());
        assertTrue(shadowOf(radio).isStoppedBySelf());
    }

    @Test
    public void playerBarStepsOverFavoritesThenStationsAndTogglesByState() throws Exception {
        openRadio();
        ServiceController<RadioService> service = radioService();
        // Position 2 is Rock Hits, now the only favorite.
        channelView(2).performLongClick();
        activity.findViewById(R.id.next).performClick();
        // With no current station, next sends nothing.
        assertEquals(null, nextCommand());

        // none current: the first favorite; idle starts
        activity.findViewById(R.id.toggle).performClick();
        assertEquals("Rock Hits", station(deliver(service)));
        // The order is the favorite first, then the stations: Rock Hits, Radio One, Jazz Wave,
        // then back to Rock Hits without reaching the paid Classic Plus; prev from Rock Hits
        // returns to Jazz Wave.
        String[] steps = {"next", "Radio One", "next", "Jazz Wave", "next", "Rock Hits", "prev", "Jazz Wave"};
        for (int i = 0; i < steps.length; i += 2) {
            activity.findViewById("next".equals(steps[i]) ? R.id.next : R.id.prev).performClick();
            assertEquals(steps[i + 1], station(deliver(service)));
        }

        // preparing and playing stop; paused and error start
        activity.findViewById(R.id.toggle).performClick();
        // The stop command is read but not delivered, so the service stays in its state for the
        // next step.
        assertEquals(RadioService.ACTION_STOP, nextCommand().getAction());
        waitPrepared();
        activity.findViewById(R.id.toggle).performClick();
        assertEquals(RadioService.ACTION_STOP, nextCommand().getAction());
        // A paused service makes the toggle send play for the current station.
        command(service, new Intent(RadioService.ACTION_PAUSE));
        activity.findViewById(R.id.toggle).performClick();
        assertEquals("Jazz Wave", station(deliver(service)));
        shadowOf(mPlayers.get(mPlayers.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        activity.findViewById(R.id.toggle).performClick();
        // After an error the toggle again asks to play Jazz Wave; this time the command is only
        // read from the queue.
        assertEquals("Jazz Wave", station(nextCommand()));
    }

    @Test
    public void radioSummariesForUnknownValuesAndThePlayerByDecoder() throws Exception {
        launch();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // The default decoder yields RadioPlayerIjk; the hardware decoder switches to
        // RadioPlayerAndroid.
        assertTrue(RadioPlayer.getInstance(activity) instanceof RadioPlayerIjk);
        sp.edit().putString("playerRadio", "3").putString(StreamUtils.PROTOCOL_RADIO, "dash")
                .putString(RadioPlayer.DECODER, RadioPlayer.HARDWARE).commit();
        assertTrue(RadioPlayer.getInstance(activity) instanceof RadioPlayerAndroid);
        openSettings("radio");
        // Values outside the lists show as External player for playerRadio "3" and as the text
        // "null" for the "dash" protocol.
        assertEquals("External player", summary("playerRadio"));
        assertEquals("null", summary(StreamUtils.PROTOCOL_RADIO));
        assertEquals("Hardware decoder", summary(RadioPlayer.DECODER));
    }
}
