/*
 * Shows a web-based offerwall in a full-screen WebOfferwallWebView that loads a URL taken from the
 * intent. A thin horizontal progress bar is pinned to the web view's top edge. The static
 * instantiated flag allows only one instance, so a second one finishes in onCreate. The web view
 * reports load progress to onProgressChanged, which drives the bar and records a StatsD time
 * against the timestamp taken in onCreate for the offerwall type. It also reports close and
 * feedback requests to onOfferwallCloseListener. Session handling and the action-complete report
 * run in the lifecycle methods.
 */
package com.nativex.monetization.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nativex.common.StatsDManager;
import com.nativex.monetization.Constants;
import com.nativex.monetization.custom.views.WebOfferwallWebView;
import com.nativex.monetization.interfaces.OnWebOfferwallEvent;
import com.nativex.monetization.listeners.OnWebViewProgressChanged;
import com.nativex.monetization.manager.DensityManager;
import com.nativex.monetization.manager.ImageCacheManager;
import com.nativex.monetization.manager.MonetizationSharedDataManager;
import com.nativex.monetization.manager.SDKResultManager;
import com.nativex.monetization.manager.SessionManager;
import com.nativex.monetization.theme.ThemeManager;
import com.nativex.monetization.util.SupportMailData;

public class WebOfferwallActivity extends Activity
{
	private WebOfferwallWebView webView;
	private RelativeLayout layout;
	private ProgressBar progressBar;
	private String url;
	/**
	 * Read from the intent's actionType extra, defaulting to 0; the same value cancels the
	 * callback in onCreate and completes the action in onDestroy.
	 */
	private int actionType = 0;
	/**
	 * Chooses which StatsD key is timed; it stays non-reward when the intent has no offerwallType
	 * extra.
	 */
	private int offerwallType = TYPE_NON_REWARD_WEB_OFFERWALL;
	
	private static boolean instantiated = false;

	public static final String EXTRA_ACTION_TYPE = "actionType";
	public static final String EXTRA_OFFERWALL_TYPE = "offerwallType";
	public static final int TYPE_NON_REWARD_WEB_OFFERWALL = 0;
	public static final int TYPE_REWARD_WEB_OFFERWALL = 1;
	/**
	 * Fixed id given to the web view so that the progress bar's ALIGN_TOP rule can refer to it.
	 */
	public static final int LAYOUT_WEBVIEW_ID = 344324;
	/**
	 * Used directly as the LayoutParams height, so it is in pixels, not density-independent units.
	 */
	public static final int PROGRESS_BAR_HEIGHT = 7;

	/**
	 * Called by the web view: a close request finishes the activity, and a feedback request opens
	 * a support email built by SupportMailData.
	 */
	private OnWebOfferwallEvent onOfferwallCloseListener = new OnWebOfferwallEvent()
	{
	 		@Override
	 		public void closeOfferwall()
	 		{
	 			finish();
	 		}

			@Override
			public void sendFeedback() {
				SupportMailData mailData = new SupportMailData();
				mailData.sendEmail(WebOfferwallActivity.this);
			}
	};
	
