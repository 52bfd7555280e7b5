package com.nativex.monetization.listeners;

import com.nativex.monetization.enums.SDKResult;

/**
 * Receives the outcome of SDK actions; actionType is the action code (see SDKResult.getActionName).
 */
public interface OnSDKResult {
	void onSDKResult(SDKResult result, int actionType);
}
