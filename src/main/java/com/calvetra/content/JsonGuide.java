/*
 * Model for one program: id, name, start time and alarm time, with getters and setters and
 * Parcelable support so it can be put into Bundles and Intents. The parcel constructor reads the
 * fields in exactly the order writeToParcel writes them (int id, string name, long start, long
 * alarm); changing one side without the other shifts every later field.
 */
package com.calvetra.content;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model class for programs.
 */
public class JsonGuide implements Parcelable {

    private int id;
    private String program;
    /**
     * Epoch milliseconds, the unit the channel adapter compares against System.currentTimeMillis.
     */
    private long startTime;
    private long alarmTime;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * @throws NumberFormatException
     * @see #setId(int)
     */
    public void setId(String id) throws NumberFormatException {
        this.id = Integer.parseInt(id);
    }

    public JsonGuide() {
    }

    private JsonGuide(Parcel src) {
        this.id = src.readInt();
        this.program = src.readString();
        this.startTime = src.readLong();
        this.alarmTime = src.readLong();
    }

    public void setName(String name) {
        this.program = name;
    }

    public String getName() {
        return program;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setAlarmTime(long alarmTime) {
        this.alarmTime = alarmTime;
    }

    public long getAlarmTime() {
        return alarmTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.program);
        dest.writeLong(this.startTime);
        dest.writeLong(this.alarmTime);
    }

    public static final Creator<JsonGuide> CREATOR = new Creator<JsonGuide>() {

        @Override
        public JsonGuide createFromParcel(Parcel source) {
            return new JsonGuide(source);
        }

        @Override
        public JsonGuide[] newArray(int size) {
            return new JsonGuide[size];
        }
    };
}
