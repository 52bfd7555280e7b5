/*
 * Holds the ad screen's settings, read once from the server's config JSON and carried to the ad
 * screen as a Parcelable intent extra. Fields the JSON lacks read as 0, false or the empty string.
 */
package com.lanrania.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * How the ad screen behaves: auto-close time (0 or less: none), whether the close button shows,
 * its image and size in dp, the image's orientation ("landscape" or "portrait") and whether the
 * image was cached ahead.
 */
public class Config implements Parcelable {

    private final long timerMilliseconds;
    private final boolean showX;
    private final String closeButtonUrl;
    private final String orientation;
    private final boolean preCache;
    private final int closeButtonWidth;
    private final int closeButtonHeight;

    public Config(JSONObject json) {
        // A missing field gives 0, which means no auto-close.
        timerMilliseconds = json.optLong("timerMilliseconds");
        showX = json.optBoolean("showX");
        closeButtonUrl = json.optString("closeButtonUrl");
        orientation = json.optString("orientation");
        preCache = json.optBoolean("preCache");
        closeButtonWidth = json.optInt("closeButtonWidth");
        closeButtonHeight = json.optInt("closeButtonHeight");
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    private Config(Parcel in) {
        timerMilliseconds = in.readLong();
        // Booleans travel as ints, 1 for true and 0 for false.
        showX = in.readInt() != 0;
        closeButtonUrl = in.readString();
        orientation = in.readString();
        preCache = in.readInt() != 0;
        closeButtonWidth = in.readInt();
        closeButtonHeight = in.readInt();
    }

    public long getTimerMilliseconds() {
        return timerMilliseconds;
    }

    public boolean isShowX() {
        return showX;
    }

    public String getCloseButtonUrl() {
        return closeButtonUrl;
    }

    public String getOrientation() {
        return orientation;
    }

    public boolean isPreCache() {
        return preCache;
    }

    public int getCloseButtonWidth() {
        return closeButtonWidth;
    }

    public int getCloseButtonHeight() {
        return closeButtonHeight;
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timerMilliseconds);
        dest.writeInt(showX ? 1 : 0);
        dest.writeString(closeButtonUrl);
        dest.writeString(orientation);
        dest.writeInt(preCache ? 1 : 0);
        dest.writeInt(closeButtonWidth);
        dest.writeInt(closeButtonHeight);
    }

    /**
     * Required by Parcelable; the intent extra is rebuilt through it when it is read back.
     */
    public static final Parcelable.Creator<Config> CREATOR = new Parcelable.Creator<Config>() {
        @Override
        public Config createFromParcel(Parcel in) {
            return new Config(in);
        }

        @Override
        public Config[] newArray(int size) {
            return new Config[size];
        }
    };
}
