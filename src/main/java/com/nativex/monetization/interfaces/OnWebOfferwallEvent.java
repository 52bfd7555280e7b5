/*
 * Receives the close and feedback actions that WebOfferwallWebView reads from "offerwall:" links.
 */
package com.nativex.monetization.interfaces;

public interface OnWebOfferwallEvent {
	void closeOfferwall();

	void sendFeedback();
}
