/*
 * Wraps the nativeX SDK for an offer wall and a Level_Completed interstitial. The constructor
 * parses the app id, sets up the advertiser and monetization managers, and starts a session. The
 * session callback records whether the offer wall is on and fetches the interstitial, and the
 * FETCHED rich media event marks it ready. Redeemed currency is added to a score kept in default
 * shared preferences under NATIVEX_SCORE, which getPoints reads and spendPoints resets. Each
 * resume repeats the session, redeem and balance requests.
 */
package com.dalbelio.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalbelio.iad.IAdsManager;
import com.nativex.advertiser.AdvertiserManager;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.business.Balance;
import com.nativex.monetization.enums.NativeXAdPlacement;
import com.nativex.monetization.enums.RichMediaEvent;
import com.nativex.monetization.listeners.CurrencyListenerBase;
import com.nativex.monetization.listeners.CurrencyListenerV1;
import com.nativex.monetization.listeners.OnRichMediaEvent;
import com.nativex.monetization.listeners.ResponseListener;
import com.nativex.monetization.listeners.SessionListener;

import java.util.List;

public class NativeXImpl extends AdBase implements OnRichMediaEvent, ResponseListener
{
	private static final String TAG = NativeXImpl.class.getSimpleName();

	/**
	 * Set only at the end of a successful constructor, and every public check except spendPoints
	 * first requires it.
	 */
	boolean init = false;
	boolean m_isOfferWallEnabled = false;
	boolean m_isInterstitialEnabled = false;

	SessionListener m_sessionListener = new SessionListener()
	{
		@Override
		public void createSessionCompleted(boolean success, boolean offerWallEnabled, String errorMessage)
		{
			log("createSessionCompleted");
			// A failed session leaves both flags unchanged, so hasOffer and hasInterstitial keep
			// their last values.
			if (success)
			{
				log("createSessionCompleted: ok");

				m_isOfferWallEnabled = offerWallEnabled;
				MonetizationManager.fetchInterstitial(m_context, NativeXAdPlacement.Level_Completed, NativeXImpl.this);
			}
		}
	};

	CurrencyListenerBase m_currencyListener = new CurrencyListenerV1()
	{
		@Override
		public void onRedeem(List<Balance> balances)
		{
			log("onRedeem");
			int add = 0;
			for (Balance balance : balances)
			{
				log(balance.getAmount()+"   "+balance.getDisplayName());
				// Amounts that are not whole numbers count as 0; for example, balances of "5" and
				// "2.5" add 5.
				add += getIntPoints(balance.getAmount());
			}
			// A redeem that yields nothing sends no notification. Otherwise addPoints sends code 1
			// first, then code 3 with the JSON.
			if (add>0)
			{
				addPoints(add);
				String info = makeJSON("nativex", "rewarded", add);
				log(info);
				m_listener.notify(3, info);	
			}
		}
	};		

	public NativeXImpl(Activity ctx, IAdsManager listener, String nativeX_app_id,String userId, String appName, String appPackageName)
	{
		super(ctx, listener, TAG);

		log("NativeXImpl app_id: "+nativeX_app_id+"   user_id: "+userId+"   app_name: "+appName+"    package name: "+appPackageName);
        int app_id = 0;
        
        // A missing or non-numeric app id returns before any SDK setup and leaves init false. Then
        // getPoints returns 0 and the has, show and resume methods do nothing.
        try
        {
        	app_id = Integer.parseInt(nativeX_app_id);
            
        } catch (Exception e)
        {
			return;
		}
        
		// 1. Initializing managers for Advertiser
		AdvertiserManager.initialize(m_context, true);
		// 2. Track that the app was run.
		AdvertiserManager.appWasRun(app_id);

		// 1. Initializing managers for Monetization
		MonetizationManager.initialize(m_context, appName, app_id, userId, appPackageName);
		// 2. Initiate a session with nativeX servers.
		MonetizationManager.createSession(m_sessionListener);
		// 3. Enable or disable logging
		MonetizationManager.enableLogging(false);
		
		// 4. Redeem any offers the user might have completed
		MonetizationManager.redeemCurrency(m_context, m_currencyListener, false);
		
		// This object is the ResponseListener, so the reply arrives in onComplete, which only logs
		// it.
		MonetizationManager.getAvailableBalances(m_context, this);
		
		init = true;

		log("NativeXImpl:ok");
	}
	
	void addPoints(int addPoint)
	{
		// Reads, adds and writes back; for example, a stored 10 plus a redeemed 5 stores 15.
		// commit writes synchronously, before the code 1 notification.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_context);
		int score = preferences.getInt("NATIVEX_SCORE", 0);
		SharedPreferences.Editor editor = preferences.edit();
		score +=addPoint;
		editor.putInt("NATIVEX_SCORE", score);
		editor.commit();
		m_listener.notify(1, "bonus_nativex");	
		
	}
	
	int getIntPoints(String value)
	{
		int am = 0;
		try
		{
			// Parsing failures, including a null value, are swallowed and give 0.
			am = Integer.parseInt(value);
		}
		catch (Exception e)
		{
		}
		return am;
	}
	
	@Override
	public int getPoints(String offerId)
	{
		// Before init the stored score is not read, even if one exists from an earlier run.
		if (!init)
			return 0;
		int score = 0;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_context);
		score = preferences.getInt("NATIVEX_SCORE", 0);
		log("getPoints "+score);
		return score;
	}

	@Override
	public boolean hasInterstitial()
	{
		return init && m_isInterstitialEnabled;
	}

	@Override
	public boolean hasOffer()
	{
		return init && m_isOfferWallEnabled;
	}

	@Override
	public void onComplete(boolean isProductPurchased)
	{
		log("onComplete: isAvailable: "+isProductPurchased);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		log("onDestroy");
		AdvertiserManager.release();
		MonetizationManager.release();
	}

	@Override
	public void onEvent(RichMediaEvent userCase, String contentId)
	{
		log("onEvent: "+userCase.name()+"   "+ contentId);
		
		if (userCase == RichMediaEvent.FETCHED)
		{
			// Only FETCHED enables the interstitial; showInterstitial clears it again until the
			// next fetch completes.
			m_isInterstitialEnabled = true;
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		log("onPause");
	}

	@Override
	public void onResume()
	{
		log("onResume");
		super.onResume();
		if (!init)
			return;
		// Re-creating the session on each resume refetches the interstitial through the session
		// callback and redeems currency earned while away.
		MonetizationManager.createSession(m_sessionListener);
		MonetizationManager.redeemCurrency(m_context, m_currencyListener, false);
		MonetizationManager.getAvailableBalances(m_context, this);
	}

	@Override
	public void showAd(String name)
	{
		log("showAd");
        if (init && m_isOfferWallEnabled)
        {
    		log("showAd:ok");
        	MonetizationManager.showOfferWall();
        }
	}

	@Override
	public void showInterstitial(String offerId)
	{
		log("showInterstitial");
        if (init && m_isInterstitialEnabled)
        {
        	MonetizationManager.showInterstitial(m_context, NativeXAdPlacement.Level_Completed);
        	// Cleared before the refetch, so hasInterstitial stays false until onEvent reports
        	// FETCHED again.
        	m_isInterstitialEnabled = false;
            // Make sure to reload the ad afterwards:
            MonetizationManager.fetchInterstitial( m_context, NativeXAdPlacement.Level_Completed, this );

        }
	}

	@Override
	public void spendPoints(String offerId)
	{
		log("spendPoints");
		// Resets the score to 0 whether or not init succeeded.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("NATIVEX_SCORE", 0);
		editor.commit();
	}
}
