package com.tordetec.appsponsorsdk.mraid;

/**
 * Native features an MRAID creative asks for; each gets the URL or argument the creative gave.
 */
public interface MraidNativeFeatureListener {

    void mraidNativeFeatureCallTel(String url);

    void mraidNativeFeatureCreateCalendarEvent(String eventJSON);

    void mraidNativeFeaturePlayVideo(String url);

    void mraidNativeFeatureOpenBrowser(String url);

    void mraidNativeFeatureStorePicture(String url);

    void mraidNativeFeatureSendSms(String url);
}
