package com.dalbelio.iad;

import android.app.Activity;

import java.util.Map;

/**Non JSON warappers for simple ads 
 * Can be used for ads with different API
 */
public interface IAdsManager {
	/**Initialization 
	 * 
	 * @param platform_params - settings map
	 */
	void init(Activity mainActivity, Map<String, String> platform_params, Map<String, IAdsManagerCallback> callbacks);
	
	/**
	 * Must be called by Actvity.OnStart() handler
	 */
	void onStart();
	/**
	 * Must be called by Actvity.OnStop() handler
	 */
	void onStop();
	/**
	 * Must be called by Actvity.OnDestroy() handler
	 */
	void onDestroy();
	
	/**
	 * Must be called by the Activity.onPause() handler, alongside the other lifecycle calls.
	 */
	void onPause();
	
	/**
	 * Must be called by the Activity.onResume() handler.
	 */
	void onResume();
	
	/**Check if specific offer has already been bought 
	 * 
	 * @param offer Offer name
	 * @return True if offer has been bought
	 */
	boolean hasOffer(String offer);

	/**Check if interstial at specific placement has already cached and is ready to show
	 * 
	 * @param placement placement name
	 * @return true if interstial is ready to show
	 */
	boolean hasInterstitial(String placement);
	
	/**Ask engine to cache interstitial from specific placement
	 * 
	 * @param placement Interstitial id/name 
	 * @param settings settings string, can be empty/
	 */
	void showInterstitial(String placement, String settings);

	/**Show Ad-- can be interstitial, banner, offwall.
	 * 
	 * @param placement Placement to attach
	 * @param settings settings string, can be empty
	 */
	void showAd(String placement, String settings);
	
	/**Update online points, turnovers etc. Must be called after any point related operations (buy, consume etc) 
	 */
	void notify(int resultCode, String data) ;
	
	/**Retrive points for specific user
	 * 
	 * @param user User ID
	 * @param settings settings
	 */
	int getPoints(String user, String settings);
	
	/**Spend online user points
	 */
	void spendPoints(String user, String settings);
}
