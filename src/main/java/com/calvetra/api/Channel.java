/*
 * Parcelable model of a channel. The XML parser fills id, logo, type, disabled, threads and
 * guides, while name, flag, link, free and favourite are only set through setters. The parcel
 * carries name, logo, flag, link, id, the enum type and the two flags. The int type, disabled,
 * threads and guides are not written, so after a parcel round trip they hold their default values
 * or null.
 */
package com.calvetra.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "channels", strict = false)
public class Channel implements Parcelable {
    /**
     * Used by Channels to read its typed list back from a parcel.
     */
    public static Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }

        @Override
        public Channel createFromParcel(Parcel source) {
            return new Channel(source);
        }

    };

    private String name;

    @Element
    private int id;

    @Element
    private String logo;

    private String flag;

    /**
     * The XML int type is separate from mType, and getType returns mType, not this value.
     */
    @Element
    private int type;

    /**
     * Final and set by every constructor. Parsed channels go through the private constructor, so
     * they are always VIDEO.
     */
    @Deprecated
    private final Type mType;

    /**
     * The entries named channelThreads sit inside a threads wrapper element.
     */
    @ElementList(entry = "channelThreads", name = "threads")
    private List<Thread> threads;

    @Deprecated
    private String link;

    @Element
    private boolean disabled;

    /**
     * Inline means the guides entries sit directly under the channel element, with no wrapper.
     */
    @ElementList(entry = "guides", inline = true)
    private List<Guide> guides;

    @Deprecated
    private boolean isFree;

    @Deprecated
    private boolean isFavorite;

    // For the XML deserializer, which fills the fields; channels/show/{id}.xml serves TV channels.
    private Channel() {
        this(Type.VIDEO);
    }

    public Channel(Type type) {
        mType = type;
    }

    /**
     * The read order must match writeToParcel field for field, or values land in the wrong fields.
     */
    public Channel(Parcel source) {
        name = source.readString();
        logo = source.readString();
        flag = source.readString();
        link = source.readString();
        id = source.readInt();
        // The byte is an ordinal index into values(), 0 for VIDEO and 1 for AUDIO.
        mType = Type.values()[source.readByte()];
        isFree = source.readByte() != 0;
        isFavorite = source.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(logo);
        dest.writeString(flag);
        dest.writeString(link);
        dest.writeInt(id);
        dest.writeByte((byte) mType.ordinal());
        // Booleans are written as bytes 1 or 0 and read back as true when the byte is not zero.
        dest.writeByte((byte) (isFree() ? 1 : 0));
        dest.writeByte((byte) (isFavorite() ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getLogoUrl() {
        return logo;
    }

    /**
     * False for both null and an empty logo.
     */
    public boolean hasLogo() {
        return !TextUtils.isEmpty(logo);
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getFlag() {
        return flag;
    }

    public boolean hasFlag() {
        return !TextUtils.isEmpty(flag);
    }

    public Type getType() {
        return mType;
    }

    public void setFree(boolean free) {
        isFree = free;
    }

    public boolean isFree() {
        return isFree;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public List<Thread> getThreads() {
        return threads;
    }

    @Deprecated
    public void setLink(String link) {
        this.link = link;
    }

    @Deprecated
    public String getLink() {
        return link;
    }

    @Deprecated
    public boolean hasLink() {
        return !TextUtils.isEmpty(link);
    }

    @Deprecated
    public enum Type {
        VIDEO, AUDIO
    }
}
