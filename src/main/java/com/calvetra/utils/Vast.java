package com.calvetra.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One VAST document: the linear ad's media file, duration, skip times, click-through, impressions,
 * tracking events and extensions (Extension elements by their type). A wrapper names the next
 * document in VASTAdTagURI; once that is fetched and set with setWrapper, its values fill in what
 * this document lacks, and its impressions and trackings are sent together with this one's.
 */
public class Vast {
    private static final String TAG = "Vast";

    /** Tracking event names by the codes the player passes to getTrackingList. */
    private static final String[] EVENTS = {
            null, null, "start", "firstQuartile", "midpoint", "thirdQuartile", "complete",
            "mute", "unmute", "pause", "resume", "creativeView", "fullscreen", "skip"};

    private String mMediaFileUrl;
    private String mDuration;
    private String mClickThroughUrl;
    private String mWrapperUrl;
    /** From the "skipTime" extension, in ms; Long.MAX_VALUE when not set. */
    private long mSkipTime = Long.MAX_VALUE;
    /** From the Linear skipoffset attribute, in ms; Long.MAX_VALUE when not set. */
    private long mSkipOffset = Long.MAX_VALUE;
    private final List<String> mImpressions = new ArrayList<>();
    private final Map<String, List<String>> mTrackings = new HashMap<>();
    private final Map<String, String> mExtensions = new HashMap<>();
    private final Set<Integer> mTrackedEvents = new HashSet<>();
    private Vast mWrapper;

    /**
     * A document that does not parse gives a Vast without media file, which the player skips.
     */
    public Vast(String xml) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
            parse(doc.getDocumentElement());
        } catch (Exception e) {
            Log.e(TAG, "parse", e);
        }
    }

    private void parse(Element root) {
        for (Element e : elements(root, "Impression")) {
            addText(mImpressions, e);
        }
        for (Element e : elements(root, "Extension")) {
            String type = e.getAttribute("type");
            if (!TextUtils.isEmpty(type) && !mExtensions.containsKey(type)) {
                mExtensions.put(type, text(e));
            }
        }
        mWrapperUrl = firstText(root, "VASTAdTagURI");

        for (Element linear : elements(root, "Linear")) {
            if (mDuration == null) {
                mDuration = firstText(linear, "Duration");
            }
            if (mClickThroughUrl == null) {
                mClickThroughUrl = firstText(linear, "ClickThrough");
            }
            if (mMediaFileUrl == null) {
                for (Element mediaFile : elements(linear, "MediaFile")) {
                    String url = text(mediaFile);
                    if (!TextUtils.isEmpty(url) && !"VPAID".equalsIgnoreCase(mediaFile.getAttribute("apiFramework"))) {
                        mMediaFileUrl = url;
                        break;
                    }
                }
            }
            if (mSkipOffset == Long.MAX_VALUE) {
                mSkipOffset = parseTime(linear.getAttribute("skipoffset"), mDuration);
            }
            for (Element tracking : elements(linear, "Tracking")) {
                String event = tracking.getAttribute("event");
                List<String> list = mTrackings.get(event);
                if (list == null) {
                    list = new ArrayList<>();
                    mTrackings.put(event, list);
                }
                addText(list, tracking);
            }
        }
        mSkipTime = parseTime(mExtensions.get("skipTime"), mDuration);
    }

    /**
     * "HH:MM:SS", "HH:MM:SS.mmm" or "MM:SS" give ms; "n%" is that share of the duration.
     * Anything else gives Long.MAX_VALUE.
     */
    private static long parseTime(String value, String duration) {
        if (TextUtils.isEmpty(value)) {
            return Long.MAX_VALUE;
        }
        value = value.trim();
        try {
            if (value.endsWith("%")) {
                long total = parseTime(duration, null);
                if (total == Long.MAX_VALUE) {
                    return Long.MAX_VALUE;
                }
                double percent = Double.parseDouble(value.substring(0, value.length() - 1));
                return Math.round(total * percent / 100);
            }
            double seconds = 0;
            for (String part : value.split(":")) {
                seconds = seconds * 60 + Double.parseDouble(part);
            }
            return Math.round(seconds * 1000);
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    private static List<Element> elements(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        List<Element> list = new ArrayList<>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static String text(Element e) {
        return e.getTextContent().trim();
    }

    private static String firstText(Element parent, String name) {
        for (Element e : elements(parent, name)) {
            String text = text(e);
            if (!TextUtils.isEmpty(text)) {
                return text;
            }
        }
        return null;
    }

    private static void addText(List<String> list, Element e) {
        String text = text(e);
        if (!TextUtils.isEmpty(text)) {
            list.add(text);
        }
    }

    public boolean hasWrapperUrl() {
        return !TextUtils.isEmpty(mWrapperUrl);
    }

    public String getWrapperUrl() {
        return mWrapperUrl;
    }

    /** Sets the document fetched from this one's VASTAdTagURI. */
    public void setWrapper(Vast wrapper) {
        mWrapper = wrapper;
    }

    public String getMediaFileUrl() {
        if (TextUtils.isEmpty(mMediaFileUrl) && mWrapper != null) {
            return mWrapper.getMediaFileUrl();
        }
        return mMediaFileUrl;
    }

    /** The Duration as written, e.g. "00:00:30". */
    public String getDuration() {
        if (TextUtils.isEmpty(mDuration) && mWrapper != null) {
            return mWrapper.getDuration();
        }
        return mDuration;
    }

    public String getClickThroughUrl() {
        if (TextUtils.isEmpty(mClickThroughUrl) && mWrapper != null) {
            return mWrapper.getClickThroughUrl();
        }
        return mClickThroughUrl;
    }

    /** Text of the Extension with this type, or null. */
    public String getExtension(String type) {
        String value = mExtensions.get(type);
        if (TextUtils.isEmpty(value) && mWrapper != null) {
            return mWrapper.getExtension(type);
        }
        return value;
    }

    /** Clickable unless an "isClickable" extension says "0" or "false". */
    public boolean isClickable() {
        String value = getExtension("isClickable");
        return !"0".equals(value) && !"false".equalsIgnoreCase(value);
    }

    public long getSkipTime() {
        if (mSkipTime == Long.MAX_VALUE && mWrapper != null) {
            return mWrapper.getSkipTime();
        }
        return mSkipTime;
    }

    public long getSkipOffset() {
        if (mSkipOffset == Long.MAX_VALUE && mWrapper != null) {
            return mWrapper.getSkipOffset();
        }
        return mSkipOffset;
    }

    public List<String> getImpressionTrackerUrls() {
        List<String> list = new ArrayList<>(mImpressions);
        if (mWrapper != null) {
            list.addAll(mWrapper.getImpressionTrackerUrls());
        }
        return list;
    }

    /** The tracking URLs of the event with this code (see EVENTS), this document's and the wrapped ones'. */
    public List<String> getTrackingList(int event) {
        List<String> list = new ArrayList<>();
        if (event >= 0 && event < EVENTS.length && EVENTS[event] != null) {
            List<String> own = mTrackings.get(EVENTS[event]);
            if (own != null) {
                list.addAll(own);
            }
            if (mWrapper != null) {
                list.addAll(mWrapper.getTrackingList(event));
            }
        }
        return list;
    }

    public boolean isEventTracked(int event) {
        return mTrackedEvents.contains(event);
    }

    public void setEventTracked(int event) {
        mTrackedEvents.add(event);
    }
}
