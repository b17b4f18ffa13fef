/*
 * Robolectric tests that drive the main activity the way a user would: the channel grid and its
 * reloads, favorites, the channel dialog's guide, programme reminders through alarms and
 * notifications, the stream player, and a pre-roll ad. The harness supplies the running activity,
 * its controller, looper idling, polling with waitUntil, member lookup by name through field, and
 * a shared stub server. The small helpers find cells by text, read dialog contents and wait out
 * asynchronous loads. The stub server is also reached over HTTP to register, fund and sign in a
 * user, and its per-event tracker counts are compared. play sets the player fields that playing,
 * tap, waitPlaying and text then read, so it must run before any of them.
 */
package com.calvetra.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calvetra.AppHarness;
import com.calvetra.CalvetraActivity;
import com.calvetra.R;
import com.calvetra.content.ChannelsAdapter;
import com.calvetra.content.JsonGuide;
import com.calvetra.dialogs.AlarmDialogFragment;
import com.calvetra.dialogs.ChannelDialogFragment;
import com.calvetra.dialogs.LoginDialogFragment;
import com.calvetra.dialogs.ProgramDialogFragment;
import com.calvetra.players.CalvetraStreamPlayer;
import com.calvetra.stubserver.Balances;
import com.calvetra.stubserver.StubServer;
import com.calvetra.utils.TimeNotification;
import com.calvetra.widget.VideoPlayerView;
import com.google.common.collect.ImmutableMap;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The TV online jobs as a user runs them: grid, favorites, channel dialog, reminder, player, ad. */
public class TvOnlineTest extends AppHarness {

