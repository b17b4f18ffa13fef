package com.calvetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calvetra.content.ChannelsAdapter;
import com.calvetra.fragments.RadioFragment;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Issue 5: the radio list, its playback through RadioService and the radio settings. */
public class RadioTest extends AppHarness {

    /** Taps an entry of the menu pane's first list, as a user does. */
    private void openMenuEntry(int position) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private View channelView(int position) throws Exception {
        ChannelsAdapter adapter = (ChannelsAdapter) field(content(), "mAdapter");
        return adapter.getView(position, null, (ViewGroup) activity.findViewById(R.id.channels_grid));
    }

    /** Taps the channel at this grid position through the view the adapter binds. */
    private void tapChannel(int position) throws Exception {
        channelView(position).performClick();
        idle();
    }

    private void openRadio() throws Exception {
        launch();
        openMenuEntry(1);
        assertTrue(content() instanceof RadioFragment);
        waitUntil("stations", () -> channelSections().size() == 2);
    }

    @Test
    public void radioListKeepsFavoritesAndRefusesPaidStations() throws Exception {
        openRadio();
        assertEquals(Arrays.asList("Stations: Radio One, Jazz Wave", "Paid: Classic Plus"), channelSections());

        channelView(1).performLongClick();
        assertEquals(Arrays.asList("Favorites: Jazz Wave", "Stations: Radio One", "Paid: Classic Plus"),
                channelSections());
        assertEquals("102", activity.getSharedPreferences("favorite_channels_radio", Context.MODE_PRIVATE)
                .getString("favorite_channels", null));

        tapChannel(2);
        assertEquals(activity.getString(R.string.error_radio_1), ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        tapChannel(0);
        assertEquals(activity.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
    }
}
