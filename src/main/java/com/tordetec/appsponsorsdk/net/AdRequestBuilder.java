/*
 * Fills a parameter map in the private constructor with values read from the context and settings,
 * then lets callers chain with* calls that add or overwrite keys, and build hands out a copy.
 * Because every call is a plain put, the last call for a key wins, including public options that
 * reuse a built-in key name.
 */
package com.tordetec.appsponsorsdk.net;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.tordetec.appsponsorsdk.PopupAd;
import com.tordetec.appsponsorsdk.settings.SettingsManagerFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Gathers the query parameters of one ad request: the zone, the SDK and app, the device, and what
 * the caller adds (public options, orientation, latency, zone type, precache, keywords).
 */
public class AdRequestBuilder {

    private final Map<String, String> parameters = new HashMap<String, String>();

    private AdRequestBuilder(String zoneId, Context context) {
        parameters.put("zone_id", zoneId);
        parameters.put("sdk_version", PopupAd.getSDKVersion());
        parameters.put("package", context.getPackageName());
        // A null device id is left out rather than sent as text.
        String deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        if (deviceId != null) {
            parameters.put("device_id", deviceId);
        }
        parameters.put("locale", Locale.getDefault().toString());
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Sizes are in pixels; density is sent so the server can convert to dp.
        parameters.put("screen_width", String.valueOf(metrics.widthPixels));
        parameters.put("screen_height", String.valueOf(metrics.heightPixels));
        parameters.put("density", String.valueOf(metrics.density));
        // Session depth is counted per zone, so two zones send separate counts.
        parameters.put("session_depth",
                String.valueOf(SettingsManagerFactory.getPrivateSettingsManager(context).getSessionDepthCount(zoneId)));
    }

    public static AdRequestBuilder create(String zoneId, Context context) {
        return new AdRequestBuilder(zoneId, context);
    }

    public AdRequestBuilder withAdOptions(Map<String, String> adOptions) {
        if (adOptions != null) {
            // putAll overwrites built-in keys: a public option named "locale" replaces the device
            // locale.
            parameters.putAll(adOptions);
        }
        return this;
    }

    /**
     * Takes a Configuration.ORIENTATION_* value and sends "l" for landscape, "p" otherwise.
     */
    public AdRequestBuilder withOrientationInfoParameters(int orientation) {
        // ORIENTATION_PORTRAIT, ORIENTATION_UNDEFINED and any other value all send "p".
        parameters.put("o", orientation == Configuration.ORIENTATION_LANDSCAPE ? "l" : "p");
        return this;
    }

    /**
     * A negative latency (not measured yet) is left out.
     */
    public AdRequestBuilder withLatency(long latencyMillis) {
        // A latency of -1 is left out; 0 is sent as "0".
        if (latencyMillis >= 0) {
            parameters.put("latency", String.valueOf(latencyMillis));
        }
        return this;
    }

    public AdRequestBuilder withAdConfigurationParameters(String zoneType) {
        parameters.put("zone_type", zoneType);
        return this;
    }

    public AdRequestBuilder withPrecache(boolean precache) {
        // Always sent, as "1" for true and "0" for false, so the server sees an explicit choice.
        parameters.put("precache", precache ? "1" : "0");
        return this;
    }

    public AdRequestBuilder withKeywords(String keywords) {
        // Null and empty keywords are both left out.
        if (keywords != null && !keywords.isEmpty()) {
            parameters.put("keywords", keywords);
        }
        return this;
    }

    public Map<String, String> build() {
        // A copy, so later with* calls on this builder do not change maps already returned.
        return new HashMap<String, String>(parameters);
    }
}
