/*
 * Wraps the guide list of a channel guide reply and makes it iterable and parcelable. Simple XML
 * injects the list through the annotated constructor, and a null list becomes empty. Only the list
 * travels in the parcel.
 */
package com.calvetra.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "channelGuides", strict = false)
public class Guides implements Parcelable, Iterable<Guide> {
    public static final Parcelable.Creator<Guides> CREATOR = new Parcelable.Creator<Guides>() {
        @Override
        public Guides createFromParcel(Parcel source) {
            return new Guides(source);
        }

        @Override
        public Guides[] newArray(int size) {
            return new Guides[size];
        }
    };
    private final List<Guide> guideList;

    public Guides() {
        guideList = new ArrayList<>();
    }

    /**
     * The parameter annotation must match the one on getGuideList, and a missing list becomes
     * empty so getCount returns 0.
     */
    public Guides(@ElementList(entry = "guidelist", name = "guides")List<Guide> guideList) {
        if (guideList != null) {
            this.guideList = guideList;
        } else {
            this.guideList = new ArrayList<>();
        }
    }

    /**
     * this() supplies the empty list that readTypedList fills, using Guide.CREATOR.
     */
    public Guides(Parcel source) {
        this();
        source.readTypedList(guideList, Guide.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(guideList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Iterator<Guide> iterator() {
        return guideList.iterator();
    }

    @ElementList(entry = "guidelist", name = "guides")
    public List<Guide> getGuideList() { return guideList; }

    public int getCount() {
        return guideList.size();
    }
}
