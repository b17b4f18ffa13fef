/*
 * Opens each video section from the menu and checks it through the real fragments: the subtitle,
 * the first title and the item count, the text of a row, picture loading and a recycled holder,
 * paging on scroll, refresh, search and the offline refresh. openSection taps a menu row by its
 * title and waits until rows exist. list() and rows() read the RecyclerView inside the current
 * content fragment, and most steps that load data are awaited with waitUntil.
 */
package com.calvetra.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ImageView;

import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetra.AppHarness;
import com.calvetra.R;
import com.calvetra.api.Video;
import com.calvetra.widget.RecyclerView;

import org.robolectric.shadows.ShadowToast;


import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MediaListTest extends AppHarness {

    /**
     * The menu row is found by its title's index in menuEntries(), and the click is made without a
     * view. The wait covers both the fragment's view not existing yet, when list() returns null,
     * and an adapter that is still empty.
     */
    private void openSection(String title) throws Exception {
        ListView menu = (ListView) activity.findViewById(R.id.list);
        int position = menuEntries().indexOf(title);
        menu.performItemClick(null, position, position);
        waitUntil(title, () -> list() != null && list().getAdapter().getItemCount() > 0);
    }

    private RecyclerView list() {
        return content() == null || content().getView() == null ? null
                : (RecyclerView) content().getView().findViewById(android.R.id.list);
    }

    /**
     * Reads only the rows that are laid out, not every adapter item, each as title|trimmed
     * description|size|date.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.video_title) + "|" + text(row, R.id.video_description).trim() + "|"
                    + text(row, R.id.video_size) + "|" + text(row, R.id.video_date));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void mediaListsPageRefreshAndSearch() throws Exception {
        launch();
        // Each row holds a section title, the title expected in its first row and its item count,
        // for example Serials with "Serial 5: Winter" and 6 items.
        String[][] sections = {{"TV shows", "Show 1: Winter", "8"}, {"Serials", "Serial 5: Winter", "6"},
                {"Videos", "User video 5: River", "5"}, {"Clips", "Clip 4: Market", "4"}};
        for (String[] section : sections) {
            openSection(section[0]);
            assertEquals(section[0], toolbar().getSubtitle().toString());
            assertEquals(section[1], text(list().getChildAt(0), R.id.video_title));
            assertEquals(Integer.parseInt(section[2]), list().getAdapter().getItemCount());
        }

        openSection("Films");
        assertEquals("Film 11: Winter|Film about the winter, part 11.|Size: 18 MB|Date: Dec 22, 2024", rows().get(0));
        ImageView picture = (ImageView) list().getChildAt(0).findViewById(R.id.video_image);
        // The first row's picture loads asynchronously, so the test waits for a drawable to be
        // set.
        waitUntil("picture", () -> picture.getDrawable() != null);
        // A holder recycled for a video without a picture shows none, though the earlier bind's load
        // was posted; the posted work runs once the row is on screen.
        RecyclerView.Adapter adapter = list().getAdapter();
        // A spare holder is bound to position 1, which starts that row's picture load, and is then
        // rebound to position 2, whose picture was cleared through reflection on mVideoList; it
        // must show neither an image nor progress.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list(), 0);
        adapter.bindViewHolder(holder, 1);
        ((List<Video>) field(content(), "mVideoList")).get(2).setPicture("");
        adapter.bindViewHolder(holder, 2);
        assertShowsNoImage(holder.itemView, R.id.video_image, R.id.video_progress);
        assertEquals(20, list().getAdapter().getItemCount());

        // Scrolling to row 19, the last of a 20-item first page, loads page 2, which brings the
        // count to 22.
        list().scrollToPosition(19);
        waitUntil("page 2", () -> list().getAdapter().getItemCount() == 22);

        // Refresh starts again from page 1, so the count drops back to 20.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        waitUntil("page 1 again", () -> list().getAdapter().getItemCount() == 20);

        MenuItem search = toolbar().getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("desert", true);
        // The query "desert" gives 2 results with "Film 2: Desert" first; collapsing the search
        // view brings back the 20 unfiltered items.
        waitUntil("search", () -> list().getAdapter().getItemCount() == 2);
        assertEquals("Film 2: Desert", text(list().getChildAt(0), R.id.video_title));
        search.collapseActionView();
        waitUntil("search closed", () -> list().getAdapter().getItemCount() == 20);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, refresh only shows the "No internet connection" toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        // A pull (the layout turns its spinner on) stops spinning.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) content().getView().findViewById(R.id.swipe_refresh_widget);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) content()).onRefresh();
        assertFalse(swipe.isRefreshing());
    }

    private Toolbar toolbar() {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }
}
