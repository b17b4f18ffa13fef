/*
 * Wraps the list of media entries parsed from the XML root and makes it iterable and parcelable.
 * The list is final and never null. Parsing injects it through the annotated constructor, and
 * unparcelling fills a fresh list using Video.CREATOR.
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
 * <medias>
 * 		<mediaList><medias>...</medias>...</mediaList>
 * </medias>
 */
@Root(name = "medias", strict = false)
public class Videos implements Iterable<Video>, Parcelable {

	private final List<Video> videoList;

	public Videos() {
		videoList = new ArrayList<Video>();
	}

	/**
	 * Simple XML matches this parameter annotation to the one on getVideoList. A response without
	 * mediaList passes null here, which is replaced by an empty list so iteration and counting
	 * always work.
	 */
	public Videos(@ElementList(entry = "medias", name = "mediaList") List<Video> videoList) {
		if (videoList != null) {
			this.videoList = videoList;
		} else {
			this.videoList = new ArrayList<Video>();
		}
	}

	public Videos(Parcel in) {
		// Chaining to the no-arg constructor creates the empty list that readTypedList then fills.
		this();
		in.readTypedList(videoList, Video.CREATOR);
	}

	@ElementList(entry = "medias", name = "mediaList")
	public List<Video> getVideoList() {
		return videoList;
	}

	@Override
	public Iterator<Video> iterator() {
		return videoList.iterator();
	}

	public boolean isEmpty() {
		return videoList.isEmpty();
	}
	
	public int getCount() {
		return videoList.size();
	}

	public static final Parcelable.Creator<Videos> CREATOR = new Parcelable.Creator<Videos>() {

		@Override
		public Videos createFromParcel(Parcel source) {
			return new Videos(source);
		}

		@Override
		public Videos[] newArray(int size) {
			return new Videos[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(videoList);
	}
}
