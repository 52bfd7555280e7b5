/*
 * Keeps a small queue of fetched ad campaigns, refills it through background requests to the API
 * client and hands campaigns out one at a time. fetch() starts a FetchAdTask, whose result comes
 * back on the main thread in onPostExecute and goes to addCampaign. addCampaign starts the asset
 * fetches, queues the campaign and notifies listeners waiting on its id. Listeners registered
 * through fetch(id, listener) stay in campaignIdListeners until addCampaign or onFetchFailed
 * notifies and drops them. A static override campaign, when set, short-circuits getNextAd, hasAd
 * and getCampaignById.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.belriza.api.model.AppIcon;
import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class AdManager {
	private static final String TAG = AdManager.class.getSimpleName();
	/**
	 * Target queue size: fetch() does nothing once this many are queued, and otherwise asks for
	 * the difference, e.g. 2 - 1 queued = 1.
	 */
	private static final int NUM_TO_FETCH = 2;
	/**
	 * If set to a campaign info, that campaign is always returned and never removed.
	 */
	public static CampaignInfo overrideCampaignInfo = null;
	
	private List<CampaignInfo> campaigns;
	/**
	 * Created per id by fetch(id, listener); even a null listener creates the entry.
	 */
	private Map<Long, Set<VoxelSDK.AdFetchListener>> campaignIdListeners;
	/**
	 * Stays null until setDisabledCampaigns runs, which isDisabled treats as nothing disabled.
	 */
	private List<Long> disabledCampaigns;
	
	
	public AdManager() {
		campaigns = Collections.synchronizedList(new ArrayList<CampaignInfo>());
		campaignIdListeners = Collections.synchronizedMap(new HashMap<Long, Set<VoxelSDK.AdFetchListener>>());
	}
	
	/**
	 * Skips null and already-queued campaigns (matched by equals). Listeners for the id are
	 * notified and then the entry is removed, so each registered listener hears once.
	 */
	protected synchronized void addCampaign(CampaignInfo c) {
		if (c != null && !campaigns.contains(c)) {
			fetchCampaignAssets(c);
			campaigns.add(c);
			
			Set<VoxelSDK.AdFetchListener> listeners = campaignIdListeners.get(c.getCampaignId());
			if (listeners != null) {
				for (VoxelSDK.AdFetchListener l : listeners) {
					l.onAdFetched(c);
				}
			}
			campaignIdListeners.remove(c.getCampaignId());
		}
	}
	
	/**
	 * getNextAd has already dequeued the campaign, so this only frees its creatives' cached assets
	 * and refills the queue.
	 */
	protected void displayedAd(CampaignInfo c) {
		if (c != null) {
			for (CampaignInfo.Creative cr : c.getCreatives()) {
				VoxelSDK.getAssetManager().cleanup(cr.getAssetKey());
			}
			
			fetch();
		}
	}
	
	public void fetch() {
		// Returns early when the server has disabled the client or the queue is already full.
		if (!VoxelSDK.serverEnabled || campaigns.size() >= NUM_TO_FETCH) {
			return;
		}
		
		FetchAdTask task = new FetchAdTask();
		
		// A system property naming a campaign id turns the refill into a fetch for that id only; a
		// non-numeric value makes Long.parseLong throw NumberFormatException.
		String overrideId = System.getProperty("voxel.override_campaign_id");
		if (overrideId != null) {
			fetch(Long.parseLong(overrideId), null);
		} else if (VoxelSDK.fetchAds) {
			int num = NUM_TO_FETCH - campaigns.size();
			task.execute(Long.valueOf(num));
		}
	}
	
	/**
	 * Holds the lock that addCampaign and onFetchFailed hold while they notify and drop the
	 * listeners, so a listener is never added to a set being read or just dropped.
	 */
	public synchronized void fetch(long campaignId, VoxelSDK.AdFetchListener listener) {
		// A queued or override campaign answers the listener at once, with no request.
		CampaignInfo info = getCampaignById(campaignId);
		if (info != null) {
			if (listener != null) {
				listener.onAdFetched(info);
			}
			return;
		}
		
		
		// Repeated calls for one id each start a task but share this listener set.
		Set<VoxelSDK.AdFetchListener> listeners = campaignIdListeners.get(campaignId);
		if (listeners == null) {
			listeners = Collections.synchronizedSet(new HashSet<VoxelSDK.AdFetchListener>());
			campaignIdListeners.put(campaignId, listeners);
		}
		
		if (listener != null) {
			listeners.add(listener);
		}
		
		FetchAdTask task = new FetchAdTask();
		// The second parameter marks a targeted request: FetchAdTask sends it as campaign_id and
		// uses it to report failure.
		task.execute(Long.valueOf(1), Long.valueOf(campaignId));
		return;
	}
	
	
	/**
	 * Fetches each creative image that has a non-empty URL, and the app icon when it has a URL.
	 * Creatives marked for static preroll are skipped unless the campaign's preroll type is
	 * STATIC.
	 */
	protected void fetchCampaignAssets(CampaignInfo camp) {
		AssetManager am = VoxelSDK.getAssetManager();
		for (CampaignInfo.Creative c : camp.getCreatives()) {
			if (c.getImageURL() != null && c.getImageURL().length() != 0) {
				if (camp.getPrerollType() != CampaignInfo.PrerollType.STATIC && c.isForStaticPreroll()) {
					continue;
				}
				
				am.fetchItem(c.getAssetKey(), c.getImageURL());
			}
		}
		
		AppInfo info = camp.getAppInfo();
		if (info != null) {
			AppIcon icon = info.getIcon();
			if (icon != null && icon.getURL() != null) {
				am.fetchItem(icon.getAssetKey(), icon.getURL());
			}
		}
	}
	
	public CampaignInfo getCampaignById(long id) {
		if (overrideCampaignInfo != null && id == overrideCampaignInfo.getCampaignId()) {
			return overrideCampaignInfo;
		}
		
		// Iterating a synchronizedList needs a manual lock on the list; without it a concurrent
		// add or remove could throw ConcurrentModificationException.
		synchronized (campaigns) {
			for (CampaignInfo ci : campaigns) {
				if (ci.getCampaignId() == id) {
					return ci;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Dequeues the head of the queue. The override campaign is returned without being removed.
	 * When the queue is empty, this starts a refill and returns null.
	 */
	public CampaignInfo getNextAd() {
		CampaignInfo c;
		
		if (overrideCampaignInfo != null) {
			c = overrideCampaignInfo;
		} else if (!hasAd()) {
			fetch();
			c = null;
		} else {
			c = campaigns.remove(0);
		}
		
		return c;
	}
	
	public boolean hasAd() {
		if (overrideCampaignInfo != null) {
			return true;
		}
		
		return campaigns.size() > 0;
	}
	
	public boolean isDisabled(long id) {
		return disabledCampaigns == null ? false : disabledCampaigns.contains(id);
	}
	
	/**
	 * Runs from the background thread in doInBackground and from the main thread in onPostExecute;
	 * the lock keeps fetch(id, listener) from adding to a set that is being dropped.
	 */
	protected synchronized void onFetchFailed(long campaignId) {
		Set<VoxelSDK.AdFetchListener> listeners = campaignIdListeners.get(campaignId);
		if (listeners != null) {
			for (VoxelSDK.AdFetchListener l : listeners) {
				l.onFetchFailed(campaignId);
			}
		}
		campaignIdListeners.remove(campaignId);
	}
	
	/**
	 * Frees the assets of every queued creative and empties the queue while holding the list lock.
	 */
	public void reset() {
		synchronized (campaigns) {
			for (CampaignInfo c : campaigns) {
				for (CampaignInfo.Creative cr : c.getCreatives()) {
					VoxelSDK.getAssetManager().cleanup(cr.getAssetKey());
				}
			}
			campaigns.clear();
		}
	}
	
	protected void setDisabledCampaigns(List<Long> list) {
		disabledCampaigns = list;
	}
	
	/**
	 * Takes parameters (count) or (count, campaignId). The request runs off the main thread, and
	 * the result is handled on it. The result is null after an IOException or an invalid response.
	 */
	private class FetchAdTask extends AsyncTask<Object, Void, CampaignInfo> {
		@Override
		protected CampaignInfo doInBackground(Object... params) {
			Long campaignId = null;
			CampaignInfo info = null;
			try {
				Log.d(TAG, "Fetching voxel ads");
				
				Map<String, Object> map = new HashMap<String, Object>();
				// Only a Long second parameter adds campaign_id; otherwise the request map is
				// empty.
				if (params.length == 2 && (params[1] instanceof Long)) {
					map.put("campaign_id", params[1]);
					campaignId = (Long) params[1];
				}
				
				info = VoxelSDK.getApiClient().requestAd(map);
			} catch (IOException e) {
				Log.w(TAG, "Could not fetch voxel ad", e);
			}
			
			// A missing or invalid response is reported as a failure only for targeted requests;
			// untargeted refills fail silently.
			if (info == null || !info.isValid()) {
				if (campaignId != null) {
					onFetchFailed(campaignId);
				}
				info = null;
			}
			
			return info;
		}
		
		@Override
		protected void onPostExecute(CampaignInfo result) {
			if (result != null) {
				String overrideId = System.getProperty("voxel.override_campaign_id");
				// With the override property set, a result with any other id is dropped and
				// reported as a failure for the override id, which releases that id's waiting
				// listeners.
				if (overrideId != null && result.getCampaignId() != Long.parseLong(overrideId)) {
					Log.d(TAG, "Skipping unrequested campaign " + result.getCampaignId());
					onFetchFailed(Long.parseLong(overrideId));
				} else {
					addCampaign(result);
				}
			}
		}
	}
}
