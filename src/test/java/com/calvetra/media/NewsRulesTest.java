/*
 * Checks the news screen against a small HTTP portal that the test runs on loopback and installs
 * as the JVM's HTTP proxy, so requests meant for the news host land in its handler. The handler
 * tells list pages, comment lists and sent comments apart by query and body. It records list
 * queries in mRequests, and it can hold comment traffic on the mHold latch or drop page 2 through
 * mDropPage2 while a test works the UI. Each test calls openNews first, which launches the app
 * before starting the portal and waits for page 1. After each test, stopPortal releases any hold
 * and hands the proxy back.
 */
package com.calvetra.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calvetra.AppHarness;
import com.calvetra.R;
import com.calvetra.content.News;
import com.calvetra.dialogs.CommentDialogFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** The news rules against a portal of this test's own, reached as the JVM's proxy. */
public class NewsRulesTest extends AppHarness {
    /**
     * Template for one well-formed post: the id, the title number and the day of January all take
     * the same index, so post 3 is dated 2024-01-03 07:08:09.
     */
    private static final String POST = "{\"id\":%d,\"title\":\"Post %d\",\"date\":\"2024-01-%02d 07:08:09\",\"url\":\"u\","
            + "\"excerpt\":\"e\",\"thumbnail\":\"t\",\"content\":\"<p>c</p>\",\"thumbnail_images\":{\"full\":{\"url\":\"f\"}}}";
    /**
     * Sorted query maps of list-page requests, kept as strings; handler threads fill it, so every
     * access locks the list itself.
     */
    private final List<String> mRequests = new ArrayList<>();
    private HttpServer mPortal;
    /** While set, comment requests and sent comments wait for it. */
    private volatile CountDownLatch mHold;
    /**
     * Method, raw query and body of the last request that carried a body; volatile because a
     * handler thread writes it and the test thread reads it.
     */
    private volatile String mSent;
    /**
     * While true, the portal closes a page-2 request without answering or recording it.
     */
    private volatile boolean mDropPage2;

