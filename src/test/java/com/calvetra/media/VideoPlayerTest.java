/*
 * Exercises video playback. It opens a film from the Films menu into CalvetraVideoPlayer and
 * checks the player's controller, spinner, banner timing and error toast. It also covers the Wi-Fi
 * lock across pause and resume, the choice of an external player, and the controller on its own
 * with a stub player. prepare plays the host's part: it registers the stream with
 * ShadowMediaPlayer and hands a prepared MediaPlayer to the VideoView's listener, because the
 * shadow VideoView plays nothing by itself. Tests that start from a list row call launch first;
 * the others build the player straight from an intent that holds a Video.
 */
package com.calvetra.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.calvetra.AppHarness;
import com.calvetra.R;
import com.calvetra.api.Video;
import com.calvetra.controllers.MediaController;
import com.calvetra.players.CalvetraVideoPlayer;
import com.calvetra.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

public class VideoPlayerTest extends AppHarness {
    /**
     * One stream URL, shared by the player intents, ShadowMediaPlayer's media info and the
     * external-player intent.
     */
    private static final String PATH = "http://stream.example/videos/11.mp4";

    private View firstFilm() throws Exception {
        ListView menu = (ListView) activity.findViewById(R.id.list);
        int position = menuEntries().indexOf("Films");
        menu.performItemClick(null, position, position);
        // Waits for the list and its first laid-out row, which is the row that gets clicked.
        waitUntil("films", () -> content().getView() != null
                && ((RecyclerView) content().getView().findViewById(android.R.id.list)).getChildCount() > 0);
        return ((RecyclerView) content().getView().findViewById(android.R.id.list)).getChildAt(0);
    }

    /** The host's part: VideoView's media player prepares the stream. */
    private static MediaPlayer prepare(VideoView video) throws Exception {
        // Media info of 600000 ms, which is ten minutes, with no preparation delay, so prepare()
        // returns at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), new ShadowMediaPlayer.MediaInfo(600000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(PATH);
        mp.prepare();
        // The shadow VideoView reports its own duration, so it is set to match the stream; the
        // controller's times depend on it.
        shadowOf(video).setDuration(600000);
        // Firing the VideoView's prepared listener does what the real view would do once its
        // player is ready.
        shadowOf(video).getOnPreparedListener().onPrepared(mp);
        return mp;
    }

    @Test
    public void rowPlaysInVideoPlayerWithControllerAndBanner() throws Exception {
        launch();
        firstFilm().performClick();
        // Robolectric records the started intent instead of launching it, so the test builds that
        // activity itself.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalvetraVideoPlayer.class.getName(), intent.getComponent().getClassName());

        ActivityController<CalvetraVideoPlayer> playerController = Robolectric.buildActivity(CalvetraVideoPlayer.class, intent).setup();
        CalvetraVideoPlayer player = playerController.get();
        assertEquals("Film 11: Winter", ((Toolbar) player.findViewById(R.id.toolbar)).getTitle().toString());
        VideoView video = (VideoView) player.findViewById(R.id.video_view);
        assertEquals(PATH, shadowOf(video).getVideoPath());
        View spinner = player.findViewById(android.R.id.progress);
        // The spinner shows until the video is prepared.
        assertEquals(View.VISIBLE, spinner.getVisibility());

        MediaPlayer mp = prepare(video);
        assertEquals(View.GONE, spinner.getVisibility());

        ViewGroup container = (ViewGroup) player.findViewById(R.id.container);
        MediaController controller = (MediaController) field(player, "mMediaController");
        View playerBanner = player.findViewById(R.id.playerAdView);
        // The holder (holders/show/10.xml) names a banner: the controller carries it while ads are on.
        waitUntil("holder", () -> controller.findViewById(R.id.adView).getVisibility() == View.VISIBLE);
        // Before the menu key, the controller already holds the banner but has no parent.
        assertTrue(controller.getParent() == null);
        assertEquals(View.INVISIBLE, playerBanner.getVisibility());
        // Idling the main looper moves the clock: the player's banner appears after 60 seconds and
        // hides again 5 seconds later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(View.VISIBLE, playerBanner.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.INVISIBLE, playerBanner.getVisibility());

        // Menu key up attaches the controller into the player's container.
        player.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(controller.getParent() == container);
        // The first click starts the video and the second click pauses it.
        controller.findViewById(R.id.pause).performClick();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        controller.findViewById(R.id.pause).performClick();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());

