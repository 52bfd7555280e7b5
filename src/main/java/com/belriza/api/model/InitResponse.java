/*
 * Parses an init reply. On an HTTP 200 status the constructor fills three synchronized lists: test
 * machines, campaigns, and positive disabled campaign ids. On any other status the lists stay
 * empty. Each list is parsed in its own try, so a malformed one does not stop the others, and
 * items added before an error are kept. The flag getters read the response data on each call with
 * a default per key.
 */
package com.belriza.api.model;

import android.util.Log;

import com.belriza.util.JSONWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitResponse {
	public static final String TAG = InitResponse.class.getSimpleName();

	/**
	 * Host, port and datacenter come from the JSON. Latency starts at 0 and is filled in later
	 * through setLatency.
	 */
	public static class TestMachine {
		private String datacenter;
		private String host;
		private int latency;
		private int port;

		public String getDatacenter() {
			return datacenter;
		}

		public String getHost() {
			return host;
		}

		public int getLatency() {
			return latency;
		}

		public int getPort() {
			return port;
		}

		public void setLatency(int latency) {
			this.latency = latency;
		}

		@Override
		public String toString() {
			return String.format(Locale.ENGLISH, "TestMachine <%s:%d, latency: %d>", host, port, latency);
		}
	}

	private ServerResponse response;

	private List<InitResponse.TestMachine> testMachines;
	private List<CampaignInfo> campaigns;
	private List<Long> disabledCampaigns;

	public InitResponse(ServerResponse response) {
		this.response = response;
		// The getters return these synchronized lists directly, so callers share and can change
		// them. Iterating over one still needs a manual synchronized block on the list.
		testMachines = Collections.synchronizedList(new ArrayList<TestMachine>());
		campaigns = Collections.synchronizedList(new ArrayList<CampaignInfo>());
		disabledCampaigns = Collections.synchronizedList(new ArrayList<Long>());

		if (response.isSuccess()) {
			try {
				JSONArray machineList = response.getData().getJSONArray("test_machines");
				if (machineList != null) {
					for (int i = 0; i < machineList.length(); i++) {
						// getString and getInt throw JSONException on a missing or mistyped field.
						// That ends the loop, but machines added earlier are kept.
						JSONObject machineInfo = machineList.getJSONObject(i);
						TestMachine machine = new TestMachine();
						machine.datacenter = machineInfo.getString("datacenter");
						machine.host = machineInfo.getString("host");
						machine.port = machineInfo.getInt("port");

						testMachines.add(machine);
					}
				}
			} catch (JSONException e) {
				Log.w(TAG, "Error parsing machines", e);
			}

			try {
				JSONArray campaignList = response.getData().getJSONArray("campaigns");
				if (campaignList != null) {
					for (int i = 0; i < campaignList.length(); i++) {
						JSONObject campaignInfo = campaignList.getJSONObject(i);
						campaigns.add(new CampaignInfo(new JSONWrapper(campaignInfo)));
					}
				}
			} catch (JSONException e) {
				Log.w(TAG, "Error parsing campaigns", e);
			}

			try {
				JSONArray disabledList = response.getData().getJSONArray("disabled_campaigns");
				if (disabledList != null) {
					for (int i = 0; i < disabledList.length(); i++) {
						long campaignId = disabledList.getLong(i);
						// Ids of zero or below are dropped, matching how CampaignInfo treats 0 as
						// invalid.
						if (campaignId > 0) {
							disabledCampaigns.add(campaignId);
						}
					}
				}
			} catch (JSONException e) {
				Log.w(TAG, "Error parsing disabled campaigns");
			}
		}
	}

	public List<CampaignInfo> getCampaigns() {
		return campaigns;
	}

	public List<Long> getDisabledCampaigns() {
		return disabledCampaigns;
	}

	public List<TestMachine> getTestMachines() {
		return testMachines;
	}

	public boolean isAdFetchingEnabled() {
		return response.getData().getBoolean("fetch_ads", true);
	}

	public boolean isBlurEnabled() {
		return response.getData().getBoolean("blur_enabled", true);
	}

	public boolean isEnabled() {
		// Unlike the other flags, which default to true, a missing "enabled" key reads as false.
		return response.getData().getBoolean("enabled", false);
	}

	public boolean isSuccess() {
		return response.isSuccess();
	}

	public boolean shouldTestLatency() {
		return response.getData().getBoolean("latency_test", true);
	}
}
