package com.calvetra;

import static org.junit.Assert.fail;

import android.os.Looper;
import android.support.v4.app.Fragment;

import com.calvetra.stubserver.StubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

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

    protected static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
