/*
 * Receives page load progress, 0 to 100 as WebChromeClient reports it.
 */
package com.nativex.monetization.listeners;

import android.webkit.WebView;

public interface OnWebViewProgressChanged {
	void progressChanged(WebView view, int progress);
}
