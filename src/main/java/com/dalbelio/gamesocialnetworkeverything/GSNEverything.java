package com.dalbelio.gamesocialnetworkeverything;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

/**
 * Game-services facade driven by the host activity's lifecycle; createImpl supplies the activity
 * and id maps and comes before connecting or reporting.
 */
public interface GSNEverything {
	/**
	 * Request to connect with Game Center.
	 */
	void connectToGameCenter(IGSNCallback callback);
	
	/**
	 * Create implementation 
	 */
	boolean createImpl(HashMap<String, Object> data);
	
	/**
	 * Return 'true' if connected with game center otherwise 'false'.
	 */
	boolean isConnect();
	
	/**
	 * Forwards results of activities started by the service so a pending sign-in can complete.
	 */
	void onActivityResult(int requestCode, int responseCode, Intent data);
	
	/**
	 * Call when main activity onResume.
	 */
	void onResume();
	
	/**
	 * Call when Main activity onPause.
	 */
	void onPause();

	/**
	 * Call when Main activity onStart.
	 */
	void onStart(final Activity mainActivity);
	
	/**
	 * Call when Main activity onStop.
	 */
	void onStop();
	
	/**
	 * Report Achievement to the game center.
	 * 
	 * @param achievement The achievement identifier
	 * @param persent achievement progress
	 */
	void reportAchievement(String achievement, float persent);
	
	/**
	 * Report score 
	 * 
	 * @param score score value
	 * @param leaderboard The leaderboard identifier
	 */
	void reportScore(long score, String leaderboard);

	/**
	 * Shows the screen when signed in; otherwise starts a connection and reports its outcome to
	 * callback.
	 */
	void showAchievements(IGSNCallback callback);

	void showLeaderboard(String leaderboard, IGSNCallback callback);
}
