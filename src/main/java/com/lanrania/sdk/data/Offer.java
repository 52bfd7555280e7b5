/*
 * Holds one ad as read from a JSON object, a click URL and a nested Interstitial, and passes it
 * through a Parcel. The Interstitial is written into the same Parcel right after the click URL.
 * The Parcel constructor therefore reads the click URL first and then lets Interstitial's CREATOR
 * read the rest.
 */
package com.lanrania.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One ad: the landing page opened on a click, and its image. A missing "interstitial" object
 * gives an empty one, never null.
 */
public class Offer implements Parcelable {

    private final String clickUrl;
    private final Interstitial interstitial;

    public Offer(JSONObject json) {
        clickUrl = json.optString("clickUrl");
        JSONObject image = json.optJSONObject("interstitial");
        // Building from an empty JSONObject keeps interstitial non-null, so writeToParcel can call
        // it without a check.
        interstitial = new Interstitial(image != null ? image : new JSONObject());
    }

    private Offer(Parcel in) {
        clickUrl = in.readString();
        interstitial = Interstitial.CREATOR.createFromParcel(in);
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public Interstitial getInterstitial() {
        return interstitial;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(clickUrl);
        interstitial.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<Offer> CREATOR = new Parcelable.Creator<Offer>() {
        @Override
        public Offer createFromParcel(Parcel in) {
            return new Offer(in);
        }

        @Override
        public Offer[] newArray(int size) {
            return new Offer[size];
        }
    };
}
