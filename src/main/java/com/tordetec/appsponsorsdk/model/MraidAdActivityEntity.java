package com.tordetec.appsponsorsdk.model;

/**
 * MRAID interstitial: the creative's HTML, the base URL its relative links resolve against, and
 * the native features (MraidInterstitial.FEATURE_*) the host allows it to use.
 */
public class MraidAdActivityEntity extends AdActivityEntity {

    private static final long serialVersionUID = 1L;

    private String baseUrl;
    private String content;
    private String[] supportedNativeFeatures = new String[0];

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String[] getSupportedNativeFeatures() {
        return supportedNativeFeatures;
    }

    public void setSupportedNativeFeatures(String[] supportedNativeFeatures) {
        this.supportedNativeFeatures = supportedNativeFeatures;
    }
}
