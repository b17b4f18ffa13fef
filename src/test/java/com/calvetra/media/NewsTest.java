package com.calvetra.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetra.AppHarness;
import com.calvetra.R;
import com.calvetra.content.News;

import org.junit.Test;

public class NewsTest extends AppHarness {

    private ListView openNews() throws Exception {
        ListView menu = (ListView) activity.findViewById(R.id.list);
        int position = menuEntries().indexOf("News");
        menu.performItemClick(null, position, position);
        waitUntil("news", () -> news() != null && news().getCount() > 0 && news().getChildCount() > 0);
        return news();
    }

    private ListView news() {
        return content() == null || content().getView() == null ? null
                : (ListView) content().getView().findViewById(android.R.id.list);
    }

    private static String row(View row) {
        return text(row, android.R.id.text1) + "|" + text(row, android.R.id.text2) + "|" + text(row, R.id.description);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString().trim();
    }

    /** The user's fling that comes to rest at the end of the list. */
    private void scrollToEnd(ListView list) throws Exception {
        list.setSelection(list.getCount() - 1);
        idle();
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private void waitForCount(ListView list, int count) throws Exception {
        waitUntil(count + " posts", () -> list.getCount() == count && !refreshing());
    }

    private boolean refreshing() {
        return ((SwipeRefreshLayout) content().getView().findViewById(R.id.swipe_refresh_widget)).isRefreshing();
    }

    @Test
    public void newsListPagesRefreshesAndSearches() throws Exception {
        launch();
        ListView list = openNews();
        assertEquals("News", ((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle().toString());
        waitForCount(list, 10);
        assertEquals("Weather: story number 25|Date: May 25, 2024, 1:55:00 PM|Description: Short summary of the weather story 25.",
                row(list.getChildAt(0)));
        ImageView thumbnail = (ImageView) list.getChildAt(0).findViewById(R.id.list_item_image);
        waitUntil("thumbnail", () -> thumbnail.getDrawable() != null);

        scrollToEnd(list);
        waitForCount(list, 20);
        scrollToEnd(list);
        waitForCount(list, 25);
        assertEquals("Weather: story number 1", ((News) list.getItemAtPosition(24)).getTitle());

        shadowOf(activity).clickMenuItem(R.id.refresh);
        waitForCount(list, 10);

        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("story number 2", true);
        waitForCount(list, 7);
        assertEquals("Weather: story number 25", text(list.getChildAt(0), android.R.id.text1));
        search.collapseActionView();
        waitForCount(list, 10);
        scrollToEnd(list);
        waitForCount(list, 20);
        assertEquals("Football: story number 16", ((News) list.getItemAtPosition(9)).getTitle());
        assertEquals("Economy: story number 6", ((News) list.getItemAtPosition(19)).getTitle());
    }
}
