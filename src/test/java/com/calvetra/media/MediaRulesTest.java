/*
 * Swaps the static service field of Calvetra for a dynamic proxy, so that video list requests are
 * recorded instead of sent and the test answers them by hand in any order. This checks the paging
 * parameters, that no new page request is made while one is pending, that an answer to a page
 * requested before a search is dropped, and that a failed page is requested again. restoreService
 * puts the real service back after each test. A second test checks that Video strips HTML from its
 * texts and survives a Parcel round trip, including absent fields.
 */
package com.calvetra.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Parcel;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import com.calvetra.AppHarness;
import com.calvetra.R;
import com.calvetra.api.Calvetra;
import com.calvetra.api.CalvetraService;
import com.calvetra.api.Video;
import com.calvetra.api.Videos;
import com.calvetra.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import retrofit.Callback;
import retrofit.RetrofitError;

public class MediaRulesTest extends AppHarness {
    /**
     * Each entry is the sorted parameter map of one intercepted request, and the callback at the
     * same index in mCallbacks answers that request.
     */
    private final List<String> mRequests = new ArrayList<>();
    private final List<Callback<Videos>> mCallbacks = new ArrayList<>();
    /**
     * The real service. It stays null unless holdVideoRequests ran, so restoreService changes
     * nothing in tests that kept the real service.
     */
    private Object mService;

    /** Keeps each video list request with its parameters; the test answers it. */
    @SuppressWarnings("unchecked")
    private void holdVideoRequests() throws Exception {
        // The static field is replaced through reflection. Only the two-argument getVideoList is
        // held back, returning null with nothing sent; every other call is forwarded to the real
        // service. A TreeMap orders the keys, so the map prints the same every time, for example
        // {page=1, size=20, type=movies}.
        Field field = Calvetra.class.getDeclaredField("service");
        field.setAccessible(true);
        mService = Calvetra.getService();
        field.set(null, Proxy.newProxyInstance(CalvetraService.class.getClassLoader(),
                new Class<?>[]{CalvetraService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getVideoList") && args.length == 2) {
                        mRequests.add(new TreeMap<>((Map<String, String>) args[0]).toString());
                        mCallbacks.add((Callback<Videos>) args[1]);
                        return null;
                    }
                    return method.invoke(mService, args);
                }));
    }

    @After
    public void restoreService() throws Exception {
        if (mService != null) {
            Field field = Calvetra.class.getDeclaredField("service");
            field.setAccessible(true);
            field.set(null, mService);
        }
    }

    /**
     * Answers the newest held request.
     */
    private void answer(int count) {
        answer(mCallbacks.size() - 1, count);
    }

    /**
     * Answers the request at this index with count videos titled "Video 0" onward, passing no
     * response, and then lets the UI catch up.
     */
    private void answer(int request, int count) {
        List<Video> videos = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Video video = new Video();
            video.setTitle("Video " + i);
            videos.add(video);
        }
        mCallbacks.get(request).success(new Videos(videos), null);
        idle();
    }

    private RecyclerView list() {
        return (RecyclerView) content().getView().findViewById(android.R.id.list);
    }

    private void scrollTo(int position) {
        list().scrollToPosition(position);
        idle();
    }

    private String last() {
        return mRequests.get(mRequests.size() - 1);
    }

    @Test
    public void pagesSearchAndOneRequestInFlight() throws Exception {
        launch();
        holdVideoRequests();
        ListView menu = (ListView) activity.findViewById(R.id.list);
        // Menu row 4 opens the films section.
        menu.performItemClick(null, 4, 4);
        waitUntil("films", () -> mRequests.size() == 1);
        assertEquals("{page=1, size=20, type=movies}", last());
        answer(20);
        // The top of a full page does not ask for the next one.
        scrollTo(5);
        assertEquals(1, mRequests.size());
        scrollTo(19);
        assertEquals("{page=2, size=20, type=movies}", last());
        // While page 2 is still pending, neither a fresh scroll to the end nor a refresh sends
        // another request, so the count stays at 2.
        scrollTo(10);
        scrollTo(19);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(2, mRequests.size());
        answer(20);
        // Page 2's answer is added after page 1, giving 40 items.
        assertEquals(40, list().getAdapter().getItemCount());

        // A search sent while page 3 loads: page 3's late answer is dropped.
        scrollTo(39);
        assertEquals("{page=3, size=20, type=movies}", last());
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("road trip", true);
        assertEquals("{page=1, search=road trip, size=20, type=movies}", last());
        assertEquals(0, list().getAdapter().getItemCount());
        answer(mCallbacks.size() - 2, 20);
        assertEquals(0, list().getAdapter().getItemCount());
        answer(20);
        // Scrolling to the top first makes the move to row 19 a new scroll; the request keeps the
        // search parameter, and an empty page is sent back.
        scrollTo(0);
        scrollTo(19);
        assertEquals("{page=2, search=road trip, size=20, type=movies}", last());
        answer(0);

        // Refresh closes the search, which reloads page 1 without the query.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertFalse(search.isActionViewExpanded());
        assertEquals("{page=1, size=20, type=movies}", last());
        answer(20);
        scrollTo(0);
        scrollTo(19);
        assertEquals("{page=2, size=20, type=movies}", last());
        // Seven requests so far: pages 1 to 3, search pages 1 and 2, and pages 1 and 2 after the
        // refresh.
        assertEquals(7, mRequests.size());

        // A failed page is asked for again by the next scroll.
        mCallbacks.get(mCallbacks.size() - 1).failure(RetrofitError.networkError("http://api.content.example",
                new IOException("offline")));
        scrollTo(0);
        scrollTo(19);
        assertEquals("{page=2, size=20, type=movies}", last());
        assertEquals(8, mRequests.size());
    }

    @Test
    public void videoTextFromHtmlAndParcelRoundTrip() {
        Video video = new Video();
        // Setting the title and description removes the tags and turns entities into characters;
        // the description is compared after trim().
        video.setTitle("Tom &amp; Jerry <b>live</b>");
        video.setDescription("<p>First &lt;line&gt;</p>");
        assertEquals("Tom & Jerry live", video.getTitle());
        assertEquals("First <line>", video.getDescription().trim());
        video.setPath("http://stream.example/videos/7.mp4");
        video.setPicture("http://img.example/videos/7.jpg");
        video.setSize("1048576");
        video.setDate(new Date(1700000000000L));
        video.setHolderId(11);

        Parcel parcel = Parcel.obtain();
        video.writeToParcel(parcel, 0);
        // Reading has to start again from position 0 after writing. The copy keeps all seven
        // fields, with the date as epoch milliseconds.
        parcel.setDataPosition(0);
        Video copy = Video.CREATOR.createFromParcel(parcel);
        assertEquals("Tom & Jerry live|First <line>|http://stream.example/videos/7.mp4|http://img.example/videos/7.jpg|1048576|1700000000000|11",
                copy.getTitle() + "|" + copy.getDescription().trim() + "|" + copy.getPath() + "|" + copy.getPicture()
                        + "|" + copy.getSize() + "|" + copy.getDate().getTime() + "|" + copy.getHolderId());

        // An empty title, a null description and a null date come back as absent: each has...()
        // check is false and getTitle() returns null, not "".
        video.setTitle("");
        video.setDescription(null);
        video.setDate(null);
        parcel = Parcel.obtain();
        video.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        copy = Video.CREATOR.createFromParcel(parcel);
        assertFalse(copy.hasTitle() || copy.hasDescription() || copy.hasDate());
        assertNull(copy.getTitle());
    }
}
