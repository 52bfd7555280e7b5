package com.dalbelio.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.dalbelio.iad.IAdsManager;
import com.tordetec.appsponsorsdk.PopupAdListener;
import com.tordetec.appsponsorsdk.RewardedAd;

/**
 * Bridges the tordetec rewarded ad to AdBase: a video network like Applifier. The ad is loaded at
 * start, after each showing and on a check that finds none ready; a finished ad sends code 3.
 */
public class TordetecImpl extends AdBase implements PopupAdListener
{
	private static final String TAG = "TordetecImpl";
	RewardedAd m_ad;

	TordetecImpl(Activity ctx, IAdsManager listener, String zoneId, String userId)
	{
		super(ctx, listener, TAG);
		log("TordetecImpl zone: " + zoneId + "   user: " + userId);
		m_ad = new RewardedAd(ctx, zoneId, userId);
		m_ad.setPopupAdListener(this);
		m_ad.load();
	}

	@Override
	public void didCacheInterstitial()
	{
		log("didCacheInterstitial");
	}

	@Override
	public int getPoints(String offerId)
	{
		return getPoints_();
	}

	@Override
	public boolean hasInterstitial()
	{
		// A check while nothing is ready asks for the next ad; load() does nothing while one is
		// loading or shown.
		boolean ready = m_ad.isReady();
		if (!ready)
			m_ad.load();
		return ready;
	}

	@Override
	public boolean hasOffer()
	{
		return false;
	}

	@Override
	public void onDestroy()
	{
		m_ad.release();
	}

	@Override
	public void onRewardedAdFinished()
	{
		log("onRewardedAdFinished");
		String info = makeJSON("tordetec", "video", 0);
		log(info);
		m_listener.notify(3, info);
	}

	@Override
	public void popoverDidFailToLoadWithError(Exception error)
	{
		log("popoverDidFailToLoadWithError " + error);
	}

	@Override
	public void showAd(String name)
	{
		showInterstitial(name);
	}

	@Override
	public void showInterstitial(String offerId)
	{
		log("showInterstitial " + offerId);
		if (m_ad.isReady())
		{
			m_listener.notify(4, "tordetec");
			m_ad.presentAd();
		}
	}

	@Override
	public void willAppear()
	{
		log("willAppear");
	}

	@Override
	public void willDisappear(DisappearReason disappearReason)
	{
		log("willDisappear " + disappearReason);
		// Load the next ad for the next showing, once the disappear message that follows has put
		// the ad back in Created.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				m_ad.load();
			}
		});
	}
}
