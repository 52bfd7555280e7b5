/*
 * One client holds one AdMetadata, and load replaces its content with each server answer; isLoaded
 * and getAdMetadataResponse read what load last stored. The request map comes from
 * AdRequestBuilder and is turned into a URL-encoded query here. isCacheRequired compares the
 * latency stored in private settings with the limit an ad sets.
 */
package com.tordetec.appsponsorsdk.net;

import android.content.Context;

import com.tordetec.appsponsorsdk.json.AdMetadataObject;
import com.tordetec.appsponsorsdk.json.JsonResponseFactory;
import com.tordetec.appsponsorsdk.json.ParseException;
import com.tordetec.appsponsorsdk.settings.PrivateSettingsManager;
import com.tordetec.appsponsorsdk.settings.SettingsManagerFactory;
import com.tordetec.appsponsorsdk.video.VideoCacheHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Asks the ad server for an ad and holds the answer until it is shown. The server is
 * "<server url>ad?<request parameters>"; an empty answer or 204 means no ad.
 */
public class ApsServerClient {

    private static final String AD_PATH = "ad";

    private final Context context;
    private final AdMetadata adMetadata = new AdMetadata();

    public ApsServerClient(Context context) {
        this.context = context;
        // Points the video cache at the app's cache directory before any ad is loaded.
        VideoCacheHelper.setCacheDirectory(context.getCacheDir());
    }

    public void load(Map<String, String> request) throws IOException {
        String url = SettingsManagerFactory.getPublicSettingsManager(context).getServerUrl() + AD_PATH + "?"
                + toQuery(request);
        HttpURLConnection connection = HttpRequests.open(url);
        try {
            int status = connection.getResponseCode();
            // 204 clears the held ad, so isLoaded turns false.
            if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                adMetadata.setAdResponse(null);
            } else if (status == HttpURLConnection.HTTP_OK) {
                String body = HttpRequests.readBody(connection).trim();
                // A body of only whitespace trims to empty and counts as no ad.
                adMetadata.setAdResponse(body.isEmpty() ? null : body);
            } else {
                // Any other status throws before setAdResponse, so the previously held answer
                // stays unchanged.
                throw new IOException("Ad server answered " + status);
            }
        } finally {
            // Runs on every path, including the throw.
            connection.disconnect();
        }
    }

    public boolean isLoaded() {
        return adMetadata.getAdResponse() != null;
    }

    public AdMetadataObject getAdMetadataResponse() throws ParseException {
        // Parses the held text again on every call; nothing parsed is kept.
        return new JsonResponseFactory().parseCachedResponse(adMetadata.getAdResponse());
    }

    public AdMetadata getAdMetadata() {
        return adMetadata;
    }

    /**
     * A video must be downloaded before it plays when the latency is not known yet or is above
     * what the ad allows.
     */
    public boolean isCacheRequired(int maxLatencyMillis) {
        long latency = SettingsManagerFactory.getPrivateSettingsManager(context).getLatency();
        // With a 500 ms limit, a stored latency of 800 needs caching, 300 or exactly 500 does not,
        // and an unknown latency always does.
        return latency == PrivateSettingsManager.UNKNOWN_LATENCY || latency > maxLatencyMillis;
    }

    private static String toQuery(Map<String, String> request) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> parameter : request.entrySet()) {
            // Null values are skipped entirely, so no "key=" is sent for them.
            if (parameter.getValue() == null) {
                continue;
            }
            if (query.length() > 0) {
                query.append('&');
            }
            // Keys and values are form-encoded, so "a b" becomes "a+b"; parameter order follows
            // the HashMap and is not fixed.
            query.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
        }
        return query.toString();
    }
}
