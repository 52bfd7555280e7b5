/*
 * Implements ExternalArgsObject over a JSONObject parsed from the ad's external args, reading each
 * field lazily with opt lookups. Numeric flags such as deferAdClick, vastNoSkippable and the voxel
 * fields read 0 when absent, and strings read empty. getTrackUrls scans every key and copies those
 * with the video-state track prefix into a new object.
 */
package com.tordetec.appsponsorsdk.json;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonExternalArgsObject implements ExternalArgsObject {

    /**
     * Value returned by getVastMaxLatency when the key is missing or not numeric.
     */
    private static final int APS_MAX_NETWORK_LATENCY = 500;

    private static final String APS_RESPONSE_DEFER_AD_CLICK_KEY = "deferAdClick";
    private static final String APS_RESPONSE_TRACK_END_KEY = "vast_track_url_end";
    private static final String APS_RESPONSE_VAST_DURATION_KEY = "vast_duration";
    private static final String APS_RESPONSE_VAST_MAX_LATENCY_KEY = "vast_max_latency";
    private static final String APS_RESPONSE_VAST_MEDIA_FILE_KEY = "vast_media_file";
    private static final String APS_RESPONSE_VAST_NO_SKIPPABLE_KEY = "vastNoSkippable";
    private static final String APS_RESPONSE_VOXEL_CAMPAIGN_ID_KEY = "VXLClientConnectionOptionCampaignId";
    private static final String APS_RESPONSE_VOXEL_INTERSTITIAL_ENABLED_KEY = "VXLInterstitialEnabled";
    private static final String APS_RESPONSE_VOXEL_START_TRACK_URL_KEY = "voxel_start_track_url";
    private static final String APS_RESPONSE_VOXEL_TRACK_URL_KEY = "voxel_track_url";
    /**
     * Matched as a prefix, not by equality: a key such as vast_track_url_videoStateTrack_start is
     * also copied by getTrackUrls.
     */
    public static final String TRACK_KEY_PATTERN = "vast_track_url_videoStateTrack";

    private final JSONObject jsonObject;

    public JsonExternalArgsObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public int getDeferAdClick() {
        return jsonObject.optInt(APS_RESPONSE_DEFER_AD_CLICK_KEY);
    }

    /**
     * Builds a fresh object on each call, so adding or removing keys in the result leaves the
     * wrapped JSON unchanged; returns an empty object when no key matches.
     */
    public JSONObject getTrackUrls() throws ParseException {
        Iterator<String> it = jsonObject.keys();

        JSONObject trackUrls = new JSONObject();

        while (it.hasNext()) {
            String key = it.next();
            if (key.startsWith(TRACK_KEY_PATTERN)) {
                try {
                    // Values are copied as stored, without conversion; a JSONException from get or
                    // put is rethrown as ParseException.
                    trackUrls.put(key, jsonObject.get(key));
                } catch (JSONException e) {
                    throw new ParseException(e);
                }
            }
        }
        return trackUrls;
    }

    public int getVastDuration() {
        return jsonObject.optInt(APS_RESPONSE_VAST_DURATION_KEY);
    }

    public int getVastMaxLatency() {
        // A missing key yields 500 instead of 0, unlike the other int getters here.
        return jsonObject.optInt(APS_RESPONSE_VAST_MAX_LATENCY_KEY, APS_MAX_NETWORK_LATENCY);
    }

    public String getVastMediaFile() {
        return jsonObject.optString(APS_RESPONSE_VAST_MEDIA_FILE_KEY);
    }

    public int getVastNoSkippable() {
        return jsonObject.optInt(APS_RESPONSE_VAST_NO_SKIPPABLE_KEY);
    }

    public String getVastTrackUrlEnd() {
        return jsonObject.optString(APS_RESPONSE_TRACK_END_KEY);
    }

    public int getVoxelCampaignId() {
        return jsonObject.optInt(APS_RESPONSE_VOXEL_CAMPAIGN_ID_KEY);
    }

    public int getVoxelInterstitialEnabled() {
        return jsonObject.optInt(APS_RESPONSE_VOXEL_INTERSTITIAL_ENABLED_KEY);
    }

    public String getVoxelStartTrackUrl() {
        return jsonObject.optString(APS_RESPONSE_VOXEL_START_TRACK_URL_KEY);
    }

    public String getVoxelTrackUrl() {
        return jsonObject.optString(APS_RESPONSE_VOXEL_TRACK_URL_KEY);
    }
}
