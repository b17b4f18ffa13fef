/*
 * Launches the app against the stub server and checks the first screen: a shown toolbar with the
 * Online TV subtitle, the nine titles of both menu lists in order, and the TV grid's two sections.
 */
package com.calvetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;

import com.calvetra.fragments.TvOnlineFragment;

import java.util.Arrays;

import org.junit.Test;

public class LaunchTest extends AppHarness {
    @Test
    public void startsWithToolbarMenuAndTvOnlineGrid() throws Exception {
        launch();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.isShown());
        assertEquals(Arrays.asList("Online TV", "Radio", "News", "TV shows", "Films", "Serials", "Videos",
                "Clips", "Settings"), menuEntries());
        assertTrue(content() instanceof TvOnlineFragment);
        // Paid channels form their own section, placed after the free ones.
        assertEquals(Arrays.asList("Channels: Sport One, News 24, Kids Club, Discovery World",
                "Paid: Cinema HD, Music Box"), channelSections());
        assertEquals("Online TV", toolbar.getSubtitle().toString());
    }
}
