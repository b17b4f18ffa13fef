/*
 * Maps a guidelist element, with a required id and an optional title and start time, and carries
 * it between Android components as a Parcelable. The parcel constructor must read fields in
 * exactly the order writeToParcel writes them: int id, string title, serializable startTime.
 */
package com.calvetra.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "guidelist", strict = false)
public class Guide implements Parcelable {
    public static final Parcelable.Creator<Guide> CREATOR = new Parcelable.Creator<Guide>() {
        @Override
        public Guide createFromParcel(Parcel source) {
            return new Guide(source);
        }

        @Override
        public Guide[] newArray(int size) {
            return new Guide[size];
        }
    };
    @Element
    private int id;
    @Element(required = false)
    private String title;
    @Element(required = false)
    private Date startTime;

    /**
     * No-argument constructor that Simple XML uses before filling the annotated fields.
     */
    public Guide() {
    }

    public Guide(Parcel source) {
        id = source.readInt();
        title = source.readString();
        // Date is Serializable, so the start time goes through the parcel as a serialized object,
        // not a long.
        startTime = (Date) source.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeSerializable(startTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Date getStartTime() {
        return startTime;
    }
}
