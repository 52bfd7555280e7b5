package com.tordetec.appsponsorsdk.utils;

import android.content.Context;

/**
 * Density-independent pixel conversion.
 */
public class Dips {

    /**
     * Rounds to the nearest pixel, e.g. 10 dp at density 1.5 gives 15 px.
     */
    public static int asIntPixels(float dips, Context context) {
        return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
