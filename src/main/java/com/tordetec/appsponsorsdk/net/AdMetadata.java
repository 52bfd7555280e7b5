package com.tordetec.appsponsorsdk.net;

import android.util.Log;

import com.tordetec.appsponsorsdk.json.ExternalArgsObject;
import com.tordetec.appsponsorsdk.json.JsonResponseFactory;
import com.tordetec.appsponsorsdk.json.ParseException;

/**
 * The ad response the client holds, with the fields of its external arguments that PopupAd reads
 * before displaying: the Voxel campaign, the video file and the Voxel tracking URLs.
 */
public class AdMetadata {

    private static final String TAG = "TORDETEC." + AdMetadata.class.getSimpleName();

    private String adResponse;
    private int voxelCampaignID;
    private String vastMediaFile = "";
    private String voxelStartTrackUrl = "";
    private String voxelTrackUrl = "";

    /**
     * Null (the ad went to the screen, or was dropped) clears the response, the campaign id and
     * the media file, so the ad is no longer ready; the Voxel tracking URLs stay for the start and
     * end reports of the ad on screen. A response whose external arguments cannot be read is
     * still held, with the fields left empty.
     */
    public synchronized void setAdResponse(String response) {
        adResponse = response;
        voxelCampaignID = 0;
        vastMediaFile = "";
        if (response == null) {
            return;
        }
        voxelStartTrackUrl = "";
        voxelTrackUrl = "";
        try {
            JsonResponseFactory factory = new JsonResponseFactory();
            ExternalArgsObject externalArgs = factory.parseExternalArgs(
                    factory.parseCachedResponse(response).getExternalArgs());
            voxelCampaignID = externalArgs.getVoxelCampaignId();
            vastMediaFile = externalArgs.getVastMediaFile();
            voxelStartTrackUrl = externalArgs.getVoxelStartTrackUrl();
            voxelTrackUrl = externalArgs.getVoxelTrackUrl();
        } catch (ParseException e) {
            Log.w(TAG, "Ad response without readable external args", e);
        }
    }

    public synchronized String getAdResponse() {
        return adResponse;
    }

    public synchronized int getVoxelCampaignID() {
        return voxelCampaignID;
    }

    public synchronized void setVoxelCampaignID(int voxelCampaignID) {
        this.voxelCampaignID = voxelCampaignID;
    }

    public synchronized String getVastMediaFile() {
        return vastMediaFile;
    }

    public synchronized String getVoxelStartTrackUrl() {
        return voxelStartTrackUrl;
    }

    public synchronized String getVoxelTrackUrl() {
        return voxelTrackUrl;
    }
}
