/*
 * Outcome callback told only whether the response succeeded.
 */
package com.nativex.monetization.listeners;

public interface ResponseListener {
	void onComplete(boolean success);
}
