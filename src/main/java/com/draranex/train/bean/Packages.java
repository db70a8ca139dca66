/*
 * Update info passed between components as a Parcelable, with a JSON-style toString. force marks a
 * mandatory update and is reported by both isForce and mandatory.
 */
package com.draranex.train.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 版本更新信息，force为强制更新
 */
public class Packages implements Parcelable {
    private int versionCode;
    private String versionName;
    private String description;
    private String url;
    private boolean force;

    public Packages() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: int, three strings, then one byte. Changing
     * either side alone breaks unparcelling.
     */
    protected Packages(Parcel in) {
        versionCode = in.readInt();
        versionName = in.readString();
        description = in.readString();
        url = in.readString();
        // A boolean travels as one byte, 1 or 0.
        force = in.readByte() != 0;
    }

    public static final Creator<Packages> CREATOR = new Creator<Packages>() {
        @Override
        public Packages createFromParcel(Parcel in) {
            return new Packages(in);
        }

        @Override
        public Packages[] newArray(int size) {
            return new Packages[size];
        }
    };

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public boolean isForce() {
        return force;
    }

    /**
     * 是否强制更新
     */
    public boolean mandatory() {
        // Same value as isForce.
        return force;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeByte((byte) (force ? 1 : 0));
    }

    @Override
    public String toString() {
        // versionCode and force are bare JSON values, and null strings become "".
        return "{" +
                "\"versionCode\":" + versionCode +
                ",\"versionName\":\"" + (versionName == null ? "" : versionName) + "\"" +
                ",\"description\":\"" + (description == null ? "" : description) + "\"" +
                ",\"url\":\"" + (url == null ? "" : url) + "\"" +
                ",\"force\":" + force +
                '}';
    }
}
