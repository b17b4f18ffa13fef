/*
 * Holds a list of channels with the media and stream hosts from the channels response. Simple XML
 * builds it through the constructor whose parameter annotation matches the getter's annotation. A
 * null list is replaced by an empty one, so iteration and getCount always work. The parcel carries
 * the list, then mediaHost, then streamHost, in that order.
 */
package com.calvetra.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "channels", strict = false)
public class Channels implements Iterable<Channel>, Parcelable {
    public static final Parcelable.Creator<Channels> CREATOR = new Parcelable.Creator<Channels>() {
        @Override
        public Channels createFromParcel(Parcel source) {
            return new Channels(source);
        }

        @Override
        public Channels[] newArray(int size) {
            return new Channels[size];
        }
    };
    /**
     * Final and never null: every constructor assigns a list.
     */
    private final List<Channel> channelList;
    @Element
    private String mediaHost;
    @Element
    private String streamHost;

    public Channels() {
        channelList = new ArrayList<>();
    }

    /**
     * The parameter annotation must match the one on getChannelList for Simple's constructor
     * injection to choose this constructor.
     */
    public Channels(@ElementList(entry = "channels", name = "channelList")List<Channel> channelList) {
        if (channelList != null) {
            this.channelList = channelList;
        } else {
            this.channelList = new ArrayList<>();
        }
    }

    /**
     * Calling this() first supplies the empty list that readTypedList fills.
     */
    public Channels(Parcel source) {
        this();
        source.readTypedList(channelList, Channel.CREATOR);
        mediaHost = source.readString();
        streamHost = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(channelList);
        dest.writeString(mediaHost);
        dest.writeString(streamHost);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This annotation pairs with the constructor parameter and must stay identical to it.
     */
    @ElementList(entry = "channels", name = "channelList")
    public List<Channel> getChannelList() { return channelList; }

    public String getMediaHost() {
        return mediaHost;
    }

    public void setMediaHost(String mediaHost) {
        this.mediaHost = mediaHost;
    }

    public String getStreamHost() {
        return streamHost;
    }

    public void setStreamHost(String streamHost) {
        this.streamHost = streamHost;
    }

    @Override
    public Iterator<Channel> iterator() {
        return channelList.iterator();
    }

    public int getCount() {
        return channelList.size();
    }
}