    /** The grid cell (channel.xml's root) that shows this channel name. */
    private View channelCell(String name) throws Exception {
        // The list is reused across polls and cleared on each one, so matches from an earlier poll
        // never pile up.
        ArrayList<View> found = new ArrayList<>();
        waitUntil("cell " + name, () -> {
            found.clear();
            activity.findViewById(R.id.channels_grid).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        // The matching text view's parent is taken as the cell root; if several views carry the
        // name, the first one found decides.
        return (View) found.get(0).getParent();
    }

    /** The grid's sections once the channel list has finished loading. */
    private List<String> sections() throws Exception {
        // Both conditions are needed: after a refresh the adapter still holds the old items, so
        // only the parser field returning to null shows that the new load has ended.
        waitUntil("channel list loaded", () -> field(content(), "mParser") == null
                && ((ChannelsAdapter) field(content(), "mAdapter")).getCount() > 0);
        return channelSections();
    }

    /** Signs in through the menu's login dialog. */
    private void login(String name, String password) throws Exception {
        // The login item sits on screen as a view, so it is clicked directly; dialog() idles first
        // so the fragment has been added before it is looked up.
        activity.findViewById(R.id.user_login).performClick();
        Dialog dialog = dialog(LoginDialogFragment.class).getDialog();
        ((EditText) dialog.findViewById(R.id.login)).setText(name);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
        // After sign-in the grid is awaited again, so callers never look up cells while a load is
        // still running.
        waitUntil("logged in", () -> activity.isLogged());
        sections();
    }

    /**
     * Covers the signed-out grid, image loading and recycling, the refusal of paid channels, and
     * the two ways to reload.
     */
    @Test
    public void channelGrid() throws Exception {
        launch();
        // Signed out, with no favorites stored, the free channels come first and the paid ones
        // follow, each section written as "Title: name, name".
        assertEquals(Arrays.asList("Channels: Sport One, News 24, Kids Club, Discovery World",
                "Paid: Cinema HD, Music Box"), sections());
        View cell = channelCell("News 24");
        ImageView logo = cell.findViewById(R.id.channel_logo);
        ImageView flag = cell.findViewById(R.id.channel_flag);
        // Logo and flag load asynchronously, so both are polled for rather than checked once.
        waitUntil("logo and flag", () -> logo.getDrawable() != null && flag.getDrawable() != null);
        assertEquals(View.VISIBLE, flag.getVisibility());
        // A cell recycled for a channel without a logo shows none, though the earlier bind's load was
        // posted; the posted work runs once the cell is on screen.
        ChannelsAdapter adapter = (ChannelsAdapter) field(content(), "mAdapter");
        ViewGroup grid = (ViewGroup) activity.findViewById(R.id.channels_grid);
        View recycled = adapter.getView(0, null, grid);
        // The adapter's item is changed in place before the rebind, so the second getView sees
        // channel 1 with no logo while reusing the view that channel 0 filled.
        adapter.getItem(1).setLogo(null);
        adapter.getView(1, recycled, grid);
        assertShowsNoImage(recycled, R.id.channel_logo, R.id.channel_logo_progress);

        channelCell("Cinema HD").performClick();
        // Signed out, a paid channel is refused with the first error toast and no dialog opens.
        assertEquals(activity.getString(R.string.error_1), ShadowToast.getTextOfLatestToast());

        // The menu's refresh and a pull both load the list again. A refresh during a load cancels
        // it, and the cancelled load leaves the new one's spinner and state alone.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_widget);
        // Holding AsyncTask background work on a paused executor lets both refreshes start while
        // neither load can finish.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The parser belonging to the second refresh, which the first, cancelled load must leave
        // in place.
        Object second = field(content(), "mParser");
        // Idling runs the main-thread side of the cancellation; the field being unchanged and the
        // spinner still showing prove the cancelled load touched neither.
        idle();
        assertSame(second, field(content(), "mParser"));
        assertTrue(swipe.isRefreshing());
        // The override is cleared before the queued work runs, so the loads started later by
        // sections() are not stuck on the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(null);
        background.runAll();
        assertEquals(2, sections().size());
        ((SwipeRefreshLayout.OnRefreshListener) field(swipe, "mListener")).onRefresh();
        // A non-null parser shows that the pull really started a new load before sections() waits
        // it out.
        assertNotNull(field(content(), "mParser"));
        assertEquals(2, sections().size());

        login("viewer", "viewer123");
        channelCell("Cinema HD").performClick();
        // Signed in, the same paid channel is still refused, but with the second error toast.
        assertEquals(activity.getString(R.string.error_2), ShadowToast.getTextOfLatestToast());
    }

    /** The host's part: some installed application handles this intent. */
    private void installed(Intent intent) {
        // Registering a resolve entry makes the shadow package manager report a handler for this
        // intent, so code that checks for one before starting an activity goes ahead.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.app";
        info.activityInfo.name = "Handler";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static String title(DialogFragment dialog) {
        // The dialog must be a MaterialDialog whose custom view holds the title text view.
        return ((TextView) ((MaterialDialog) dialog.getDialog()).getCustomView().findViewById(R.id.title)).getText().toString();
    }

    /** Taps a free channel and waits until its dialog shows the guide. */
    private ChannelDialogFragment openChannel(String name) throws Exception {
        // Tapping a cell opens the channel dialog; its guide list has no adapter until the
        // programme guide arrives.
        channelCell(name).performClick();
        ChannelDialogFragment dialog = dialog(ChannelDialogFragment.class);
        ListView guide = (ListView) dialog.getDialog().findViewById(R.id.channel_list);
        waitUntil("guide", () -> guide.getAdapter() != null);
        return dialog;
    }

    /** The labels of the dialog's visible quality buttons. */
    private static List<String> qualities(Dialog dialog) {
        List<String> labels = new ArrayList<>();
        ViewGroup bar = (ViewGroup) dialog.findViewById(R.id.button_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View button = bar.getChildAt(i);
            // Hidden or disabled quality buttons are skipped, so only the qualities a user can
            // actually pick are listed, e.g. "Medium" and "SD" for Kids Club.
            if (button.getVisibility() == View.VISIBLE && button.isEnabled()) {
                // Each button is a group whose first child holds its label.
                labels.add(((TextView) ((ViewGroup) button).getChildAt(0)).getText().toString());
            }
        }
        return labels;
    }

    /** A guide row as "start name alarm". */
    private static String guideRow(ListView guide, int position) {
        // A fresh row is built with no recycled view, so it reflects the reminder state as it
        // stands on each call.
        View row = guide.getAdapter().getView(position, null, guide);
        TextView alarm = (TextView) row.findViewById(R.id.tv_program_alarm);
        // The alarm time is added only when its view is visible; for example a programme at 01:30
        // with a reminder at 01:20 reads "01:30 Kids quiz 01:20".
        return ((TextView) row.findViewById(R.id.tv_program_start)).getText() + " "
                + ((TextView) row.findViewById(R.id.tv_program_name)).getText()
                + (alarm.getVisibility() == View.VISIBLE ? " " + alarm.getText() : "");
    }

    /**
     * Today's date in the default time zone at the given hour and minute, with seconds and
     * milliseconds zeroed, so today(1, 20) is 01:20:00.000 today.
     */
    private static long today(int hours, int minutes) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hours);
        c.set(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void channelDialog() throws Exception {
        launch();
        sections();
        // Reminders are stored under the programme id as a string, as the reminder test confirms,
        // so this pre-stores an 01:20 reminder that the guide's third row must show.
        activity.getSharedPreferences("alarm", 0).edit().putLong("3002", today(1, 20)).commit();

        ChannelDialogFragment dialog = openChannel("Kids Club");
        assertEquals("Kids Club", title(dialog));
        // Kids Club offers only these two qualities out of the dialog's buttons.
        assertEquals(Arrays.asList("Medium", "SD"), qualities(dialog.getDialog()));
        ListView guide = (ListView) dialog.getDialog().findViewById(R.id.channel_list);
        assertEquals("00:00 Cartoons", guideRow(guide, 0));
        assertEquals("01:00 Fairy tales", guideRow(guide, 1));
        assertEquals("01:30 Kids quiz 01:20", guideRow(guide, 2));
    }

    private String storedFavorites() {
        // The raw comma-separated id list, or null when nothing has been stored.
        return activity.getSharedPreferences("favorite_channels_tv", 0).getString("favorite_channels", null);
    }

    /** Favorites stored earlier (with stray tokens) are read back; ids are added and removed by value. */
    @Test
    public void favorites() throws Exception {
        // Written to the application's preferences before launch, so the activity reads it on
        // start; the "x" and empty tokens are ignored and only ids 2 and 6 are kept.
        RuntimeEnvironment.getApplication().getSharedPreferences("favorite_channels_tv", 0).edit()
                .putString("favorite_channels", "2,x,,6").commit();
        launch();
        assertEquals(Arrays.asList("Favorites: News 24, Discovery World", "Channels: Sport One, Kids Club",
                "Paid: Cinema HD, Music Box"), sections());
        // A long press toggles the favorite and reports the press as handled.
        assertTrue(channelCell("Sport One").performLongClick());
        // Rewriting the list drops the stray tokens and appends the new id at the end.
        assertEquals("2,6,1", storedFavorites());
        // Adding a favorite is checked after a reload, where the Favorites section lists Sport One
        // first.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(Arrays.asList("Favorites: Sport One, News 24, Discovery World", "Channels: Kids Club",
                "Paid: Cinema HD, Music Box"), sections());
        channelCell("Sport One").performLongClick();
        // Removal takes out just that id's value and leaves the others in their order.
        assertEquals("2,6", storedFavorites());
        // Without any reload the grid already moves the removed channel to the end of the Channels
        // section.
        assertEquals("Channels: Kids Club, Sport One", channelSections().get(1));

        // The channel dialog's toggle does the same.
        ChannelDialogFragment dialog = openChannel("Kids Club");
        CompoundButton toggle = (CompoundButton) dialog.getDialog().findViewById(R.id.btn_favorite);
        toggle.performClick();
        // The dialog's toggle appends the id the same way a long press does.
        assertEquals("2,6,3", storedFavorites());
        dialog.dismiss();
        // Idling runs the work queued by the dismissal, after which the grid shows Kids Club at
        // the end of Favorites without a reload.
        idle();
        assertEquals(Arrays.asList("Favorites: News 24, Discovery World, Kids Club", "Channels: Sport One",
                "Paid: Cinema HD, Music Box"), channelSections());
        dialog = openChannel("Kids Club");
        toggle = (CompoundButton) dialog.getDialog().findViewById(R.id.btn_favorite);
        // Reopened, the toggle is already checked because it reflects the stored list.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        assertEquals("2,6", storedFavorites());
    }

    private <T extends DialogFragment> T dialog(Class<T> type) {
        // Pending fragment transactions run first, so a dialog shown just before is found; when
        // none of that type is showing the result is null.
        idle();
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(type.getName()));
    }

