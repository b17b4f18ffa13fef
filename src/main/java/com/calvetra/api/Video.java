/*
 * Maps one media entry of an XML response through Simple XML annotations and carries it between
 * Android components as a Parcelable. Title and description are bound through annotated getter and
 * setter pairs, so their setters run while parsing and store plain text with HTML removed, or
 * null. The Parcel constructor reads fields in the same order that writeToParcel writes them. The
 * id field is not parcelled, so a copy rebuilt from a Parcel has id 0.
 */
package com.calvetra.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * With strict set to false, child elements that have no matching annotation are ignored instead of
 * failing the parse.
 */
@Root(name = "medias", strict = false)
public class Video implements Parcelable {

	public static final int DEFAULT_HOLDER_ID = 10;

	@Element
	private int id;
	private String title;
	@Element
	private String picture;
	@Element(name = "dateCreated")
	private Date date;
	/**
	 * The element is optional, so an entry without it keeps size at 0.
	 */
	@Element(name = "fileSizeHighdef", required = false)
	private long size;
	@Element(name = "highdefPath", required = false)
	private String path;
	private String description;
	@Element
	private int holderId;

	public Video() {
		// Empty constructor
	}

	@Element(name = "description", required = false)
	public String getDescription() {
		return description;
	}

	@Element(name = "description", required = false)
	public void setDescription(String description) {
		// An empty or null title is stored as null, which makes hasTitle return false. A non-empty
		// one is passed through Html.fromHtml to drop tags and decode entities, so "Tom &amp;
		// Jerry" is stored as "Tom & Jerry".
		if (!TextUtils.isEmpty(description)) {
			this.description = Html.fromHtml(description).toString();
		} else {
			this.description = null;
		}
	}

	@Element(name = "title")
	public String getTitle() {
		return title;
	}

	@Element(name = "title")
	public void setTitle(String title) {
		if (!TextUtils.isEmpty(title)) {
			this.title = Html.fromHtml(title).toString();
		} else {
			this.title = null;
		}
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Date getDate() {
		return date;
	}

	public String getPath() {
		return path;
	}

	public boolean hasDate() {
		return date != null;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean hasPath() {
		return !TextUtils.isEmpty(path);
	}

	public long getSize() {
		return size;
	}

	/**
	 * Long.parseLong throws NumberFormatException for null as well as for non-numeric text. In
	 * both cases the stack trace is printed and size keeps its previous value, which is 0 on a new
	 * object.
	 */
	public void setSize(String size) {
		try {
			this.size = Long.parseLong(size);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getPicture() {
		return picture;
	}

	public boolean hasPicture() {
		return !TextUtils.isEmpty(picture);
	}

	public boolean hasDescription() {
		return !TextUtils.isEmpty(description);
	}

	public boolean hasTitle() {
		return !TextUtils.isEmpty(title);
	}

	public void setHolderId(int holderId) {
		this.holderId = holderId;
	}

	public int getHolderId() {
		return holderId;
	}

	public static Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {

		@Override
		public Video[] newArray(int size) {
			return new Video[size];
		}

		@Override
		public Video createFromParcel(Parcel source) {
			return new Video(source);
		}
	};

	/**
	 * This must read fields in exactly the order writeToParcel writes them. Any change to one
	 * method needs the same change in the other.
	 */
	public Video(Parcel in) {
		title = in.readString();
		date = (Date) in.readSerializable();
		path = in.readString();
		description = in.readString();
		picture = in.readString();
		size = in.readLong();
		holderId = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeSerializable(date);
		dest.writeString(path);
		dest.writeString(description);
		dest.writeString(picture);
		dest.writeLong(size);
		dest.writeInt(holderId);
	}
}
