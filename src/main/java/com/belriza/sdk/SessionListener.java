/*
 * Callbacks for a session's start, video start, finish with time spent, or failure with a code and
 * message.
 */
package com.belriza.sdk;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;

public interface SessionListener {
    void onSessionStarted(AppInfo appInfo, CampaignInfo campaignInfo);
    void onVideoStarted();
    void onSessionFinished(long timeSpent);
    void onSessionFailed(int code, String message);
}
