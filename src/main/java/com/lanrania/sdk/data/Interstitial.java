/*
 * Holds the image data of an offer, read once from a JSON object and carried between Android
 * components as a Parcel. The JSON constructor and the Parcel constructor fill the same four
 * immutable fields. writeToParcel writes them in the order the Parcel constructor reads them back,
 * and CREATOR is how the platform rebuilds an instance.
 */
package com.lanrania.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The image of an offer: its URL, the impression URL (may be empty) and its size in dp.
 */
public class Interstitial implements Parcelable {

    private final String url;
    private final String countImpression;
    private final int width;
    private final int height;

    /**
     * Missing keys do not throw: optString and optInt return their defaults, so a JSON object
     * without a size gives width and height 0.
     */
    public Interstitial(JSONObject json) {
        url = json.optString("url");
        countImpression = json.optString("countImpression");
        width = json.optInt("width");
        height = json.optInt("height");
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other mixes up the values.
     */
    private Interstitial(Parcel in) {
        url = in.readString();
        countImpression = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    public String getUrl() {
        return url;
    }

    public String getCountImpression() {
        return countImpression;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(countImpression);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Parcelable.Creator<Interstitial> CREATOR = new Parcelable.Creator<Interstitial>() {
        @Override
        public Interstitial createFromParcel(Parcel in) {
            return new Interstitial(in);
        }

        @Override
        public Interstitial[] newArray(int size) {
            return new Interstitial[size];
        }
    };
}
