/*
 * Shows the offer history view inside a full-screen RelativeLayout, with buttons that close it or
 * open the offer wall. The open flag and callback state held by SDKResultManager are set on create
 * and cleared on destroy. A static handler shared across instances clears HistoryManager data five
 * seconds after the activity is destroyed, unless a resumed instance cancels the pending message
 * first. A saved orientation tells onResume whether to redraw the history already held or download
 * it again.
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
import com.nativex.monetization.manager.HistoryManager;
import com.nativex.monetization.manager.ImageCacheManager;
import com.nativex.monetization.manager.MonetizationSharedDataManager;
import com.nativex.monetization.manager.SDKResultManager;
import com.nativex.monetization.manager.SessionManager;
import com.nativex.monetization.theme.ThemeManager;
import com.nativex.monetization.ui.DeviceScreenSize;
import com.nativex.monetization.ui.HistoryLayout;
import com.nativex.monetization.ui.MainLayoutParams;

/**
 * This is the activity that displays the history of previously downloaded
 * offers.
 */
public class HistoryActivity extends Activity {

	private RelativeLayout mainLayout = null;

	private HistoryLayout history = null;

	/**
	 * Static so a purge scheduled by one instance can be cancelled by the next; set to null after
	 * purging so onCreate builds a new one.
	 */
	private static HistoryPurger purger = null;

	public static final String KEY_ORIENTATION = "orientation";

	/**
	 * True when the restored state holds an orientation different from the current one; onResume
	 * uses it to choose refresh over a new download.
	 */
	private boolean orientationChange = false;
	private static final int MSG_PURGE = 4214;
	/**
	 * Delay in milliseconds, so history is cleared five seconds after destroy.
	 */
	private static final int PURGE_CYCLE = 5000;

	/**
	 * Create the layout for this activity.
	 */
	private void createLayout() {
		DeviceScreenSize device = DensityManager
				.getDeviceScreenSize(HistoryActivity.this);
		MonetizationSharedDataManager.checkTheme();

		mainLayout = new RelativeLayout(HistoryActivity.this);
		history = new HistoryLayout(HistoryActivity.this, device);
		mainLayout.addView(history);

		setHistoryLayout(device);

		history.setOnCloseClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		history.setOnRewardClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reward button replaces this screen with the offer wall.
				ActivityManager.startOfferWallActivity(HistoryActivity.this);
				finish();
			}
		});

	}

	private void setHistoryLayout(DeviceScreenSize device) {
		MainLayoutParams params = new MainLayoutParams(HistoryActivity.this,
				device);
		history.setLayoutParams(params);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setHistoryLayout(DensityManager
				.getDeviceScreenSize(HistoryActivity.this));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_ORIENTATION, getResources().getConfiguration().orientation);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MonetizationSharedDataManager.setContext(getApplicationContext());
		
		// Set History Open
		SDKResultManager.setHistoryOpen(true);
		// 1 is the same value passed to actionCompleteStandardDelay in onDestroy.
		SDKResultManager.cancelCallback(1);

		OfferwallActivity.instantiated = false;

		createLayout();
		setContentView(mainLayout);

		if (purger == null) {
			purger = new HistoryPurger();
		}

		int orientation = getResources().getConfiguration().orientation;
		if (savedInstanceState == null) {
			savedInstanceState = new Bundle();
		} else {
			// A missing key reads as -100, which matches no real orientation, so it counts as a
			// change.
			orientationChange = savedInstanceState.getInt(KEY_ORIENTATION,
					-100) == orientation ? false : true;
		}
		savedInstanceState.putInt(KEY_ORIENTATION, orientation);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cleanup errors are ignored so the purge, session and result state below are still
		// handled.
		try {
			history.release();
			ImageCacheManager.getInstance().releaseLater();
			mainLayout.removeAllViews();
		} catch (Exception e) {

		}
		

		// The purge is delayed rather than run at once, so an instance resumed within five seconds
		// keeps the cached history.
		if (purger != null) {
			purger.sendEmptyMessageDelayed(MSG_PURGE, PURGE_CYCLE);
		}

		ThemeManager.reset();
        
        SessionManager.createSession();
				
		SDKResultManager.setHistoryOpen(false);
		SDKResultManager.actionCompleteStandardDelay(1, true);
	}

	@Override
	public void onLowMemory() {
		ImageCacheManager.getInstance().releaseLater();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		ServerRequestManager.getInstance().endSession();

		if (isFinishing()) {
			ImageCacheManager.getInstance().releaseLater();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (purger != null) {
			// Cancels a purge scheduled by an earlier instance's onDestroy.
			purger.removeMessages(MSG_PURGE);
		}
		
		MonetizationSharedDataManager.setContext(getApplicationContext());

		// Without the manager, queued requests are cancelled before the activity finishes.
		if (!MonetizationSharedDataManager.isManagerInstantiated()) {
			AsyncTaskManager.cancelRequests();

			// The manager is not available, so the history cannot be shown
			finish();
		} else {
			ServerRequestManager.getInstance().createSession();

			ImageCacheManager.getInstance().stopReleasingCache();

			Log.d("HistoryActivity: History is being refreshed");
			// After an orientation change the history already held is redrawn; otherwise it is
			// downloaded again.
			if (orientationChange) {
				history.refresh();
			} else {
				history.downloadHistory();
			}
		}
	}

	private static class HistoryPurger extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_PURGE) {
				HistoryManager.getInstance().clear();
				// Clearing the static reference lets onCreate create a fresh purger next time.
				purger = null;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

}
