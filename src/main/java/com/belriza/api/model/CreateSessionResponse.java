/*
 * Reads a create-session reply from the ServerResponse's data, building AppInfo and CampaignInfo
 * from nested objects on demand. isSuccess requires an HTTP 200 status plus a non-zero session id,
 * a non-null host and a non-zero start port. These fields default to 0, null and 0 when absent, so
 * those values mean the field was missing.
 */
package com.belriza.api.model;

import com.belriza.util.JSONWrapper;

public class CreateSessionResponse {
	private ServerResponse response;
	private JSONWrapper data;

	public CreateSessionResponse(ServerResponse response) {
		this.response = response;
		this.data = response.getData();
	}

	public AppInfo getAppInfo() {
		JSONWrapper appData = data.getObject("app");
		return appData == null ? null : new AppInfo(appData);

	}

	public CampaignInfo getCampaignInfo() {
		JSONWrapper campaignData = data.getObject("campaign");
		return campaignData == null ? null : new CampaignInfo(campaignData);
	}

	public String getEndUserId() {
		return data.getString("end_user_id");
	}

	public String getHost() {
		return data.getString("host");
	}

	public ServerResponse getResponse() {
		return response;
	}

	public long getSessionId() {
		return data.getLong("session_id", 0);
	}

	public String getSessionToken() {
		return data.getString("session_token");
	}

	public int getStartPort() {
		return data.getInt("start_port", 0);
	}

	public boolean isSuccess() {
		return response != null && response.isSuccess() && getSessionId() != 0 && getHost() != null && getStartPort() != 0;
	}
}
