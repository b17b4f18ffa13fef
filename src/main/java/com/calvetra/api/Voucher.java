/*
 * Maps a voucher element and passes it between components as a Parcelable. All four elements are
 * required, so parsing fails if any is missing. The parcel constructor and writeToParcel must keep
 * the same field order.
 */
package com.calvetra.api;

import android.os.Parcel;
import android.os.Parcelable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "voucher", strict = false)
public class Voucher implements Parcelable {
    public static final Parcelable.Creator<Voucher> CREATOR = new Parcelable.Creator<Voucher>() {
        @Override
        public Voucher createFromParcel(Parcel source) {
            return new Voucher(source);
        }

        @Override
        public Voucher[] newArray(int size) {
            return new Voucher[size];
        }
    };
    @Element
    private int id;
    @Element
    private String title;
    /** Days the voucher lasts. */
    @Element
    private int lifetime;
    /** Price, as the server writes it. */
    @Element
    private String amount;

    /**
     * No-argument constructor that Simple XML uses when it builds a Voucher from XML.
     */
    public Voucher() {
    }

    /**
     * Reads int id, string title, int lifetime, string amount in writeToParcel's order; changing
     * one side alone misreads every field after the change.
     */
    public Voucher(Parcel source) {
        id = source.readInt();
        title = source.readString();
        lifetime = source.readInt();
        amount = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeInt(lifetime);
        dest.writeString(amount);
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

    public int getLifetime() {
        return lifetime;
    }

    public String getAmount() {
        return amount;
    }
}