    private void startPortal() throws Exception {
        // Port 0 lets the system pick a free loopback port, which then becomes http.proxyPort.
        mPortal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mPortal.createContext("/", exchange -> {
            // A TreeMap keeps the keys sorted, so the recorded maps print in a stable order
            // (count, include, json, page) and can be compared as text.
            Map<String, String> params = new TreeMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                // A pair without '=' maps to an empty value; values are percent-decoded, so the
                // include list compares with plain commas.
                params.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
            }
            String body;
            // Read before the branches so that a body alone marks the request as a sent comment.
            String sent = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only comment traffic waits on the latch, so a test can hold comments while list
            // pages still load.
            if ((params.containsKey("p") || !sent.isEmpty()) && mHold != null) {
                try {
                    mHold.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            // Through a proxy the Host header still names the intended host; a request for any
            // other host gets an empty 404.
            if (!exchange.getRequestHeaders().getFirst("Host").startsWith("news.portal.example")) {
                body = null;
            } else if (!sent.isEmpty()) {
                // A POST without a query string records "null" as the query, which the comment
                // test expects.
                mSent = exchange.getRequestMethod() + " " + query + " " + sent;
                // Every sent comment is refused, so the app always gets an error reply to handle.
                body = "{\"status\":\"error\",\"error\":\"Comments are closed.\"}";
            } else if (params.containsKey("p")) {
                body = "{\"status\":\"ok\",\"post\":{\"comments\":[" + ("1".equals(params.get("p"))
                        ? "{\"name\":\"Ben\",\"content\":\"First!\",\"date\":\"2024-01-05 17:08:09\"},"
                        + "{\"name\":\"Cid\",\"content\":\"Second\",\"date\":\"2024-01-06 17:08:09\"}" : "") + "]}}";
            } else if ("2".equals(params.get("page")) && mDropPage2) {
                // Closing without response headers makes the client see a failed connection rather
                // than an HTTP error.
                exchange.close();
                return;
            } else {
                synchronized (mRequests) {
                    mRequests.add(params.toString());
                }
                // Page 1: posts 1 to 9, with post 5 broken; page 2: post 10.
                StringBuilder posts = new StringBuilder();
                // Page 2 starts at 10 and stops once i passes 10, giving one post; page 1 runs
                // from 1 until the break after 9, giving nine entries, and because post 5 lacks
                // most fields the list shows 8.
                for (int i = "2".equals(params.get("page")) ? 10 : 1; i <= 10; i++) {
                    posts.append(i == 5 ? "{\"id\":5,\"title\":\"Broken\"}" : String.format(POST, i, i, i)).append(',');
                    if (i == 9) {
                        break;
                    }
                }
                // The substring drops the trailing comma; "pages" is always 2, which is what ends
                // paging.
                body = "{\"pages\":2,\"posts\":[" + posts.substring(0, posts.length() - 1) + "]}";
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, matching the empty 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        // With a pool thread per exchange, a request held on the latch does not block the requests
        // behind it.
        mPortal.setExecutor(Executors.newCachedThreadPool());
        mPortal.start();
        System.setProperty("http.proxyPort", String.valueOf(mPortal.getAddress().getPort()));
    }

    @After
    public void stopPortal() {
        if (mPortal != null) {
            if (mHold != null) {
                // Releasing the latch first lets any waiting handler thread finish before the
                // server stops.
                mHold.countDown();
            }
            // Points the proxy back at the harness server, so the next test does not reach this
            // stopped portal.
            server.useAsProxy();
            mPortal.stop(0);
        }
    }

    private int requests() {
        synchronized (mRequests) {
            return mRequests.size();
        }
    }

    private ListView news() {
        return (ListView) content().getView().findViewById(android.R.id.list);
    }

    private boolean refreshing() {
        return ((SwipeRefreshLayout) content().getView().findViewById(R.id.swipe_refresh_widget)).isRefreshing();
    }

    private static String text(View view, int id) {
        // Date formats can put a narrow no-break space before AM or PM; replacing it lets
        // assertions use a plain space.
        return ((TextView) view.findViewById(id)).getText().toString().replace('\u202f', ' ');
    }

    /** Opens News from the menu and waits for page 1, whose malformed post is skipped. */
    private void openNews() throws Exception {
        launch();
        // Starting the portal after launch means it only sees the requests made once News is
        // opened.
        startPortal();
        ((ListView) activity.findViewById(R.id.list)).performItemClick(null, 2, 2);
        // Eight rows mean that page 1 arrived and that its broken post was left out.
        waitUntil("page 1", () -> content().getView() != null && news().getCount() == 8 && !refreshing());
    }

    private void scrollToEnd() {
        ListView list = news();
        list.setSelection(list.getCount() - 1);
        idle();
        // Robolectric sends no scroll-state events, so the idle state is fired on the list's own
        // listener; this is what asks for the next page.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void pagesStopAtPagesAndMalformedPostIsSkipped() throws Exception {
        openNews();
        // Post 1's date, 2024-01-01 07:08:09, shows as Jan 1, 2024, 7:08:09 AM.
        assertEquals("Post 1|Date: Jan 1, 2024, 7:08:09 AM", text(news().getChildAt(0), android.R.id.text1) + "|"
                + text(news().getChildAt(0), android.R.id.text2));
        // Positions 0 to 3 hold posts 1 to 4 and post 5 was skipped, so position 4 holds post 6.
        assertEquals("Post 6", ((News) news().getItemAtPosition(4)).getTitle());

        // A dropped connection fails page 2: the next scroll asks for it again.
        mDropPage2 = true;
        scrollToEnd();
        waitUntil("page 2 failed", () -> !refreshing());
        // The failed page adds nothing and stops the refresh indicator, so paging can be retried.
        assertEquals(8, news().getCount());
        mDropPage2 = false;
        scrollToEnd();
        waitUntil("page 2", () -> news().getCount() == 9 && !refreshing());
        // Only two requests appear because the dropped one returned before it was recorded; the
        // second differs only by page=2.
        assertEquals("[{count=10, include=title,excerpt,date,thumbnail,url,thumbnail_images,content,id, json=1}, "
                + "{count=10, include=title,excerpt,date,thumbnail,url,thumbnail_images,content,id, json=1, page=2}]",
                mRequests.toString());
        // "pages" is 2: the end of page 2 asks for nothing more.
        scrollToEnd();
        // This is checked with no wait, since the scroll should start no request at all.
        assertFalse(refreshing());
        assertEquals(2, requests());
    }

    @Test
    public void detailsShowDatesAndCommentsOfTheOpenedPost() throws Exception {
        openNews();
        ViewGroup comments = (ViewGroup) content().getView().findViewById(R.id.comments);
        View header = content().getView().findViewById(R.id.comments_header);

        news().performItemClick(news().getChildAt(0), 0, 0);
        // The date is set at once on the click; the comments come later, through the portal.
        assertEquals("Date: Jan 1, 2024, 7:08:09 AM", text(content().getView(), R.id.sliding_date));
        waitUntil("comments", () -> comments.getChildCount() == 2);
        // The comment dated 2024-01-05 17:08:09 shows in 12-hour form as 5:08:09 PM.
        assertEquals("Ben\nFirst!|Jan 5, 2024, 5:08:09 PM",
                text(comments.getChildAt(0), android.R.id.text1) + "|" + text(comments.getChildAt(0), android.R.id.text2));
        assertEquals("Cid\nSecond|Jan 6, 2024, 5:08:09 PM",
                text(comments.getChildAt(1), android.R.id.text1) + "|" + text(comments.getChildAt(1), android.R.id.text2));

        news().performItemClick(news().getChildAt(1), 1, 1);
        assertEquals("Date: Jan 2, 2024, 7:08:09 AM", text(content().getView(), R.id.sliding_date));
        // Asserted right after the click: switching posts clears the old comments and hides the
        // header before the new post's empty list arrives.
        assertEquals(0, comments.getChildCount());
        assertEquals(View.GONE, header.getVisibility());
        // Ends on a finished load: a request left open would hold the next test's tasks.
        news().performItemClick(news().getChildAt(0), 0, 0);
        waitUntil("comments again", () -> comments.getChildCount() == 2 && header.getVisibility() == View.VISIBLE);
    }

    /** A comment goes in the request body; one still sending when its dialog closes reports nothing. */
    @Test
    public void commentIsPostedAndNothingReportsAfterItsDialogCloses() throws Exception {
        openNews();
        news().performItemClick(news().getChildAt(0), 0, 0);
        waitUntil("comments", () -> ((ViewGroup) content().getView().findViewById(R.id.comments)).getChildCount() == 2);
        ((EditText) content().getView().findViewById(R.id.comment_text)).setText("Nice & short");
        content().getView().findViewById(R.id.send).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(CommentDialogFragment.class.getName());
        MaterialDialog view = (MaterialDialog) dialog.getDialog();
        ((EditText) view.getCustomView().findViewById(R.id.username)).setText("Ann");
        ((EditText) view.getCustomView().findViewById(R.id.email)).setText("ann@mail.example");
        // Set just before sending, so the comment waits in the portal while the dialog is
        // cancelled.
        mHold = new CountDownLatch(1);
        view.getActionButton(DialogAction.POSITIVE).performClick();
        view.getActionButton(DialogAction.NEGATIVE).performClick();
        idle();
        // Either state means the dialog has left the activity before any reply could reach it.
        assertTrue(dialog.isRemoving() || !dialog.isAdded());
        mHold.countDown();
        waitUntil("reply", () -> ((AsyncTask<?, ?, ?>) field(dialog, "mSendComment")).getStatus() == AsyncTask.Status.FINISHED);
        // The body is form-encoded: @ becomes %40, & becomes %26 and spaces become +; post_id is
        // the opened post's id.
        assertEquals("POST null name=Ann&email=ann%40mail.example&post_id=1&content=Nice+%26+short&json=submit_comment", mSent);
        // The portal refused the comment, yet no toast appears because the dialog had already
        // closed.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Comments that arrive once Back has closed the news screen are laid out nowhere. */
    @Test
    public void commentsArrivingAfterTheScreenClosedAreDropped() throws Exception {
        openNews();
        Fragment news = content();
        // Holds the comment request so it is still pending when the screen closes.
        mHold = new CountDownLatch(1);
        news().performItemClick(news().getChildAt(0), 0, 0);
        // Back may first close the details panel, so it is pressed up to three times until another
        // fragment replaces news.
        for (int i = 0; i < 3 && content() == news; i++) {
            activity.onBackPressed();
            idle();
        }
        // A null activity shows the fragment was detached before its comments arrived.
        assertNull(news.getActivity());
        mHold.countDown();
        // The task is read from the fragment's field and must still reach FINISHED, though nothing
        // is left to display its result.
        waitUntil("comments loaded", () -> ((AsyncTask<?, ?, ?>) field(news, "mLoadComments")).getStatus() == AsyncTask.Status.FINISHED);
    }
}
