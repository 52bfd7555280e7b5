/*
 * Stand-in for the Kochava Android tracker (com.kochava.android.tracker.Feature), which no
 * registry serves. It only logs the session calls that ExternalTrackingManager makes; nothing is
 * sent anywhere.
 */
package com.kochava.android.tracker;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class Feature
{
    private static final String TAG = "KochavaStandIn";

    private final HashMap<String, String> inputs;

    public Feature(Context context, HashMap<String, String> inputs)
    {
        this.inputs = new HashMap<String, String>(inputs);
    }

    public void startSession()
    {
        Log.d(TAG, "startSession " + inputs);
    }

    public void endSession()
    {
        Log.d(TAG, "endSession " + inputs);
    }
}