        // Each fast-forward adds 15 s and each rewind takes 5 s off, as the stub test confirms: 0
        // + 15 + 15 − 5 = 25 s.
        for (int key : new int[]{KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_MEDIA_REWIND}) {
            player.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        assertEquals("0:25", ((TextView) controller.findViewById(R.id.time_current)).getText().toString());
        assertEquals("10:00", ((TextView) controller.findViewById(R.id.time)).getText().toString());
        // The seek bar runs to 1000: 25000 × 1000 / 600000 = 41.67, truncated to 41.
        assertEquals(41, ((SeekBar) controller.findViewById(R.id.mediacontroller_progress)).getProgress());

        // Buffering info from the media player turns the spinner on and then off.
        shadowOf(mp).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        shadowOf(mp).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(View.GONE, spinner.getVisibility());
        // An unknown media error ends in an "Error" toast.
        shadowOf(video).getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("Error", ShadowToast.getTextOfLatestToast());

        // Closing the player ends the banner's cycle.
        Handler banner = (Handler) field(player, "mAdViewHandler");
        Runnable cycle = (Runnable) field(player, "mShowAdRunnable");
        // While the player runs, its banner cycle is posted on the player's handler; destroying
        // the activity removes it.
        assertTrue(banner.hasCallbacks(cycle));
        playerController.pause().stop().destroy();
        assertFalse(banner.hasCallbacks(cycle));
    }

    /** Paused before the video is prepared, the player keeps the position to resume from; paused, it lets Wi-Fi go. */
    @Test
    public void pauseBeforePrepareKeepsThePositionAndWifiIsHeldOnlyWhileResumed() throws Exception {
        Video film = new Video();
        film.setTitle("Film");
        film.setPath(PATH);
        // CURRENT_POSITION gives 5000 ms to resume from; no launch is needed because the player is
        // built straight from this intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalvetraVideoPlayer.class)
                .putExtra(CalvetraVideoPlayer.VIDEO, film).putExtra(CalvetraVideoPlayer.CURRENT_POSITION, 5000);
        ActivityController<CalvetraVideoPlayer> playerController = Robolectric.buildActivity(CalvetraVideoPlayer.class, intent).setup();
        WifiManager.WifiLock lock = (WifiManager.WifiLock) field(playerController.get(), "mWifiLock");
        // The Wi-Fi lock is held while the player is resumed, released by pause and taken again by
        // resume.
        assertTrue(lock.isHeld());
        playerController.pause();
        assertFalse(lock.isHeld());
        playerController.resume();
        assertTrue(lock.isHeld());
        VideoView video = (VideoView) playerController.get().findViewById(R.id.video_view);
        prepare(video);
        // The saved 5000 ms survives the pause and is applied once the video is prepared.
        assertEquals(5000, video.getCurrentPosition());
    }

    @Test
    public void externalPlayerOpensChooserOrNotFound() throws Exception {
        launch();
        // Setting playerVideo to "2" makes a row open an external app instead of the built-in
        // player.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("playerVideo", "2").commit();
        View row = firstFilm();
        row.performClick();
        // When nothing resolves the view intent, the app shows a toast and starts no activity.
        assertEquals("No app found to open this", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(PATH), "video/mp4");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.player";
        info.activityInfo.name = "Player";
        // Registering one handler for ACTION_VIEW with video/mp4 lets the same click resolve.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, info);
        row.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the view intent; comparing the toUri(0) strings checks action, data
        // and type together.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(view.toUri(0), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).toUri(0));
    }

    /** A player that only keeps what the controller asks of it. */
    private static class Control implements MediaController.MediaPlayerControl {
        boolean playing = true;
        /**
         * Starts at 62 s of a ten-minute video, so seeks in both directions have room.
         */
        int position = 62000;

