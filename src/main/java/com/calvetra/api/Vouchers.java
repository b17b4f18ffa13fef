/*
 * Wraps the list of vouchers parsed from the XML root and makes it iterable and parcelable. The
 * list is final and never null. Parsing injects it through the annotated constructor, and
 * unparcelling fills a fresh list using Voucher.CREATOR.
 */
package com.calvetra.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Xml вид
 * 
 * <vouchers>
 * 		<vouchers><voucher>...</voucher>...</vouchers>
 * </vouchers>
 */
@Root(name = "vouchers", strict = false)
public class Vouchers implements Parcelable, Iterable<Voucher> {

	private final List<Voucher> voucherList;

	public Vouchers() {
		voucherList = new ArrayList<Voucher>();
	}

	/**
	 * Simple XML matches this parameter annotation to the one on getVoucherList. When the inner
	 * vouchers element is absent, the null argument is replaced by an empty list.
	 */
	public Vouchers(@ElementList(entry = "voucher", name = "vouchers") List<Voucher> voucherList) {
		if (voucherList != null) {
			this.voucherList = voucherList;
		} else {
			this.voucherList = new ArrayList<Voucher>();
		}
	}

	public Vouchers(Parcel in) {
		// Chaining to the no-arg constructor creates the empty list that readTypedList then fills.
		this();
		in.readTypedList(voucherList, Voucher.CREATOR);
	}

	@Override
	public Iterator<Voucher> iterator() {
		return voucherList.iterator();
	}
	
	public int getCount() {
		return voucherList.size();
	}
	
	@ElementList(entry = "voucher", name = "vouchers")
	public List<Voucher> getVoucherList() {
		return voucherList;
	}

	public static final Parcelable.Creator<Vouchers> CREATOR = new Parcelable.Creator<Vouchers>() {

		@Override
		public Vouchers createFromParcel(Parcel source) {
			return new Vouchers(source);
		}

		@Override
		public Vouchers[] newArray(int size) {
			return new Vouchers[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(voucherList);
	}
}
