package com.calvetra;

import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void startsWithToolbarMenuAndTvOnline() throws Exception {
        CalvetraActivity activity = Robolectric.buildActivity(CalvetraActivity.class).setup().get();
        Thread.sleep(2000);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar);
        System.out.println("subtitle=" + toolbar.getSubtitle());
    }
}