        public void start() { playing = true; }
        public void pause() { playing = false; }
        public int getDuration() { return 600000; }
        public int getCurrentPosition() { return position; }
        public void seekTo(int to) { position = to; }
        public boolean isPlaying() { return playing; }
        public int getBufferPercentage() { return 50; }
        public boolean canPause() { return true; }
        public boolean canSeekBackward() { return true; }
        public boolean canSeekForward() { return true; }
        public int getVideoLayoutMode() { return 0; }
        public void setVideoLayoutMode(int mode) { }
        /**
         * Three layout modes, matching the three icons the layout test cycles through.
         */
        public int getVideoLayoutModeCount() { return 3; }
        public boolean isShowAds() { return false; }
        public void hide() { }
        public void show() { }
    }

    private static int icon(View button) {
        // Reads the resource the button's drawable was created from, so icons compare by resource
        // id.
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void controllerPausesResumesAndSeeksBySteps() {
        // A bare Activity hosts the controller, so the app's player takes no part in this test.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Control control = new Control();
        MediaController controller = new MediaController(host);
        controller.setMediaPlayer(control);
        controller.setAnchorView(new FrameLayout(host));
        controller.setEnabled(true);
        controller.show(0);
        View pause = controller.findViewById(R.id.pause);
        // The icon shows the action a click will take: pause while playing, play while paused.
        assertEquals(R.drawable.ic_av_pause, icon(pause));
        pause.performClick();
        assertFalse(control.playing);
        assertEquals(R.drawable.ic_av_play, icon(pause));
        pause.performClick();
        assertTrue(control.playing);
        assertEquals(R.drawable.ic_av_pause, icon(pause));

        controller.findViewById(R.id.ffwd).performClick();
        // 62000 + 15000 = 77000.
        assertEquals(77000, control.position);
        controller.findViewById(R.id.rew).performClick();
        // 77000 − 5000 = 72000, which the controller shows as 1:12.
        assertEquals(72000, control.position);
        assertEquals("1:12", ((TextView) controller.findViewById(R.id.time_current)).getText().toString());
        // 72000 × 1000 / 600000 = 120 on the 1000-step bar.
        assertEquals(120, ((SeekBar) controller.findViewById(R.id.mediacontroller_progress)).getProgress());
    }

    @Test
    public void layoutModeCyclesThroughThreeModes() throws Exception {
        Video film = new Video();
        film.setTitle("Film");
        film.setPath(PATH);
        film.setHolderId(11);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalvetraVideoPlayer.class).putExtra("video", film);
        CalvetraVideoPlayer player = Robolectric.buildActivity(CalvetraVideoPlayer.class, intent).setup().get();
        VideoView video = (VideoView) player.findViewById(R.id.video_view);
        prepare(video);
        // The toggle belongs to the controller, so the menu key must attach the controller first.
        player.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        View toggle = player.findViewById(R.id.fullscreen_toggle);
        assertTrue(toggle.isEnabled());
        int[] icons = {R.drawable.mediacontroller_sreen_size_100, R.drawable.mediacontroller_screen_fit,
                R.drawable.mediacontroller_screen_size};
        // Before any click, the toggle shows the third icon.
        assertEquals(icons[2], icon(toggle));
        // Each click moves to the next mode and shows that mode's icon. Mode 0 wraps the video's
        // width, modes 1 and 2 match the parent, and only mode 2 aligns the video to the parent's
        // left edge.
        for (int mode : new int[]{0, 1, 2}) {
            toggle.performClick();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) video.getLayoutParams();
            assertEquals(mode == 0 ? RelativeLayout.LayoutParams.WRAP_CONTENT : RelativeLayout.LayoutParams.MATCH_PARENT,
                    params.width);
            assertEquals(mode == 2, params.getRule(RelativeLayout.ALIGN_PARENT_LEFT) != 0);
            assertEquals(icons[mode], icon(toggle));
        }
    }
}
