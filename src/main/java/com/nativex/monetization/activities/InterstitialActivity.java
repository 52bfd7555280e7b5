/*
 * Builds the whole screen in code: a black RelativeLayout holding a full-size web view and a
 * themed close button in the top-right corner. onCreate marks an interstitial as open in
 * SDKResultManager, and onDestroy clears that flag and resets the theme, so the flag covers the
 * activity's whole life. For the MRAID type, the placement name ties together the displayed,
 * clicked and dismissed reports. The close button and a tapped link both end in finish(), so both
 * reach the same cleanup.
 */
package com.nativex.monetization.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.nativex.common.Log;
import com.nativex.monetization.manager.ActivityManager;
import com.nativex.monetization.manager.MonetizationSharedDataManager;
import com.nativex.monetization.manager.SDKResultManager;
import com.nativex.monetization.mraid.MRAIDManager;
import com.nativex.monetization.theme.Theme;
import com.nativex.monetization.theme.ThemeManager;

/**
 * Shows an interstitial full screen in a web view with a close button. Type 1 is the MRAID
 * interstitial that MRAIDManager cached for the placement "mraidAdName" (it hears when the ad is
 * displayed, clicked and dismissed); type 0 is the non-reward interstitial whose URL and HTML come
 * in the intent. A link tapped in the ad leaves the app through ActivityManager.moveToMarket and
 * closes the interstitial.
 */
public class InterstitialActivity extends Activity {

	public static final String EXTRA_TYPE = "InterstitialType";
	public static final String EXTRA_MRAID_AD_NAME = "mraidAdName";
	public static final String EXTRA_URL = "InterstitialUrl";
	public static final String EXTRA_HTML_DATA = "InterstitialHtmlData";
	public static final int TYPE_NON_REWARD = 0;
	public static final int TYPE_MRAID = 1;

	private WebView webView;
	private String placementName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before content is set, so this comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// The application context is stored, not the activity, so the shared data does not keep
		// this activity alive.
		MonetizationSharedDataManager.setContext(getApplicationContext());
		// The flag is set before the early exit below, and finish() there still leads to
		// onDestroy, which clears it.
		SDKResultManager.setInterstitialOpen(true);

		String url;
		String html;
		// When the intent carries no type, it is treated as the non-reward type.
		if (getIntent().getIntExtra(EXTRA_TYPE, TYPE_NON_REWARD) == TYPE_MRAID) {
			// placementName is set only on the MRAID path, and every later MRAID report is gated
			// on it not being null.
			placementName = getIntent().getStringExtra(EXTRA_MRAID_AD_NAME);
			url = MRAIDManager.getInterstitialUrl(placementName);
			html = MRAIDManager.getInterstitialHtml(placementName);
		} else {
			url = getIntent().getStringExtra(EXTRA_URL);
			html = getIntent().getStringExtra(EXTRA_HTML_DATA);
		}

		// Either a URL or HTML is enough to show the ad; when both are null the activity ends, and
		// onDestroy still runs its cleanup.
		if (url == null && html == null) {
			Log.e("InterstitialActivity: nothing to show");
			finish();
			return;
		}
		if (placementName != null) {
			MRAIDManager.interstitialDisplayed(placementName);
		}

		Theme theme = ThemeManager.getTheme();
		RelativeLayout layout = new RelativeLayout(this);
		layout.setBackgroundColor(Color.BLACK);

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				onAdClicked(link);
				return true;
			}
		});
		layout.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		// The button is 40 dp converted to pixels; a density of 2.0 gives an 80 px square.
		int buttonSize = (int) (40 * getResources().getDisplayMetrics().density);
		Button closeButton = new Button(this);
		closeButton.setText("X");
		closeButton.setTextColor(theme.getButtonTextColor());
		closeButton.setBackgroundColor(theme.getButtonColor());
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.addView(closeButton, closeParams);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setContentView(layout);

		// HTML takes precedence when both are present; the URL then serves as the base that
		// relative links in the HTML resolve against.
		if (html != null) {
			webView.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
		} else {
			webView.loadUrl(url);
		}
	}

	private void onAdClicked(String link) {
		Log.d("InterstitialActivity: ad clicked " + link);
		if (placementName != null) {
			MRAIDManager.interstitialClicked(placementName);
		}
		// moveToMarket is called before finish() so that this activity is still a valid context
		// for it.
		ActivityManager.moveToMarket(this, link);
		finish();
	}

	@Override
	protected void onDestroy() {
		// The web view is destroyed here to release its resources, and the field is then set to
		// null.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		if (placementName != null) {
			MRAIDManager.interstitialDismissed(placementName);
		}
		SDKResultManager.setInterstitialOpen(false);
		// The theme is reset once the interstitial is closed.
		ThemeManager.reset();
		super.onDestroy();
	}
}
