/*
 * Declares the server calls of the monetization SDK: sessions, device balance and redemption,
 * featured offers, history, qualified offers, offer clicks and action tracking. Most calls come in
 * pairs that differ only by an extra OnTaskCompletedListener. executePendingRequests and release
 * cover requests still waiting.
 */
package com.nativex.monetization.interfaces;

import android.content.Context;

import com.nativex.common.OnTaskCompletedListener;
import com.nativex.monetization.business.GetDeviceBalanceResponseData;
import com.nativex.monetization.business.OfferBasic;
import com.nativex.monetization.enums.SDKResult;
import com.nativex.monetization.listeners.CurrencyListenerBase;
import com.nativex.monetization.listeners.ProcessCompleteListener;
import com.nativex.monetization.manager.OfferDownloadParams;

public interface IServerRequestManager {
	void actionTaken(String url, Context context);

	void actionTaken(String url, Context context, OnTaskCompletedListener listener);

	void createSession();

	/**
	 * sdkResult and actionType use the same types that OnSDKResult reports: an SDKResult and an
	 * action code.
	 */
	void createSession(OnTaskCompletedListener listener, SDKResult sdkResult, Integer actionType);

	void createSession(SDKResult sdkResult, Integer actionType);

	void endSession();

	/**
	 * immediate lets the caller choose between executing at once and waiting with the other
	 * requests.
	 */
	void endSession(OnTaskCompletedListener listener, boolean immediate);

	void executePendingRequests();

	void getDeviceBalance(Context context, CurrencyListenerBase currencyListener, OnTaskCompletedListener listener, boolean openActivity);

	void getDeviceBalance(Context context, CurrencyListenerBase currencyListener, boolean openActivity);

	void getFeaturedOffer(Context context);

	void getFeaturedOffer(Context context, OnTaskCompletedListener listener);

	void getHistory(Context context, OnTaskCompletedListener listener);

	void getQualifiedOffers(Context context, OfferDownloadParams params, ProcessCompleteListener listener);

	/**
	 * Takes the device balance obtained earlier, so a balance query precedes redemption.
	 */
	void redeemCurrency(GetDeviceBalanceResponseData deviceBalance, CurrencyListenerBase currencyListener, Context context,
			OnTaskCompletedListener listener, boolean openActivity);

	void redeemCurrency(GetDeviceBalanceResponseData deviceBalance, CurrencyListenerBase currencyListener, Context context,
			boolean openActivity);

	void release();

	void saveOfferClick(Context context, OfferBasic offer, Integer actionType);

	void saveOfferClick(Context context, OfferBasic offer, Integer actionType, OnTaskCompletedListener listener);
}
