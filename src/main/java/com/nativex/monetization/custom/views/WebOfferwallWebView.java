package com.nativex.monetization.custom.views;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nativex.common.Log;
import com.nativex.monetization.interfaces.OnWebOfferwallEvent;
import com.nativex.monetization.listeners.OnWebViewProgressChanged;
import com.nativex.monetization.manager.ActivityManager;

/**
 * The web view of the web offer wall. Pages of the wall's own host load inside it; the wall page
 * asks for the SDK's actions through links of the "offerwall:" scheme ("offerwall:close",
 * "offerwall:feedback"); every other link (market links, offers on other hosts) leaves the app
 * through ActivityManager.moveToMarket.
 */
public class WebOfferwallWebView extends WebView {

	public static final String SCHEME = "offerwall";
	public static final String ACTION_CLOSE = "close";
	public static final String ACTION_FEEDBACK = "feedback";

	private OnWebViewProgressChanged onProgressChanged;
	private OnWebOfferwallEvent onOfferwallEvent;
	private String offerwallHost;

	public WebOfferwallWebView(Activity activity) {
		super(activity);

		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (onProgressChanged != null) {
					onProgressChanged.progressChanged(view, newProgress);
				}
			}
		});

		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleUrl(url);
			}
		});
	}

	/**
	 * True when the URL was handled here rather than loaded in the web view.
	 */
	private boolean handleUrl(String url) {
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		if (SCHEME.equals(scheme)) {
			String action = uri.getSchemeSpecificPart();
			if (onOfferwallEvent != null) {
				if (ACTION_CLOSE.equals(action)) {
					onOfferwallEvent.closeOfferwall();
				} else if (ACTION_FEEDBACK.equals(action)) {
					onOfferwallEvent.sendFeedback();
				}
			}
			return true;
		}
		boolean web = "http".equals(scheme) || "https".equals(scheme);
		if (web && offerwallHost != null && offerwallHost.equals(uri.getHost())) {
			return false;
		}
		Log.d("WebOfferwallWebView: leaving the offer wall for " + url);
		ActivityManager.moveToMarket(getContext(), url);
		return true;
	}

	public void setOnProgressChangedListener(OnWebViewProgressChanged listener) {
		onProgressChanged = listener;
	}

	public void setOnCloseOfferwall(OnWebOfferwallEvent listener) {
		onOfferwallEvent = listener;
	}

	public void setOfferwallUrl(String url) {
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		offerwallHost = (url != null) ? Uri.parse(url).getHost() : null;
		if (url != null) {
			loadUrl(url);
		}
	}

	public void onActivityResume() {
		onResume();
		resumeTimers();
	}
}
