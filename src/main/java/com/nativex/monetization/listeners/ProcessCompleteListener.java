/*
 * Outcome callback with exactly two results and no data passed.
 */
package com.nativex.monetization.listeners;

public interface ProcessCompleteListener {
	void onSuccess();

	void onFailure();
}