    private static void positive(DialogFragment dialog) {
        ((MaterialDialog) dialog.getDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Idles so that whatever the positive button starts is on screen before the caller checks
        // it.
        idle();
    }

    /**
     * Covers setting and cancelling a reminder, its broadcast and notification, and reopening the
     * app from that notification.
     */
    @Test
    public void reminder() throws Exception {
        launch();
        sections();
        ChannelDialogFragment channel = openChannel("Kids Club");
        ListView guide = (ListView) channel.getDialog().findViewById(R.id.channel_list);
        // The guide's last programme is used for the reminder.
        int last = guide.getAdapter().getCount() - 1;
        JsonGuide program = (JsonGuide) guide.getAdapter().getItem(last);
        // A click on that row opens the programme dialog.
        guide.performItemClick(guide.getAdapter().getView(last, null, guide), last, last);
        ProgramDialogFragment programDialog = dialog(ProgramDialogFragment.class);

        // Remind opens the picker ten minutes before the start; the user accepts that time.
        positive(programDialog);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Ten minutes in milliseconds: a programme starting at 20:00 gets its alarm at 19:50.
        long alarm = program.getStartTime() - 10 * 60000;
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(alarm, scheduled.getTriggerAtMs());
        // The reminder time is stored under the programme id, the same key the grid's dialog reads
        // back.
        assertEquals(alarm, activity.getSharedPreferences("alarm", 0).getLong(String.valueOf(program.getId()), 0));
        String row = guideRow(guide, last);
        // The row's last word is the alarm time as HH:mm.
        assertEquals(new SimpleDateFormat("HH:mm", Locale.US).format(alarm), row.substring(row.lastIndexOf(' ') + 1));

        // Not remind cancels it.
        positive(programDialog);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertFalse(activity.getSharedPreferences("alarm", 0).contains(String.valueOf(program.getId())));
        // The first six characters are "HH:mm " (five digits and colon plus a space), so only the
        // name may follow, with no alarm time after it.
        assertEquals(program.getName(), guideRow(guide, last).substring(6));

        // The alarm fires (the host delivers its broadcast) and the notification is posted.
        Intent fired = shadowOf(scheduled.operation).getSavedIntent();
        new TimeNotification().onReceive(activity, fired);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the programme's id.
        Notification notification = shadowOf(notifications).getNotification(program.getId());
        assertEquals(program.getName(), shadowOf(notification).getContentTitle().toString());
        // Another programme's reminder leaves this notification opening this programme.
        JsonGuide other = (JsonGuide) guide.getAdapter().getItem(last - 1);
        // The copy keeps the fired intent's action and extras and replaces only the programme, so
        // a second notification for another programme is posted.
        new TimeNotification().onReceive(activity, new Intent(fired).putExtra(TimeNotification.PROGRAM, other));
        // The first notification's content intent must still carry the first programme's id, so a
        // later reminder does not overwrite it.
        assertEquals(program.getId(), ((JsonGuide) shadowOf(notification.contentIntent).getSavedIntent()
                .getParcelableExtra(TimeNotification.PROGRAM)).getId());

        // Tapped, it opens the app, whose alarm dialog waits for the channel list and opens the channel.
        programDialog.dismiss();
        channel.dismiss();
        // The old activity is torn down fully before the new one starts, so only the relaunched
        // one can react to the notification.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(CalvetraActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup();
        activity = controller.get();
        // The relaunched activity loads its channel list before the channel dialog appears, so it
        // is polled for.
        waitUntil("channel dialog", () -> dialog(ChannelDialogFragment.class) != null);
        assertEquals("Kids Club", title(dialog(ChannelDialogFragment.class)));
        assertNull(dialog(AlarmDialogFragment.class));
        // Once the channel opens, the alarm dialog is neither registered as a fragment nor left
        // showing.
        assertFalse(((AlarmDialogFragment) field(activity, "mAlarmDialog")).isShowing());
    }

    /** A new server user holding a paid voucher (so no ads), signed in through the login dialog. */
    private void signInPaidUser() throws Exception {
        // A time-based name keeps repeated runs against the same server from colliding; the
        // remainder keeps it at most eight digits.
        String name = "tv" + System.nanoTime() % 100000000;
        request("users/register.xml", "username=" + name + "&password=secret1&confirmPassword=secret1&email="
                + name + "@mail.example&approved=true", null);
        // The balance lets the user pay for a voucher.
        Balances.give(server, name, "10");
        // The login request sends the password's MD5 hex digest, and its session cookie authorises
        // the voucher purchase.
        String cookie = request("users/login.xml", "username=" + name + "&password=" + md5("secret1"), null);
        request("transfers/vouchers/1.xml?pay", null, cookie);
        // The app then signs in with the plain password through its own dialog.
        login(name, "secret1");
    }

    /** Sends a request to the API server; returns the session cookie it sets. */
    private static String request(String path, String form, String cookie) throws Exception {
        // With a form the request is a POST, since setDoOutput switches an HTTP connection to
        // POST; without one it is a GET.
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.SERVER_URL + "/" + path).openConnection();
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        // Reading the response sends the request, and an error status makes this throw, so a
        // failed call fails the test.
        c.getInputStream().close();
        String set = c.getHeaderField("Set-Cookie");
        // Only the name=value part before the first semicolon is kept: "SID=abc; Path=/" becomes
        // "SID=abc".
        return set == null ? null : set.split(";")[0];
    }

