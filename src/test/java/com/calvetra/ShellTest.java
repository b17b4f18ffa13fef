/*
 * Drives the whole activity under Robolectric to check the app shell: what start-up shows, which
 * screen a launch intent opens, how menu taps swap the content fragment and close the sliding
 * pane, how the navigation icon, the Menu key and Back move the pane, and what each settings entry
 * does. The tests build on the ScreenHarness helpers, and most actions are followed by settle() or
 * idle() so that fragment transactions, posted work and the pane's slide are over before anything
 * is asserted. The language test works on the application alone: it changes the qualifiers and
 * calls onCreate and onConfigurationChanged directly.
 */
package com.calvetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.res.Configuration;
import android.content.SharedPreferences;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.calvetra.api.Channel;
import com.calvetra.content.JsonGuide;
import com.calvetra.dialogs.AlarmDialogFragment;
import com.calvetra.dialogs.UserAgreementDialogFragment;
import com.calvetra.fragments.ClipsFragment;
import com.calvetra.fragments.FilmsFragment;
import com.calvetra.fragments.NewsFragment;
import com.calvetra.fragments.RadioFragment;
import com.calvetra.fragments.SerialsFragment;
import com.calvetra.fragments.SettingsFragment;
import com.calvetra.fragments.TvOnlineFragment;
import com.calvetra.fragments.TvShowsFragment;
import com.calvetra.fragments.VideosFragment;
import com.calvetra.players.VideoPlayerAndroid;
import com.calvetra.players.VideoPlayerIjk;
import com.calvetra.radio.RadioService;
import com.calvetra.utils.StreamUtils;
import com.calvetra.widget.VideoPlayerView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The shell (start, menu pane, Back) and the settings screens. */
public class ShellTest extends ScreenHarness {

    /**
     * The pane layout whose isOpen() the tests check after each navigation step.
     */
    private SlidingPaneLayout pane() {
        return (SlidingPaneLayout) activity.findViewById(R.id.pane_layout);
    }

