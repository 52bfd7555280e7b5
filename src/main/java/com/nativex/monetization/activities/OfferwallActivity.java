/*
 * Hosts the native offerwall, and the static instantiated flag allows only one instance at a time,
 * so a second one finishes in onCreate. onCreate builds the OfferwallLayout, opens it on the
 * rewards view and wires the history and close buttons. onResume either just refreshes the display
 * after a rotation or opens a server session and downloads offers, deciding by the orientation
 * saved in onSaveInstanceState. On destroy, a static handler is told to purge the cached offers
 * and the currency selection after OFFERS_PURGE_CYCLE milliseconds. A later onResume removes that
 * pending message, so the data survives when a new offerwall opens quickly.
 */
package com.nativex.monetization.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.nativex.common.Log;
import com.nativex.monetization.communication.AsyncTaskManager;
import com.nativex.monetization.communication.ServerRequestManager;
import com.nativex.monetization.manager.ActivityManager;
import com.nativex.monetization.manager.DensityManager;
import com.nativex.monetization.manager.ImageCacheManager;
import com.nativex.monetization.manager.MonetizationSharedDataManager;
import com.nativex.monetization.manager.OfferManager;
import com.nativex.monetization.manager.SDKResultManager;
import com.nativex.monetization.manager.SelectedCurrencyManager;
import com.nativex.monetization.manager.SessionManager;
import com.nativex.monetization.theme.ThemeManager;
import com.nativex.monetization.ui.DeviceScreenSize;
import com.nativex.monetization.ui.MainLayoutParams;
import com.nativex.monetization.ui.OfferwallLayout;

public class OfferwallActivity extends Activity
{
	/**
	 * Delay in milliseconds, here 5000, between destroying the offerwall and purging its offers.
	 */
	private static final int OFFERS_PURGE_CYCLE = 5000;
	private static final int MSG_PURGE_OFFERS = 33003;
	
	private DeviceScreenSize screenSize;
	
	/**
	 * Shared by all instances so that a purge scheduled by one instance can be cancelled by the
	 * next; it sets itself to null after purging, and the next onCreate creates a new one.
	 */
	private static OffersPurgerHandler purgeHandler	= null;
	
	private RelativeLayout offerwallLayout 		= null;
	
	private OfferwallLayout offerwall 			= null;
		
	private boolean orientationChange			= false;
	
	private static final String KEY_ORIENTATION = "orientation";
	
	/**
	 * Sets the layout parameters to the views;
	 */
	private void setLayoutParams()
	{
		MainLayoutParams params = new MainLayoutParams(this, screenSize);
		offerwall.setLayoutParams(params);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Log.d("OfferwallActivity: configuration changed");
		setLayoutParams();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved so that a recreated instance can tell whether the restart came from a rotation.
		outState.putInt(KEY_ORIENTATION, getResources().getConfiguration().orientation);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		SDKResultManager.setNativeOfferwallOpen(true);
		// Action type 1 is used for this offerwall's callbacks, both here and in the completion
		// call in onDestroy.
		SDKResultManager.cancelCallback(1);
		
		super.onCreate(savedInstanceState);
		
		MonetizationSharedDataManager.setContext(getApplicationContext());
		if(instantiated)
		{
			finish();
		}
		else
		{
			if (purgeHandler == null) {
				purgeHandler = new OffersPurgerHandler();
			}
			
			int orientation = getResources().getConfiguration().orientation;
			
			if (savedInstanceState != null) {
				// -100 is the fallback when the key is absent; it matches no real orientation, so
				// a missing value counts as a change. For example, saved portrait (1) against
				// current landscape (2) sets orientationChange, and onResume then refreshes
				// instead of downloading.
				int savedOrientation = savedInstanceState.getInt(KEY_ORIENTATION, -100);
				
				orientationChange = savedOrientation != orientation;
			} else {
				savedInstanceState = new Bundle();
			}
			
			savedInstanceState.putInt(KEY_ORIENTATION, orientation);
			
			// Set before the views are built; onDestroy clears it only for an instance that got
			// this far, because only such an instance has a non-null offerwall.
			instantiated = true;
			screenSize = DensityManager.getDeviceScreenSize(this);
			MonetizationSharedDataManager.checkTheme();
			
			//init layout
			offerwallLayout= new RelativeLayout(this);
			offerwall = new OfferwallLayout(this, screenSize);
			offerwall.setRewardsSelected();
			
			setLayoutParams();
		
			offerwallLayout.addView(offerwall);
			
			//set activity layout
			setContentView(offerwallLayout);
			
			offerwall.setHistoryListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The history screen replaces the offerwall rather than stacking on top of it.
					ActivityManager.startHistoryActivity(OfferwallActivity.this);
					finish();
				}
			});
			
			offerwall.setCloseListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					finish();
				}
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		// An instance that finished in onCreate because another offerwall is open leaves that
		// one's flag, session, offers and callback alone.
		if (offerwall == null) {
			super.onDestroy();
			return;
		}
		instantiated = false;
		super.onDestroy();
		
		if (offerwall != null) {
			offerwall.release();
		}
		
		//sets the session
		SessionManager.createSession();
		
		//schedule purging of the offers
		if (purgeHandler != null) {
			// The purge is delayed, not run at once, so that an offerwall reopened within the
			// delay can cancel it in onResume.
			purgeHandler.sendEmptyMessageDelayed(MSG_PURGE_OFFERS, OFFERS_PURGE_CYCLE);
		}
		
		ThemeManager.reset();
		
		SDKResultManager.setNativeOfferwallOpen(false);
		SDKResultManager.actionCompleteStandardDelay(1, true);
	}
	
	@Override
	public void onLowMemory() {
		ImageCacheManager.getInstance().releaseLater();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Closes the server session on every pause; onResume opens a new one unless the pause came
		// from a rotation.
		ServerRequestManager.getInstance().endSession();
		if(isFinishing())
		{
			ImageCacheManager.getInstance().releaseLater();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		MonetizationSharedDataManager.setContext(getApplicationContext());
		ImageCacheManager.getInstance().stopReleasingCache();
		
		if ( !MonetizationSharedDataManager.isManagerInstantiated() )
		{
			AsyncTaskManager.cancelRequests();
			finish();
		}
		else
		{	
			// After a rotation the existing offers are only redrawn, with no new session and no
			// download.
			if (orientationChange) {
				//orientation changed, only refresh the display
				offerwall.refresh();
			} else {
				ServerRequestManager.getInstance().createSession();
				offerwall.downloadOffers();
			}
			
			//removes old purge offer manager calls
			if (purgeHandler != null) {
				// Cancels any purge scheduled by an earlier instance's onDestroy, so the offers
				// just shown are not cleared.
				purgeHandler.removeMessages(MSG_PURGE_OFFERS);
			}
			
			// Reset so that a later resume, for example returning from another app, downloads
			// again.
			orientationChange = false;
		}
	}
	
	/**
	 * Created with the no-argument Handler constructor inside onCreate, so it is bound to the main
	 * thread's Looper and its purge runs on that thread.
	 */
	private static class OffersPurgerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_PURGE_OFFERS) {
				// Only clear the resources if no other offerwall was created. 
				OfferManager.getInstance().clear();
				SelectedCurrencyManager.getInstance().release();
				// Dropping the reference lets the next onCreate create a fresh handler.
				purgeHandler = null;
			}
		}
	}
	
	
	/**
	 * Shared across instances; true from a successful onCreate until that instance's onDestroy.
	 */
	protected static boolean instantiated = false;
}
