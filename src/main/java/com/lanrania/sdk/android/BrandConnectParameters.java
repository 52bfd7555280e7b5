package com.lanrania.sdk.android;

import org.json.JSONObject;

/**
 * What BrandConnect init answered: the number of ads the user can still watch.
 */
public class BrandConnectParameters {

    private int availableAds;

    public BrandConnectParameters(JSONObject json) {
        availableAds = json.optInt("availableAds");
    }

    public int getAvailableAds() {
        return availableAds;
    }

    public void setAvailableAds(int availableAds) {
        this.availableAds = availableAds;
    }

    @Override
    public String toString() {
        return "BrandConnectParameters{availableAds=" + availableAds + "}";
    }
}
