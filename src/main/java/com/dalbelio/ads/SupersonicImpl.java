/*
 * Wraps the Supersonic publisher agent for an offer wall and brand connect videos. The constructor
 * creates and initializes the agent only for a non-empty key, and onInitSuccess then enables
 * offers and video. Rewards from onAdFinished are added to a score in default shared preferences
 * under m_scoreKey. getPoints hands out the whole score and resets it to 0, so each reward is
 * returned once. Lifecycle calls are forwarded to the agent when it exists.
 */
package com.dalbelio.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalbelio.iad.IAdsManager;
import com.lanrania.sdk.android.BrandConnectParameters;
import com.lanrania.sdk.android.LanraNiaPublisherAgent;
import com.lanrania.sdk.android.listeners.OnBrandConnectStateChangedListener;

public class SupersonicImpl extends AdBase implements OnBrandConnectStateChangedListener
{
	private static final String TAG = SupersonicImpl.class.getSimpleName();
	LanraNiaPublisherAgent mLanraNiaAgent;
	/**
	 * Set by a successful init, so hasOffer is true only once the agent can open the offer wall.
	 */
	boolean m_init = false;
	/**
	 * Set to 1 by onInitSuccess; no code here sets it back to 0.
	 */
	int m_hasVideo = 0;
	/**
	 * Holds the last score read or written, not the stored value after a reset.
	 */
	int m_point = 0;
	String m_scoreKey = "SUPERSONIC_SCORE";
	String m_appKey = "";
	String m_appUserId = "";

	public SupersonicImpl(Activity ctx, IAdsManager listener, String key, String user)
	{
		super(ctx, listener, TAG);
		log("SupersonicImpl "+key+"   "+user);
		m_appKey = key;
		m_appUserId = user;
		// With a null or empty key the agent is never created. The null checks on
		// mLanraNiaAgent then turn the lifecycle calls and showAd into no-ops.
		if (m_appKey!=null && m_appKey.length()>0)
		{
			mLanraNiaAgent = LanraNiaPublisherAgent.getInstance(m_context);
			mLanraNiaAgent.initializeBrandConnect(m_context, m_appKey, m_appUserId, this, null);
			
		}
	}

	void addPoints (int addPoint)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_context);
		// For example, a stored 10 and an amount of 5 store 15, which getPoints then returns once.
		int score = preferences.getInt(m_scoreKey, 0);
		SharedPreferences.Editor editor = preferences.edit();
		m_point = score+addPoint;
		editor.putInt(m_scoreKey,m_point);
		editor.commit();
		log("addPoints");
	}

	@Override
	public int getPoints(String offerId)
	{
		log("getPoints");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_context);
		// Reads and clears in one step, so a second call with no new reward returns 0; for
		// example, 15 and then 0.
		m_point = preferences.getInt(m_scoreKey, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(m_scoreKey,0);
		editor.commit();
		return m_point;
	}

	@Override
	public boolean hasInterstitial()
	{
		// Always false, though showInterstitial can still show a video after init.
		return false;
	}

	@Override
	public boolean hasOffer()
	{
		return  m_init;
	}

	@Override
	public void noMoreOffers()
	{
		log("noMoreOffers");
	}

	@Override
	public void onAdFinished(String videoName, int amount)
	{
		log("onAdFinished");
		addPoints(amount);
		String info = makeJSON("supersonic", "onAdFinished", amount);
		log(info);
		// Code 3 carries the JSON built above, as in the other wrappers.
		m_listener.notify(3, info);	
	}

	@Override
	public void onDestroy()
	{
		if (mLanraNiaAgent != null)
			mLanraNiaAgent.release();
	}

	@Override
	public void onInitFail(String error)
	{
	}

	@Override
	public void onInitSuccess(BrandConnectParameters params)
	{
		m_init = true;
		m_hasVideo = 1;
	}

	@Override
	public void onPause()
	{
		if (mLanraNiaAgent != null)
			mLanraNiaAgent.applictionPaused();
	}
	
	@Override
	public void onResume()
	{
		if (mLanraNiaAgent != null)
			mLanraNiaAgent.applictionResumed();
	}
	
	@Override
	public void onStop()
	{
		if (mLanraNiaAgent != null)
			mLanraNiaAgent.applictionStopped(m_context);
	}

	@Override
	public void showAd(String offerId)
	{
		log("showOffers");
		if (mLanraNiaAgent != null)
			mLanraNiaAgent.showOfferWall(m_context, m_appKey, m_appUserId , null);
	}

	@Override
	public void showInterstitial(String offerId)
	{
		log("showInterstitial1");
		// Guards on m_hasVideo, which only onInitSuccess sets, rather than on a null check of the
		// agent.
		if (m_hasVideo>0)
		{
			log("showInterstitial1");
			m_listener.notify(4, "supersonic");	
			mLanraNiaAgent.showBrandConnect(m_context);
		}
	}

	@Override
	public void spendPoints(String offerId)
	{
		// Clears the score without returning it, unlike getPoints.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(m_scoreKey,0);
		editor.commit();
	}

}
