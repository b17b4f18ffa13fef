package com.calvetra.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.calvetra.AppHarness;
import com.calvetra.R;
import com.calvetra.controllers.MediaController;
import com.calvetra.players.CalvetraVideoPlayer;
import com.calvetra.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

public class VideoPlayerTest extends AppHarness {
    private static final String PATH = "http://stream.example/videos/11.mp4";

    private View firstFilm() throws Exception {
        ListView menu = (ListView) activity.findViewById(R.id.list);
        int position = menuEntries().indexOf("Films");
        menu.performItemClick(null, position, position);
        waitUntil("films", () -> content().getView() != null
                && ((RecyclerView) content().getView().findViewById(android.R.id.list)).getChildCount() > 0);
        return ((RecyclerView) content().getView().findViewById(android.R.id.list)).getChildAt(0);
    }

    @Test
    public void rowPlaysInVideoPlayerWithControllerAndBanner() throws Exception {
        launch();
        firstFilm().performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalvetraVideoPlayer.class.getName(), intent.getComponent().getClassName());

        CalvetraVideoPlayer player = Robolectric.buildActivity(CalvetraVideoPlayer.class, intent).setup().get();
        assertEquals("Film 11: Winter", ((Toolbar) player.findViewById(R.id.toolbar)).getTitle().toString());
        VideoView video = (VideoView) player.findViewById(R.id.video_view);
        assertEquals(PATH, shadowOf(video).getVideoPath());
        View spinner = player.findViewById(android.R.id.progress);
        assertEquals(View.VISIBLE, spinner.getVisibility());

        // The host's part: VideoView's media player prepares the stream.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), new ShadowMediaPlayer.MediaInfo(600000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(PATH);
        mp.prepare();
        shadowOf(video).setDuration(600000);
        shadowOf(video).getOnPreparedListener().onPrepared(mp);
        assertEquals(View.GONE, spinner.getVisibility());

        ViewGroup container = (ViewGroup) player.findViewById(R.id.container);
        MediaController controller = (MediaController) field(player, "mMediaController");
        View playerBanner = player.findViewById(R.id.playerAdView);
        // The holder (holders/show/10.xml) names a banner: the controller carries it while ads are on.
        waitUntil("holder", () -> controller.findViewById(R.id.adView).getVisibility() == View.VISIBLE);
        assertTrue(controller.getParent() == null);
        assertEquals(View.INVISIBLE, playerBanner.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(View.VISIBLE, playerBanner.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.INVISIBLE, playerBanner.getVisibility());

        player.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(controller.getParent() == container);
        controller.findViewById(R.id.pause).performClick();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        controller.findViewById(R.id.pause).performClick();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());

        player.onKeyDown(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        player.onKeyDown(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        player.onKeyDown(KeyEvent.KEYCODE_MEDIA_REWIND, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND));
        assertEquals("0:25", ((TextView) controller.findViewById(R.id.time_current)).getText().toString());
        assertEquals("10:00", ((TextView) controller.findViewById(R.id.time)).getText().toString());
        assertEquals(41, ((SeekBar) controller.findViewById(R.id.mediacontroller_progress)).getProgress());

        controller.findViewById(R.id.fullscreen_toggle).performClick();
        assertEquals(RelativeLayout.LayoutParams.WRAP_CONTENT, video.getLayoutParams().width);

        shadowOf(mp).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        shadowOf(mp).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(View.GONE, spinner.getVisibility());
        shadowOf(video).getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void externalPlayerOpensChooserOrNotFound() throws Exception {
        launch();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("playerVideo", "2").commit();
        View row = firstFilm();
        row.performClick();
        assertEquals("No app found to open this", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent view = new Intent().setDataAndType(Uri.parse(PATH), "video/mp4");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.player";
        info.activityInfo.name = "Player";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, info);
        row.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.parse(PATH), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
    }
}
