/*
 * Plain Serializable data for the video ad screen, with no checks or derived values. Every boolean
 * starts false and each field changes only through its setter, so an unset entity describes a
 * skippable video with no deferred click, no required caching and a failed latency check. The
 * tracking URL text is stored as given; nothing here parses it.
 */
package com.tordetec.appsponsorsdk.model;

/**
 * Video ad: source URL, duration in seconds, tracking URLs (end URL and the JSON text of the
 * percent tracking URLs), and how the video may be skipped, clicked and cached.
 */
public class VideoAdActivityEntity extends AdActivityEntity {

    /**
     * Fixed so an entity serialized into an intent reads back against this class; changing it
     * breaks reading earlier serialized forms.
     */
    private static final long serialVersionUID = 1L;

    private String trackEndUrl;
    private String videoSrcUrl;
    /**
     * In seconds, so a 30-second video is 30, not 30000.
     */
    private int videoDuration;
    private boolean videoLatencyCheckOkay;
    /**
     * Negated flag: its false default means the video may be skipped unless a caller sets it.
     */
    private boolean notSkippable;
    private boolean deferClick;
    /**
     * Held as raw JSON text; whoever reads it must parse it and handle it being null.
     */
    private String trackUrlString;
    /**
     * Starts false, so a video streams unless a caller sets this.
     */
    private boolean cacheRequired;

    public String getTrackEndUrl() {
        return trackEndUrl;
    }

    public void setTrackEndUrl(String trackEndUrl) {
        this.trackEndUrl = trackEndUrl;
    }

    public String getVideoSrcUrl() {
        return videoSrcUrl;
    }

    public void setVideoSrcUrl(String videoSrcUrl) {
        this.videoSrcUrl = videoSrcUrl;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }

    public boolean isVideoLatencyCheckOkay() {
        return videoLatencyCheckOkay;
    }

    public void setVideoLatencyCheckOkay(boolean videoLatencyCheckOkay) {
        this.videoLatencyCheckOkay = videoLatencyCheckOkay;
    }

    public boolean isNotSkippable() {
        return notSkippable;
    }

    public void setNotSkippable(boolean notSkippable) {
        this.notSkippable = notSkippable;
    }

    public boolean isDeferClick() {
        return deferClick;
    }

    public void setDeferClick(boolean deferClick) {
        this.deferClick = deferClick;
    }

    public String getTrackUrlString() {
        return trackUrlString;
    }

    public void setTrackUrlString(String trackUrlString) {
        this.trackUrlString = trackUrlString;
    }

    public boolean isCacheRequired() {
        return cacheRequired;
    }

    public void setCacheRequired(boolean cacheRequired) {
        this.cacheRequired = cacheRequired;
    }
}