    /**
     * Scans the toolbar's children for the ImageButton whose drawable is the very same object as
     * getNavigationIcon() (identity, not equals), so a click can go to the real view; if nothing
     * matches, the test fails with an AssertionError.
     */
    private View navigationButton() {
        for (int i = 0; i < toolbar().getChildCount(); i++) {
            View child = toolbar().getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar().getNavigationIcon()) {
                return child;
            }
        }
        throw new AssertionError("no navigation button");
    }

    @Test
    public void startOpensThePaneAndActionsOpenRadioOrTheAlarm() throws Exception {
        // On a plain start the pane is open, the image loader has been set up and
        // isDeviceConnected() reports false.
        launch();
        settle();
        assertTrue(pane().isOpen());
        assertTrue(ImageLoader.getInstance().isInited());
        assertFalse(activity.isDeviceConnected());

        // A second activity is built from an intent carrying RadioService.ACTION_AUDIO; the radio
        // section may appear only after posted work, so the check polls with waitUntil instead of
        // asserting at once.
        activity = Robolectric.buildActivity(CalvetraActivity.class, new Intent(RadioService.ACTION_AUDIO)).setup().get();
        waitUntil("radio", () -> content() instanceof RadioFragment);
        assertEquals("Radio", toolbar().getSubtitle().toString());

        JsonGuide program = new JsonGuide();
        program.setName("Morning news");
        Channel channel = new Channel(Channel.Type.VIDEO);
        channel.setName("News 24");
        // An alarm intent carrying a program and a channel as extras shows AlarmDialogFragment,
        // which is found by its class name used as the tag; idle() lets the dialog's transaction
        // commit first.
        Intent alarm = new Intent("com.calvetra.action.ALARM").putExtra("program", program).putExtra("channel", channel);
        activity = Robolectric.buildActivity(CalvetraActivity.class, alarm).setup().get();
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(AlarmDialogFragment.class.getName());
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void menuEntriesSwitchContentAndThePaneFollowsIconMenuKeyAndBack() throws Exception {
        launch();
        settle();
        // Indexes 0 to 7 match the eight rows of the first menu list, and index 8 (settings) is
        // row 0 of the second list.
        Class<?>[] sections = {TvOnlineFragment.class, RadioFragment.class, NewsFragment.class, TvShowsFragment.class,
                FilmsFragment.class, SerialsFragment.class, VideosFragment.class, ClipsFragment.class, SettingsFragment.class};
        // Goes backwards so that the last section opened is TV online and the one before it is
        // Radio, which the Back check at the end relies on. For example, i = 8 taps list2 row 8 %
        // 8 = 0, and i = 7 taps list row 7.
        for (int i = sections.length - 1; i >= 0; i--) {
            openMenuEntry(i < 8 ? R.id.list : R.id.list2, i % 8);
            assertEquals(sections[i], content().getClass());
            assertEquals(menuEntries().get(i), toolbar().getSubtitle().toString());
            assertFalse(pane().isOpen());
        }
        // Keeps the "&el" value of every tracker hit whose "&ec" is "Menu". Inserting at index 0
        // reverses them, so taps made in the order 8, 7, ... 0 compare equal to menuEntries() in
        // its own order.
        List<String> clicks = new ArrayList<>();
        for (Map<String, String> hit : ((CalvetraApplication) activity.getApplication()).getTracker().getHits()) {
            if ("Menu".equals(hit.get("&ec"))) {
                clicks.add(0, hit.get("&el"));
            }
        }
        assertEquals(menuEntries(), clicks);

        Fragment shown = content();
        pane().openPane();
        settle();
        // Tapping the section that is already shown keeps the same fragment instance and only
        // closes the pane.
        openMenuEntry(R.id.list, 0);
        assertSame(shown, content());
        assertFalse(pane().isOpen());
        // The toolbar icon shows the burger while the pane is closed and the arrow while it is
        // open.
        MaterialMenuDrawable icon = (MaterialMenuDrawable) toolbar().getNavigationIcon();
        assertEquals(MaterialMenuDrawable.IconState.BURGER, icon.getIconState());

        // The Menu key is sent as a down and up pair and opens the pane.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        settle();
        assertTrue(pane().isOpen());
        assertEquals(MaterialMenuDrawable.IconState.ARROW, icon.getIconState());
        navigationButton().performClick();
        settle();
        assertFalse(pane().isOpen());

        // With sections stacked, Back returns to the one opened before TV online (Radio) and
        // leaves the pane closed.
        activity.onBackPressed();
        settle();
        assertTrue(content() instanceof RadioFragment);
        assertFalse(pane().isOpen());
    }

    @Test
    public void settingsScreenActsOnEachEntry() throws Exception {
        launch();
        openSettings(null);
        assertTrue(content() instanceof SettingsFragment);
        assertEquals("Version: 1.0", summary("preference_version"));
        assertEquals("Internal player", summary("playerVideo"));
        // Picking row 1 makes the summary "External player" but stores "2", so the saved value is
        // not the row index.
        choose("playerVideo", 1);
        assertEquals("External player", summary("playerVideo"));
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(activity).getString("playerVideo", null));

        // Row 1 of the language list applies "ru" to both the default Locale and the activity's
        // configuration. Row 0 is picked right after so that the English texts asserted below
        // still match.
        choose("language", 1);
        assertEquals("ru", Locale.getDefault().getLanguage());
        assertEquals("ru", activity.getResources().getConfiguration().locale.getLanguage());
        choose("language", 0);

        ImageLoader loader = ImageLoader.getInstance();
        // Both image caches are filled first; the entry is still in memory while the confirmation
        // is showing, and only the positive button clears the memory cache and the disk cache,
        // with idle() letting that work run.
        loader.getMemoryCache().put("logo", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        loader.getDiskCache().save("http://img.example/logo.png", new ByteArrayInputStream(new byte[]{1}), null);
        tapPreference("clear_cache");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Clear the image cache?", shadowOf(confirm).getMessage().toString());
        assertTrue(loader.getMemoryCache().keys().contains("logo"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(loader.getMemoryCache().keys().isEmpty());
        assertFalse(loader.getDiskCache().get("http://img.example/logo.png").exists());

        // With activity checking turned on, an intent that nothing resolves is not started, so the
        // first tap, with neither the market link nor the web link resolving, only shows the
        // browser_not_found toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        tapPreference("google_play");
        assertEquals(activity.getString(R.string.browser_not_found), ShadowToast.getTextOfLatestToast());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.calvetra"));
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.calvetra"));
        // Once only the web link resolves, it is the one started; once the market link resolves as
        // well, the market link wins. The order is therefore market first, then web, then the
        // toast.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        tapPreference("google_play");
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        tapPreference("google_play");
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());

        tapPreference("user_agreement");
        DialogFragment agreement = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(UserAgreementDialogFragment.class.getName());
        TextView text = (TextView) agreement.getDialog().findViewById(android.R.id.text1);
        // The agreement text appears only after it has loaded, so the test polls for a known
        // sentence before dismissing the dialog.
        waitUntil("agreement", () -> text.getText().toString().contains("The user keeps the login details secret."));
        agreement.dismiss();
        settle();

        // Each sub-screen puts its own subtitle on the toolbar, and Back from it returns to
        // SettingsFragment.
        String[][] screens = {{"preference_licenses", "Settings: Open source licenses"}, {"radio", "Settings: Radio"},
                {"tv_online", "Settings: Online TV"}};
        for (String[] screen : screens) {
            tapPreference(screen[0]);
            assertEquals(screen[1], toolbar().getSubtitle().toString());
            activity.onBackPressed();
            settle();
            assertTrue(content() instanceof SettingsFragment);
        }
    }

    @Test
    public void tvOnlineSettingsShowSummariesThatTheStreamPlayerReads() throws Exception {
        launch();
        openSettings("tv_online");
        assertEquals("Settings: Online TV", toolbar().getSubtitle().toString());
        assertEquals("Internal player", summary("player"));
        assertEquals("Software decoder", summary(VideoPlayerView.DECODER));
        assertEquals("HLS (HTTP Live Streaming)", summary(StreamUtils.PROTOCOL_TV));
        // With the default settings, VideoPlayerView builds a VideoPlayerIjk view.
        assertTrue(new VideoPlayerView(activity).getView() instanceof VideoPlayerIjk);

        choose("player", 1);
        // The decoder default is "Software decoder", so row 0 is the hardware one; the protocol
        // rows are 0 for HLS, 1 for RTSP and 2 for RTMP.
        choose(VideoPlayerView.DECODER, 0);
        choose(StreamUtils.PROTOCOL_TV, 1);
        assertEquals("External player", summary("player"));
        assertEquals("Hardware decoder", summary(VideoPlayerView.DECODER));
        assertEquals("RTSP", summary(StreamUtils.PROTOCOL_TV));
        choose(StreamUtils.PROTOCOL_TV, 2);
        assertEquals("RTMP", summary(StreamUtils.PROTOCOL_TV));
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(activity).getString("player", null));
        // After these choices, a new VideoPlayerView builds VideoPlayerAndroid instead.
        assertTrue(new VideoPlayerView(activity).getView() instanceof VideoPlayerAndroid);
        assertEquals("rtmp://stream.example/tv/1?token",
                StreamUtils.checkTvNetworkProtocol(activity, "http://stream.example/tv/1/playlist.m3u8?token"));
    }

    @Test
    public void startChoosesTheSavedLanguageElseTheListedDeviceOneElseEnglish() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // A saved language wins ("uz" over a "ru" device). With none saved, a listed device
        // language is used ("ru"). An unlisted one ("de") falls back to "en".
        String[][] cases = {{"uz", "ru", "uz"}, {"", "ru", "ru"}, {"", "de", "en"}}; // saved, device, chosen
        for (String[] c : cases) {
            sp.edit().putString("language", c[0]).commit();
            RuntimeEnvironment.setQualifiers(c[1]);
            // Each case runs onCreate again and checks that the choice is written back to the
            // preferences and applied both to the resources' configuration and to the default
            // Locale.
            app.onCreate();
            assertEquals(c[2], sp.getString("language", null));
            assertEquals(c[2], app.getResources().getConfiguration().locale.getLanguage());
            assertEquals(c[2], Locale.getDefault().getLanguage());
        }
        // A configuration change, such as a new device language, keeps the saved one.
        RuntimeEnvironment.setQualifiers("ru");
        // The last case left "en" saved, so a change to a "ru" device configuration still gives
        // "en".
        app.onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
        assertEquals("en", app.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void backOpensThePaneWithNothingStackedThenLeaves() throws Exception {
        launch();
        settle();
        // The pane starts open, so the navigation click closes it first.
        navigationButton().performClick();
        settle();
        assertFalse(pane().isOpen());
        // With no section stacked, the first Back only opens the pane and the activity keeps
        // running; the second Back finishes it.
        activity.onBackPressed();
        settle();
        assertTrue(pane().isOpen());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
