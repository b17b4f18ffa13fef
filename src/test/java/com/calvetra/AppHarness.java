package com.calvetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetra.content.ChannelsAdapter;
import com.calvetra.fragments.MenuFragment;
import com.calvetra.stubserver.StubServer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the app as its users do: CalvetraActivity in Robolectric, talking over HTTP to the
 * replacement server in stubs/, which this JVM reaches as its proxy.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected static StubServer server;

    protected ActivityController<CalvetraActivity> controller;
    protected CalvetraActivity activity;

    @Before
    public void startServer() throws Exception {
        synchronized (AppHarness.class) {
            if (server == null) {
                server = new StubServer();
                server.start();
            }
            server.useAsProxy();
        }
    }

    /** Starts the launcher activity and waits until the login check has put content in place. */
    protected CalvetraActivity launch() throws Exception {
        controller = Robolectric.buildActivity(CalvetraActivity.class).setup();
        activity = controller.get();
        waitUntil("content attached", () -> content() != null);
        return activity;
    }

    protected Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Runs the main looper while background tasks work, until the condition holds. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            java.lang.Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** The channel grid's sections as "header: name, name" lines, read through its adapter. */
    protected List<String> channelSections() throws Exception {
        StickyGridHeadersGridView grid = (StickyGridHeadersGridView) activity.findViewById(R.id.channels_grid);
        waitUntil("channels", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        ChannelsAdapter adapter = (ChannelsAdapter) field(content(), "mAdapter");
        List<String> sections = new ArrayList<>();
        int position = 0;
        for (int h = 0; h < adapter.getNumHeaders(); h++) {
            View header = adapter.getHeaderView(h, null, grid);
            StringBuilder line = new StringBuilder(((TextView) header.findViewById(android.R.id.text1)).getText());
            for (int i = 0; i < adapter.getCountForHeader(h); i++) {
                line.append(i == 0 ? ": " : ", ").append(adapter.getItem(position++).getName());
            }
            sections.add(line.toString());
        }
        return sections;
    }

    /** The titles of the menu pane's entries, both lists. */
    protected List<String> menuEntries() {
        List<String> entries = new ArrayList<>();
        for (int id : new int[]{R.id.list, R.id.list2}) {
            ListAdapter adapter = ((ListView) activity.findViewById(id)).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                entries.add(activity.getString(((MenuFragment.MenuItem) adapter.getItem(i)).getTitle()));
            }
        }
        return entries;
    }

    /**
     * Puts a row that was bound twice on screen, so the work its binds posted runs, and checks that
     * it shows no picture and no spinner and has no image load left for it.
     */
    protected void assertShowsNoImage(View row, int imageId, int progressId) {
        ViewGroup screen = (ViewGroup) activity.findViewById(android.R.id.content);
        screen.addView(row);
        idle();
        ImageView image = (ImageView) row.findViewById(imageId);
        assertNull(ImageLoader.getInstance().getLoadingUriForView(image));
        assertTrue(image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() == null);
        assertEquals(View.GONE, row.findViewById(progressId).getVisibility());
        screen.removeView(row);
    }

    /** Reads a field of the app's own classes that the test needs to look through. */
    protected static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    protected static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