	private OnWebViewProgressChanged onProgressChanged = new OnWebViewProgressChanged()
	{

		@Override
		public void progressChanged(WebView view, int progress)
		{
			// A progress of 0 or of 100 or more counts as the load finishing, so the time is
			// recorded and the bar is reset and hidden; for example 45 shows the bar at 45 of its
			// maximum of 100. Both 0 and 100 record the time.
			if ( progress <= 0 || progress >= 100 )
			{
				// An offerwallType other than the two known constants records no time, but the bar
				// is still hidden.
				switch ( offerwallType )
				{
					case TYPE_NON_REWARD_WEB_OFFERWALL:
					{
						StatsDManager.recordTime(Constants.STATSD_NON_REWARD_WEB_OFFERWALL);
						break;
					}
					case TYPE_REWARD_WEB_OFFERWALL:
					{
						StatsDManager.recordTime(Constants.STATSD_REWARD_WEB_OFFERWALL);
						break;
					}
				}
				
				if ( progressBar != null )
				{
					progressBar.setProgress(0);
					progressBar.setVisibility(ProgressBar.GONE);
				}
			}
			else
			{
				if ( progressBar != null )
				{
					progressBar.setVisibility(ProgressBar.VISIBLE);
			        progressBar.setProgress(progress);
				}
			}	
		}
	};

	
	@Override
	public void onBackPressed()
	{
		// Back closes the activity only when the web view has no history; super is not called, so
		// when there is history the press does nothing here.
		if(!webView.canGoBack())
		{
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Marked open before super.onCreate, and this runs even for an instance that then finishes
		// because another one is already open.
		SDKResultManager.setWebOfferwallOpen(true);
		
		super.onCreate(savedInstanceState);
		
		// set the context for services
		MonetizationSharedDataManager.setContext(getApplicationContext());
		
		actionType = getIntent().getIntExtra(EXTRA_ACTION_TYPE, 0);
		
		// The callback is cancelled before the single-instance check, so a duplicate launch also
		// cancels it.
		SDKResultManager.cancelCallback(actionType);
		
		// calculate screen size
		DensityManager.getDeviceScreenSize(this);
		
		// check the theme
		MonetizationSharedDataManager.checkTheme();

		
		// Only one web offerwall may be open at a time
		if(instantiated)
		{
			finish();
		}
		else
		{
			instantiated = true;
			url = getIntent().getStringExtra(Constants.INTENT_EXTRA_WEB_OFFERWALL_URL);
			offerwallType = getIntent().getIntExtra(EXTRA_OFFERWALL_TYPE, 
			                                        TYPE_NON_REWARD_WEB_OFFERWALL);
			// create the layout
			layout = new RelativeLayout(this);
			
			webView = new WebOfferwallWebView(this);
			// Horizontal style with a maximum of 100, matching the 0 to 100 progress values the
			// web view reports.
			progressBar = new ProgressBar(this, null,
			                              android.R.attr.progressBarStyleHorizontal);
			progressBar.setMax(100);
			
			// make layout full screen
			RelativeLayout.LayoutParams webViewParams =
			        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
			                                        RelativeLayout.LayoutParams.FILL_PARENT);
			webView.setLayoutParams(webViewParams);
			webView.setId(LAYOUT_WEBVIEW_ID);
			webView.setBackgroundColor(Color.WHITE);
			
			RelativeLayout.LayoutParams pbParams =
			        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
			                                        PROGRESS_BAR_HEIGHT);
			// Pins the bar over the top edge of the web view; it is added after the web view, so
			// it draws on top.
			pbParams.addRule(RelativeLayout.ALIGN_TOP, LAYOUT_WEBVIEW_ID);
			progressBar.setLayoutParams(pbParams);

			// add webview and progress bar to activity
			layout.addView(webView);
			layout.addView(progressBar);
			
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.width = WindowManager.LayoutParams.FILL_PARENT;
			lp.height = WindowManager.LayoutParams.FILL_PARENT;
			
			setContentView(layout, lp);
			
			// The listeners are attached before the URL is set, so the first load's progress and
			// any close request reach this activity.
			webView.setOnProgressChangedListener(onProgressChanged);
			webView.setOnCloseOfferwall(onOfferwallCloseListener);
			webView.setOfferwallUrl(url);
			
			// Starts the timer that the matching recordTime in onProgressChanged stops when the
			// page has loaded.
			switch ( offerwallType )
			{
				case TYPE_NON_REWARD_WEB_OFFERWALL:
				{
					StatsDManager.timestamp(Constants.STATSD_NON_REWARD_WEB_OFFERWALL);
					break;
				}
				case TYPE_REWARD_WEB_OFFERWALL:
				{
					StatsDManager.timestamp(Constants.STATSD_REWARD_WEB_OFFERWALL);
					break;
				}
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// An instance that finished in onCreate because another web offerwall is open leaves that
		// one's flag, open state and callback alone.
		if ( webView == null )
		{
			super.onDestroy();
			return;
		}
		instantiated = false;
		
		if ( webView != null )
		{
			// The close listener is detached before the web view is destroyed, and the field is
			// then nulled so that onResume skips the view.
			webView.setOnCloseOfferwall(null);
			webView.destroy();
			webView = null;
		}
		
		if ( layout != null )
		{
			layout.removeAllViews();
			layout = null;
		}
		
		// Completion is reported only on destroy here, unlike the native screens, which report it
		// in onPause or after a delay.
		SDKResultManager.actionCompleteStandardDelay(actionType, true);
		
		SessionManager.createSession();
		
		super.onDestroy();
		
		// The open flag is cleared after super.onDestroy, which is the reverse of onCreate, where
		// it is set first.
		SDKResultManager.setWebOfferwallOpen(false);
		
		ThemeManager.reset();
	}
	
	@Override
	public void onLowMemory()
	{
		ImageCacheManager.getInstance().releaseLater();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		SessionManager.endSession();
		if(isFinishing())
		{
			ImageCacheManager.getInstance().releaseLater();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// A new session is opened on every resume and ended in onPause, so each visible period has
		// its own session.
		SessionManager.createSession();
		if ( webView != null )
		{
			// Guarded because webView is null for an instance that finished in onCreate.
			webView.onActivityResume();
		}
		ImageCacheManager.getInstance().stopReleasingCache();
	}
}
