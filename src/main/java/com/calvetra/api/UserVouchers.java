/*
 * Wraps the user's paid vouchers from /vouchers/paid.xml so they can be iterated and parcelled.
 * Simple XML builds it through the constructor whose parameter annotation matches the getter's. A
 * null list becomes empty, so getCount returns 0 instead of failing. Only the list is written to
 * the parcel.
 */
package com.calvetra.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "userVouchers", strict = false)
public class UserVouchers implements Parcelable, Iterable<UserVoucher> {
    public static final Parcelable.Creator<UserVouchers> CREATOR = new Parcelable.Creator<UserVouchers>() {
        @Override
        public UserVouchers createFromParcel(Parcel source) {
            return new UserVouchers(source);
        }

        @Override
        public UserVouchers[] newArray(int size) {
            return new UserVouchers[size];
        }
    };
    /**
     * Final and never null after construction.
     */
    private final List<UserVoucher> voucherList;

    public UserVouchers() {
        voucherList = new ArrayList<>();
    }

    /**
     * Must stay identical to the annotation on getVoucherList. The list element is named
     * uservouchers in lower case, unlike the root userVouchers.
     */
    public UserVouchers(@ElementList(entry = "userVoucher", name = "uservouchers") List<UserVoucher> voucherList) {
        if (voucherList != null) {
            this.voucherList = voucherList;
        } else {
            this.voucherList = new ArrayList<>();
        }
    }

    /**
     * this() creates the empty list before readTypedList fills it using UserVoucher.CREATOR.
     */
    public UserVouchers(Parcel source) {
        this();
        source.readTypedList(voucherList, UserVoucher.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(voucherList);
    }

    @Override
    public Iterator<UserVoucher> iterator() {
        return voucherList.iterator();
    }

    public int getCount() {
        return voucherList.size();
    }

    @ElementList(entry = "userVoucher", name = "uservouchers")
    public List<UserVoucher> getVoucherList() { return voucherList; }

    @Override
    public int describeContents() {
        return 0;
    }
}
