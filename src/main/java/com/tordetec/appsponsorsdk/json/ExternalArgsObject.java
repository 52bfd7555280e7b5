/*
 * Accessors for extra ad settings: click deferral, VAST video duration, latency, media file and
 * tracking URLs, and voxel fields; getTrackUrls can throw ParseException.
 */
package com.tordetec.appsponsorsdk.json;

import org.json.JSONObject;

public interface ExternalArgsObject {

    int getDeferAdClick();

    JSONObject getTrackUrls() throws ParseException;

    public int getVastDuration();

    int getVastMaxLatency();

    String getVastMediaFile();

    int getVastNoSkippable();

    String getVastTrackUrlEnd();

    int getVoxelCampaignId();

    int getVoxelInterstitialEnabled();

    String getVoxelStartTrackUrl();

    String getVoxelTrackUrl();

}
