package com.dalbelio.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalbelio.iad.IAdsManager;

import org.json.JSONObject;

/**
 * Base of the ad network wrappers. Keeps the activity, the manager that receives notify codes,
 * and a local reward balance stored in the default SharedPreferences under a key made from the tag.
 */
public abstract class AdBase
{
	static final boolean DEBUG = false;

	protected Activity m_context;
	protected IAdsManager m_listener;
	protected String m_tag;
	/**
	 * Used only when there is no context to store the balance in.
	 */
	int m_points = 0;

	protected AdBase(Activity ctx, IAdsManager listener, String tag)
	{
		m_context = ctx;
		m_listener = listener;
		m_tag = tag;
	}

	void log(String msg)
	{
		Log.d(m_tag, msg);
	}

	String makeJSON(String network, String type, int amount)
	{
		try
		{
			return new JSONObject().put("network", network).put("type", type).put("amount", amount).toString();
		}
		catch (Exception e)
		{
			return network;
		}
	}

	String pointsKey()
	{
		return "AdBase_" + m_tag + "_points";
	}

	int getPoints_()
	{
		if (m_context == null)
			return m_points;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_context);
		return preferences.getInt(pointsKey(), 0);
	}

	void addPoints_(int add)
	{
		setPoints_(getPoints_() + add);
	}

	void spendPoints_()
	{
		setPoints_(0);
	}

	private void setPoints_(int points)
	{
		if (m_context == null)
		{
			m_points = points;
			return;
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(m_context).edit();
		editor.putInt(pointsKey(), points);
		editor.commit();
	}

	public abstract int getPoints(String offerId);

	public abstract boolean hasInterstitial();

	public abstract boolean hasOffer();

	public abstract void showAd(String name);

	public abstract void showInterstitial(String offerId);

	public void spendPoints(String offerId)
	{
		spendPoints_();
	}

	public void onStart()
	{
	}

	public void onStop()
	{
	}

	public void onPause()
	{
	}

	public void onResume()
	{
	}

	public void onDestroy()
	{
	}
}
