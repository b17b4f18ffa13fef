package com.calvetra.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetra.AppHarness;
import com.calvetra.R;
import com.calvetra.content.News;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The news rules against a portal of this test's own, reached as the JVM's proxy. */
public class NewsRulesTest extends AppHarness {
    private static final String POST = "{\"id\":%d,\"title\":\"Post %d\",\"date\":\"2024-01-%02d 07:08:09\",\"url\":\"u\","
            + "\"excerpt\":\"e\",\"thumbnail\":\"t\",\"content\":\"<p>c</p>\",\"thumbnail_images\":{\"full\":{\"url\":\"f\"}}}";
    private final List<String> mRequests = new ArrayList<>();
    private HttpServer mPortal;

    private void startPortal() throws Exception {
        mPortal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mPortal.createContext("/", exchange -> {
            Map<String, String> params = new TreeMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
            }
            String body;
            if (!exchange.getRequestHeaders().getFirst("Host").startsWith("news.portal.example")) {
                body = null;
            } else if (params.containsKey("p")) {
                body = "{\"status\":\"ok\",\"post\":{\"comments\":[" + ("1".equals(params.get("p"))
                        ? "{\"name\":\"Ben\",\"content\":\"First!\",\"date\":\"2024-01-05 17:08:09\"}" : "") + "]}}";
            } else {
                synchronized (mRequests) {
                    mRequests.add(params.toString());
                }
                // Page 1: posts 1 to 9, with post 5 broken; page 2: post 10.
                StringBuilder posts = new StringBuilder();
                for (int i = "2".equals(params.get("page")) ? 10 : 1; i <= 10; i++) {
                    posts.append(i == 5 ? "{\"id\":5,\"title\":\"Broken\"}" : String.format(POST, i, i, i)).append(',');
                    if (i == 9) {
                        break;
                    }
                }
                body = "{\"pages\":2,\"posts\":[" + posts.substring(0, posts.length() - 1) + "]}";
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        mPortal.start();
        System.setProperty("http.proxyPort", String.valueOf(mPortal.getAddress().getPort()));
    }

    @After
    public void stopPortal() {
        if (mPortal != null) {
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
        return ((TextView) view.findViewById(id)).getText().toString().replace('\u202f', ' ');
    }

    private void scrollToEnd() {
        ListView list = news();
        list.setSelection(list.getCount() - 1);
        idle();
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void pagesStopAtPagesAndMalformedPostIsSkipped() throws Exception {
        launch();
        startPortal();
        ((ListView) activity.findViewById(R.id.list)).performItemClick(null, 2, 2);
        waitUntil("page 1", () -> content().getView() != null && news().getChildCount() > 0 && !refreshing());
        assertEquals(8, news().getCount());
        assertEquals("Post 1|Date: Jan 1, 2024, 7:08:09 AM", text(news().getChildAt(0), android.R.id.text1) + "|"
                + text(news().getChildAt(0), android.R.id.text2));
        assertEquals("Post 6", ((News) news().getItemAtPosition(4)).getTitle());

        scrollToEnd();
        waitUntil("page 2", () -> news().getCount() == 9 && !refreshing());
        assertEquals("[{count=10, include=title,excerpt,date,thumbnail,url,thumbnail_images,content,id, json=1}, "
                + "{count=10, include=title,excerpt,date,thumbnail,url,thumbnail_images,content,id, json=1, page=2}]",
                mRequests.toString());
        // "pages" is 2: the end of page 2 asks for nothing more.
        scrollToEnd();
        assertFalse(refreshing());
        assertEquals(2, requests());
    }

    @Test
    public void detailsShowDatesAndCommentsOfTheOpenedPost() throws Exception {
        launch();
        startPortal();
        ((ListView) activity.findViewById(R.id.list)).performItemClick(null, 2, 2);
        waitUntil("page 1", () -> content().getView() != null && news().getCount() == 8 && !refreshing());
        ViewGroup comments = (ViewGroup) content().getView().findViewById(R.id.comments);
        View header = content().getView().findViewById(R.id.comments_header);

        news().performItemClick(news().getChildAt(0), 0, 0);
        assertEquals("Date: Jan 1, 2024, 7:08:09 AM", text(content().getView(), R.id.sliding_date));
        waitUntil("comments", () -> comments.getChildCount() == 1);
        assertEquals("Ben\nFirst!|Jan 5, 2024, 5:08:09 PM",
                text(comments.getChildAt(0), android.R.id.text1) + "|" + text(comments.getChildAt(0), android.R.id.text2));

        news().performItemClick(news().getChildAt(1), 1, 1);
        assertEquals("Date: Jan 2, 2024, 7:08:09 AM", text(content().getView(), R.id.sliding_date));
        assertEquals(0, comments.getChildCount());
        assertEquals(View.GONE, header.getVisibility());
        // Ends on a finished load: a request left open would hold the next test's tasks.
        news().performItemClick(news().getChildAt(0), 0, 0);
        waitUntil("comments again", () -> comments.getChildCount() == 1 && header.getVisibility() == View.VISIBLE);
    }
}
