/*
 * One paid voucher read from voucherName and expiredDate. The date is parsed through the
 * DateFormatTransform registered in Calvetra.initService. In the parcel the date travels as a
 * Serializable after the name, so a null date comes back as null.
 */
package com.calvetra.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "userVoucher", strict = false)
public class UserVoucher implements Parcelable {
    public static final Parcelable.Creator<UserVoucher> CREATOR = new Parcelable.Creator<UserVoucher>() {
        @Override
        public UserVoucher createFromParcel(Parcel source) {
            return new UserVoucher(source);
        }

        @Override
        public UserVoucher[] newArray(int size) {
            return new UserVoucher[size];
        }
    };
    @Element(name = "voucherName")
    private String name;
    @Element(name = "expiredDate")
    private Date date;

    /**
     * No-argument constructor used when the XML parser builds the object.
     */
    public UserVoucher() {
    }

    /**
     * Reads the name and then the date, in the same order writeToParcel writes them.
     */
    public UserVoucher(Parcel source) {
        name = source.readString();
        date = (Date) source.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeSerializable(date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public Date getExpiredDate() {
        return date;
    }
}
