package com.calvetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.calvetra.api.Channel;
import com.calvetra.content.JsonGuide;
import com.calvetra.dialogs.AlarmDialogFragment;
import com.calvetra.fragments.ClipsFragment;
import com.calvetra.fragments.FilmsFragment;
import com.calvetra.fragments.NewsFragment;
import com.calvetra.fragments.RadioFragment;
import com.calvetra.fragments.SerialsFragment;
import com.calvetra.fragments.SettingsFragment;
import com.calvetra.fragments.TvOnlineFragment;
import com.calvetra.fragments.TvShowsFragment;
import com.calvetra.fragments.VideosFragment;
import com.calvetra.radio.RadioService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Issue 9: the shell (start, menu pane, Back) and the settings screens. */
public class ShellTest extends AppHarness {

    /** Taps an entry of one of the menu pane's lists, as a user does. */
    private void openMenuEntry(int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    /** Lets the fragment transactions and the pane's slide run to their end, drawing frames as the host does. */
    private void settle() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private SlidingPaneLayout pane() {
        return (SlidingPaneLayout) activity.findViewById(R.id.pane_layout);
    }

    private Toolbar toolbar() {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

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
        launch();
        settle();
        assertTrue(pane().isOpen());
        assertTrue(ImageLoader.getInstance().isInited());
        assertFalse(activity.isDeviceConnected());

        activity = Robolectric.buildActivity(CalvetraActivity.class, new Intent(RadioService.ACTION_AUDIO)).setup().get();
        waitUntil("radio", () -> content() instanceof RadioFragment);
        assertEquals("Radio", toolbar().getSubtitle().toString());

        JsonGuide program = new JsonGuide();
        program.setName("Morning news");
        Channel channel = new Channel(Channel.Type.VIDEO);
        channel.setName("News 24");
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
        Class<?>[] sections = {TvOnlineFragment.class, RadioFragment.class, NewsFragment.class, TvShowsFragment.class,
                FilmsFragment.class, SerialsFragment.class, VideosFragment.class, ClipsFragment.class, SettingsFragment.class};
        for (int i = sections.length - 1; i >= 0; i--) {
            openMenuEntry(i < 8 ? R.id.list : R.id.list2, i % 8);
            assertEquals(sections[i], content().getClass());
            assertEquals(menuEntries().get(i), toolbar().getSubtitle().toString());
            assertFalse(pane().isOpen());
        }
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
        openMenuEntry(R.id.list, 0);
        assertSame(shown, content());
        assertFalse(pane().isOpen());
        MaterialMenuDrawable icon = (MaterialMenuDrawable) toolbar().getNavigationIcon();
        assertEquals(MaterialMenuDrawable.IconState.BURGER, icon.getIconState());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        settle();
        assertTrue(pane().isOpen());
        assertEquals(MaterialMenuDrawable.IconState.ARROW, icon.getIconState());
        navigationButton().performClick();
        settle();
        assertFalse(pane().isOpen());

        activity.onBackPressed();
        settle();
        assertTrue(content() instanceof RadioFragment);
        assertFalse(pane().isOpen());
    }
}
