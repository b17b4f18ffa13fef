/*
 * Drives the news screen against the harness's own news data: paging, refresh and search in the
 * list, then a post's details with its picture, comments and sliding panel, then sending a comment
 * through the dialog. openNews picks the News menu entry by its label and waits for the first
 * rows. The other helpers read the list and its refresh state from whichever fragment is the
 * current content. scrollToEnd and frames stand in for the user's fling and for the drawing that
 * moves the panel, since neither happens by itself under Robolectric.
 */
package com.calvetra.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calvetra.AppHarness;
import com.calvetra.R;
import com.calvetra.content.News;
import com.calvetra.dialogs.CommentDialogFragment;
import com.calvetra.fragments.NewsFragment;
import com.calvetra.fragments.TvOnlineFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;


import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class NewsTest extends AppHarness {

    private ListView openNews() throws Exception {
        ListView menu = (ListView) activity.findViewById(R.id.list);
        int position = menuEntries().indexOf("News");
        menu.performItemClick(null, position, position);
        // Waits for items in the adapter and also for laid-out rows, since the tests read row
        // views right away.
        waitUntil("news", () -> news() != null && news().getCount() > 0 && news().getChildCount() > 0);
        return news();
    }

    private ListView news() {
        // Returns null while no fragment or view exists yet, so waitUntil can poll it from the
        // start.
        return content() == null || content().getView() == null ? null
                : (ListView) content().getView().findViewById(android.R.id.list);
    }

    private static String row(View row) {
        return text(row, android.R.id.text1) + "|" + text(row, android.R.id.text2) + "|" + text(row, R.id.description);
    }

    private static String text(View row, int id) {
        // Narrow no-break spaces from date formats become plain spaces and padding is trimmed, so
        // rows compare as plain text.
        return ((TextView) row.findViewById(id)).getText().toString().replace('\u202f', ' ').trim();
    }

    /** The user's fling that comes to rest at the end of the list. */
    private void scrollToEnd(ListView list) throws Exception {
        list.setSelection(list.getCount() - 1);
        idle();
        // Robolectric sends no scroll-state events, so the idle state is fired on the list's own
        // listener to ask for the next page.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private void waitForCount(ListView list, int count) throws Exception {
        // Both checks are needed: the count alone could match while another load is still running.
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
        // Pages hold ten posts each, so the list grows to 10, then 20, then 25 with the last five.
        waitForCount(list, 10);
        // The newest post comes first; the row joins title, date and description.
        assertEquals("Weather: story number 25|Date: May 25, 2024, 1:55:00 PM|Description: Short summary of the weather story 25.",
                row(list.getChildAt(0)));
        ImageView thumbnail = (ImageView) list.getChildAt(0).findViewById(R.id.list_item_image);
        waitUntil("thumbnail", () -> thumbnail.getDrawable() != null);
        // A row recycled for a post without a thumbnail shows none, though the earlier bind's load was
        // posted; the posted work runs once the row is on screen.
        View recycled = list.getAdapter().getView(1, null, list);
        ((News) list.getItemAtPosition(2)).setThumbnail("");
        list.getAdapter().getView(2, recycled, list);
        assertShowsNoImage(recycled, R.id.list_item_image, android.R.id.progress);

        scrollToEnd(list);
        waitForCount(list, 20);
        scrollToEnd(list);
        waitForCount(list, 25);
        // With story 25 at position 0 and story 1 at 24, position p holds story 25 minus p.
        assertEquals("Weather: story number 1", ((News) list.getItemAtPosition(24)).getTitle());

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // A refresh drops the extra pages and reloads page 1 only.
        waitForCount(list, 10);

        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("story number 2", true);
        // A submitted query replaces the list with its matches, here seven posts.
        waitForCount(list, 7);
        assertEquals("Weather: story number 25", text(list.getChildAt(0), android.R.id.text1));
        search.collapseActionView();
        // Collapsing the search restores the unfiltered first page.
        waitForCount(list, 10);
        scrollToEnd(list);
        waitForCount(list, 20);
        // Paging works again after the search: position 9 holds story 25 − 9 = 16, and position 19
        // holds story 6.
        assertEquals("Football: story number 16", ((News) list.getItemAtPosition(9)).getTitle());
        assertEquals("Economy: story number 6", ((News) list.getItemAtPosition(19)).getTitle());
    }

    /** The host's part: the frames that draw the panel while it slides. */
    private static void frames(View panel) {
        // Sixty 16 ms steps move the clock about a second, and computeScroll after each step moves
        // the panel as drawn frames would.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            panel.computeScroll();
        }
    }

    private View details(int id) {
        return content().getView().findViewById(id);
    }

    @Test
    public void postShowsContentPictureAndCommentsAndBackCollapses() throws Exception {
        launch();
        ListView list = openNews();
        list.performItemClick(list.getChildAt(0), 0, 0);
        WebView web = (WebView) details(R.id.webView);
        // Only the end of the loaded data is checked, where the post's own HTML sits.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.endsWith(
                "<p>Full text of the weather story 25.</p><p>More details follow here.</p>"));
        assertEquals("Weather: story number 25|Date: May 25, 2024, 1:55:00 PM",
                text(details(R.id.sliding_layout), R.id.sliding_title) + "|" + text(details(R.id.sliding_layout), R.id.sliding_date));
        ImageView picture = (ImageView) details(R.id.thumbnail);
        waitUntil("picture", () -> picture.getDrawable() != null);
        ViewGroup comments = (ViewGroup) details(R.id.comments);
        waitUntil("comments", () -> comments.getChildCount() == 1);
        assertEquals(View.VISIBLE, details(R.id.comments_header).getVisibility());
        assertEquals("Anna\nGood news, thank you.|May 25, 2024, 8:00:00 PM", text(comments.getChildAt(0), android.R.id.text1)
                + "|" + text(comments.getChildAt(0), android.R.id.text2));
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) details(R.id.sliding_layout);
        // The panel opens by sliding, so it only reaches EXPANDED after the frames have run.
        frames(panel);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());

        // The first Back only collapses the panel and keeps the news screen; the second Back
        // leaves News.
        activity.onBackPressed();
        frames(panel);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        assertTrue(content() instanceof NewsFragment);
        activity.onBackPressed();
        idle();
        assertTrue(content() instanceof TvOnlineFragment);
    }

    @Test
    public void typedCommentIsSentWithNameAndEmail() throws Exception {
        launch();
        ListView list = openNews();
        list.performItemClick(list.getChildAt(2), 2, 2);
        ViewGroup comments = (ViewGroup) details(R.id.comments);
        // With the comment field empty, Send opens no dialog.
        details(R.id.send).performClick();
        idle();
        assertNull(commentDialog());

        ((EditText) details(R.id.comment_text)).setText("Thanks for the story.");
        details(R.id.send).performClick();
        idle();
        MaterialDialog dialog = (MaterialDialog) commentDialog().getDialog();
        View send = dialog.getActionButton(DialogAction.POSITIVE);
        EditText name = (EditText) dialog.getCustomView().findViewById(R.id.username);
        EditText email = (EditText) dialog.getCustomView().findViewById(R.id.email);
        // Send stays disabled until both name and email hold text; any text enables it, as "anna"
        // shows.
        assertFalse(send.isEnabled());
        name.setText("Anna");
        assertFalse(send.isEnabled());
        email.setText("anna");
        assertTrue(send.isEnabled());
        send.performClick();
        // The fields are disabled while sending and enabled again once the reply comes back; here
        // the reply is the server's refusal of "anna".
        waitUntil("error", () -> email.isEnabled());
        assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
        assertTrue(name.isEnabled() && send.isEnabled());

        email.setText("anna@mail.example");
        send.performClick();
        // A valid address is accepted and the dialog closes itself.
        waitUntil("dialog closed", () -> commentDialog() == null);

        // Anna's comments are approved at once: the post now lists this one.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Opening another post and then this one again reloads its comments from the server.
        list.performItemClick(list.getChildAt(2), 2, 2);
        waitUntil("comment", () -> comments.getChildCount() == 1);
        assertEquals("Anna\nThanks for the story.", text(comments.getChildAt(0), android.R.id.text1));
    }

    private DialogFragment commentDialog() {
        // Idles first so that pending fragment transactions have run before the lookup.
        idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(CommentDialogFragment.class.getName());
    }
}