    private static String md5(String text) throws Exception {
        // Signum 1 keeps the digest positive, and %032x pads with leading zeros so a digest
        // beginning with zero bytes still gives 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }

    /** Taps a quality button and starts the player with the intent as the host hands it over. */
    private void play(ChannelDialogFragment dialog, int button) throws Exception {
        View quality = dialog.getDialog().findViewById(button);
        // Quality buttons are enabled only once the channel's data has arrived, so the click waits
        // for that.
        waitUntil("quality button", quality::isEnabled);
        quality.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Writing the intent to a parcel and reading it back gives the player freshly rebuilt
        // extras, as it would get them from the platform.
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The player gets the rebuilt intent, and these fields serve the other player helpers
        // until the next play.
        playerController = Robolectric.buildActivity(CalvetraStreamPlayer.class, delivered).setup();
        player = playerController.get();
    }

    private ActivityController<CalvetraStreamPlayer> playerController;
    private CalvetraStreamPlayer player;

    private static void playable(String url) {
        playable(url, 60000);
    }

    private static void playable(String url, int duration) {
        // The shadow media player can play only sources registered here; the duration is in
        // milliseconds, 60 s by default.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    /** What the player view plays: the MediaPlayer's data source, or the VideoView's path. */
    private String playing() throws Exception {
        // The player view hands back a VideoView for the hardware decoder, or a wrapper that holds
        // a MediaPlayer.
        View view = ((VideoPlayerView) player.findViewById(R.id.video_player_compat)).getView();
        if (view instanceof VideoView) {
            return shadowOf((VideoView) view).getVideoPath();
        }
        // In the software case the MediaPlayer sits two levels down, each under a field of the
        // same name.
        MediaPlayer mp = (MediaPlayer) field(field(view, "mMediaPlayer"), "mMediaPlayer");
        return (String) field(shadowOf(mp).getDataSource(), "dataSource");
    }

    private void tap(int id) throws Exception {
        ((View) field(player, "mController")).findViewById(id).performClick();
        idle();
    }

    private void waitPlaying(String url) throws Exception {
        // Both must hold, so a player still busy with an earlier source does not pass.
        waitUntil("playing " + url, () -> player.isPlaying() && playing().equals(url));
    }

    @Test
    public void streamPlayer() throws Exception {
        launch();
        // A signed-in user with a paid voucher gets no ads, so the streams start at once.
        signInPaidUser();
        // Only these sources can play: threads 2 and 4 of channel 3, thread 4 of channel 4 and
        // thread 3 of channel 1.
        for (String q : new String[]{"3/q2", "3/q4", "4/q4", "1/q3"}) {
            playable("http://stream.example/live/" + q + "/playlist.m3u8");
        }
        ChannelDialogFragment dialog = openChannel("Kids Club");
        play(dialog, R.id.button2);
        // The intent maps each thread number to its URL with a query appended, while the source
        // actually played below has no query.
        assertEquals(new HashMap<>(ImmutableMap.of(2, "http://stream.example/live/3/q2/playlist.m3u8?1=1",
                4, "http://stream.example/live/3/q4/playlist.m3u8?1=1")), player.getIntent().getSerializableExtra("threads"));
        waitPlaying("http://stream.example/live/3/q2/playlist.m3u8");
        // With no decoder preference stored, the software path plays.
        assertTrue(((VideoPlayerView) player.findViewById(R.id.video_player_compat)).isSoftware());

        tap(R.id.pause);
        assertFalse(player.isPlaying());
        tap(R.id.pause);
        assertTrue(player.isPlaying());
        tap(R.id.mute);
        assertTrue(player.isMuted());
        tap(R.id.fullscreen_toggle);
        // The fullscreen toggle switches the layout mode to 0.
        assertEquals(0, player.getVideoLayoutMode());

        // The quality spinner, then the next and previous channels, whose threads are parsed again.
        View controller = (View) field(player, "mController");
        assertTrue(controller.isShown());
        ((Spinner) controller.findViewById(R.id.thread_select)).setSelection(1, false);
        waitPlaying("http://stream.example/live/3/q4/playlist.m3u8");
        // Next channel is channel 4, which also has thread 4, so the selected quality carries
        // over.
        tap(R.id.next_channel);
        waitPlaying("http://stream.example/live/4/q4/playlist.m3u8");
        TextView channelsButton = (TextView) controller.findViewById(R.id.channels_button);
        assertEquals("Cinema HD", channelsButton.getText().toString());
        tap(R.id.previous_channel);
        waitPlaying("http://stream.example/live/3/q4/playlist.m3u8");

        // The channel list shows each channel's current programme from channels/channels.json.
        tap(R.id.channels_button);
        RecyclerView channels = (RecyclerView) controller.findViewById(R.id.channels);
        RecyclerView.Adapter adapter = channels.getAdapter();
        // One holder is bound again to the third channel on each poll, because the current
        // programmes arrive asynchronously and an empty time means they have not.
        RecyclerView.ViewHolder row = adapter.createViewHolder(channels, 0);
        waitUntil("current programmes", () -> {
            adapter.bindViewHolder(row, 2);
            return !((TextView) row.itemView.findViewById(R.id.program_time)).getText().toString().isEmpty();
        });
        assertEquals("3. Kids Club", ((TextView) row.itemView.findViewById(R.id.channel_name)).getText().toString());
        // Which programme is current depends on the clock, so any of the channel's programmes is
        // accepted.
        assertTrue(Arrays.asList("Cartoons", "Fairy tales", "Kids quiz", "Animal world")
                .contains(((TextView) row.itemView.findViewById(R.id.program_name)).getText().toString()));
        // A tap on the picture closes the list and stops its refresh loop.
        Handler notify = (Handler) field(controller, "mNotifyHandler");
        Runnable refresh = (Runnable) field(controller, "mNotifyRunnable");
        // The list refreshes itself through a runnable posted to this handler while it is open.
        assertTrue(notify.hasCallbacks(refresh));
        player.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.INVISIBLE, controller.findViewById(R.id.channels_view).getVisibility());
        assertFalse(notify.hasCallbacks(refresh));

        // The guide panel of the current channel.
        tap(R.id.tv_guide_button);
        ListView guide = (ListView) controller.findViewById(android.R.id.list);
        // The panel's guide loads asynchronously, so its rows are polled for.
        waitUntil("guide panel", () -> guide.getAdapter().getCount() > 0);
        assertEquals("Kids Club", ((TextView) controller.findViewById(R.id.tv_guide).findViewById(R.id.channel_name)).getText().toString());
        // Each guide item is a map; copying it into a TreeMap sorts the keys so its string form is
        // stable.
        assertEquals("{name=Cartoons, time=00:00}", new TreeMap<>((Map<?, ?>) guide.getAdapter().getItem(0)).toString());
        player.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.INVISIBLE, controller.findViewById(R.id.tv_guide).getVisibility());

        // Digit 1 picks the first channel; Sport One has no thread 4, so its thread 3 plays.
        player.onKeyUp(KeyEvent.KEYCODE_1, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1));
        // Advancing the main looper's clock lets work posted with a delay after the key run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitPlaying("http://stream.example/live/1/q3/playlist.m3u8");
        // Finishing the player leaves the channel dialog open for the next cases.
        player.finish();

        // Back in the channel dialog: the hardware decoder plays through the platform VideoView,
        // here with the RTSP protocol.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("tv_player_decoder_preference", "hardware")
                .putString("tv_player_protocol_preference", "rtsp").commit();
        play(dialog, R.id.button4);
        assertFalse(((VideoPlayerView) player.findViewById(R.id.video_player_compat)).isSoftware());
        // The RTSP address is built from the stream host, channel and thread, without the playlist
        // path.
        assertEquals("rtsp://stream.example/live/3/q4", playing());
        player.finish();

        // The external player: a not-found toast, or a chooser once some application plays video.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("player", "2").commit();
        dialog.getDialog().findViewById(R.id.button2).performClick();
        // With the external player chosen and nothing to handle the stream, only a not-found toast
        // appears.
        assertEquals(activity.getString(R.string.not_found), ShadowToast.getTextOfLatestToast());
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.parse("http://stream.example/live/3/q2/playlist.m3u8?1=1"), "video/*");
        installed(view);
        dialog.getDialog().findViewById(R.id.button2).performClick();
        // Once a handler is registered, a chooser starts instead, wrapping the view intent for the
        // stream URL.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(view.getData(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
    }

    /** How many more requests the ad server's tracker has had for each event since before. */
    private static Map<String, Integer> tracked(Map<String, Integer> before) {
        Map<String, Integer> more = new TreeMap<>();
        server.getCounts().forEach((event, count) -> {
            // Events missing from before count from zero, and events with no new requests are left
            // out: before start=3, now start=5 and skip=1, gives skip=1, start=2.
            int added = count - before.getOrDefault(event, 0);
            if (added > 0) {
                more.put(event, added);
            }
        });
        return more;
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void preRollAd() throws Exception {
        launch();
        ChannelDialogFragment dialog = openChannel("Sport One");
        // The ad is 15 s long, the streams 60 s.
        playable("http://stream.example/ads/1.mp4", 15000);
        playable("http://stream.example/live/1/q1/playlist.m3u8");
        playable("http://stream.example/live/1/q2/playlist.m3u8");
        // A snapshot of the tracker counts, so only this test's requests are compared.
        Map<String, Integer> before = server.getCounts();
        play(dialog, R.id.button1);
        // Signed out, the pre-roll ad plays before the stream.
        waitPlaying("http://stream.example/ads/1.mp4");
        // A second may have passed by now, so 14 or 15 seconds are accepted.
        assertTrue(text(R.id.media_file_timer).matches("00:1[45]"));
        assertEquals("Learn more", text(R.id.vast_link_text));
        View skip = player.findViewById(R.id.skip_button);
        assertFalse(skip.isEnabled());
        // Skip stays disabled during a countdown of about five seconds, shown as 4 or 5.
        assertTrue(text(R.id.skip_button).matches("Skip in 00:0[45]"));

        // Advancing six seconds ends the countdown; the timer then shows 9 or 8 of the 15 s left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(skip.isEnabled());
        assertEquals("Skip", text(R.id.skip_button));
        assertTrue(text(R.id.media_file_timer).matches("00:0[89]"));
        skip.performClick();
        waitPlaying("http://stream.example/live/1/q1/playlist.m3u8");
        // The ad reports impression and start twice and each other event once; the counts are
        // polled because tracking requests are sent asynchronously.
        Map<String, Integer> expected = new TreeMap<>(ImmutableMap.of("impression", 2, "start", 2,
                "creativeView", 1, "fullscreen", 1, "firstQuartile", 1));
        expected.put("skip", 1);
        waitUntil("tracking " + expected, () -> tracked(before).equals(expected));
        player.finish();

        // Again, and the click-through: the advertiser's page opens and the stream waits.
        play(dialog, R.id.button2);
        waitPlaying("http://stream.example/ads/1.mp4");
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example/juice"));
        installed(page);
        // The link opens the advertiser's page and leaves the stream loaded but paused.
        player.findViewById(R.id.vast_link_text).performClick();
        assertEquals(page.getData(), shadowOf(player).getNextStartedActivity().getData());
        waitUntil("stream loaded", () -> "http://stream.example/live/1/q2/playlist.m3u8".equals(playing()));
        assertFalse(player.isPlaying());
        // The click is counted once since the snapshot, as the first round had none.
        waitUntil("click tracked", () -> Integer.valueOf(1).equals(tracked(before).get("addClick")));

        // Leaving lets the Wi-Fi lock go; closing ends the banner's cycle.
        WifiManager.WifiLock lock = (WifiManager.WifiLock) field(player, "mWifiLock");
        assertTrue(lock.isHeld());
        // Pausing the activity releases the Wi-Fi lock held during playback.
        playerController.pause();
        assertFalse(lock.isHeld());
        Handler banner = (Handler) field(player, "mAdViewHandler");
        Runnable cycle = (Runnable) field(player, "mShowAdRunnable");
        assertTrue(banner.hasCallbacks(cycle));
        // The banner runnable stays posted while the player lives and is removed once it is
        // destroyed.
        playerController.stop().destroy();
        assertFalse(banner.hasCallbacks(cycle));
    }
}
