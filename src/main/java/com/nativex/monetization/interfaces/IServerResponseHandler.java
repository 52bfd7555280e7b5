/*
 * Declares one handler for each kind of server reply. Each takes the Response together with the
 * context, listeners, flags or offer that its request carried. handleGetDeviceBalance alone
 * returns a value, a boolean; all the others return nothing.
 */
package com.nativex.monetization.interfaces;

import android.content.Context;

import com.nativex.common.OnTaskCompletedListener;
import com.nativex.common.Response;
import com.nativex.monetization.business.GetDeviceBalanceResponseData;
import com.nativex.monetization.business.OfferBasic;
import com.nativex.monetization.listeners.CurrencyListenerBase;
import com.nativex.monetization.listeners.OnGetCTAOffersCompletedListener;

public interface IServerResponseHandler {
	void handleActionTaken(Response response, Context context);

	void handleCTAOfferClick(Response response, OnTaskCompletedListener listener);

	void handleCreateSession(Response response);

	void handleEndSession(Response response);

	void handleGetCTAOffers(Response response, OnGetCTAOffersCompletedListener listener);

	/**
	 * showDialog and the currency listener pass from the balance request through to the handling
	 * of its reply.
	 */
	boolean handleGetDeviceBalance(Response response, Context context, CurrencyListenerBase currencyListener, boolean showDialog);

	void handleGetFeaturedOffer(Response response, Context context);

	void handleGetFeaturedOfferBanner(Response response);

	void handleGetHistory(Response response);

	void handleGetQualifiedOffers(Response response, Context context);

	void handleNonRewardFeaturedOfferResponse(Context context, Response response);

	/**
	 * nextActionId carries the action code that follows a non-reward offer click, next to the
	 * clicked offer.
	 */
	void handleNonRewardSaveOfferClick(Context context, Response response, Integer nextActionId, OfferBasic offer);

	void handleRedeemCurrency(Response response, Context context, CurrencyListenerBase currencyListener,
			GetDeviceBalanceResponseData deviceBalanceResponse, boolean showDialog);

	/**
	 * nextAction is the action code passed along with the rewarded offer click.
	 */
	void handleSaveOfferClick(Context context, Response response, OfferBasic offer, Integer nextAction);
}
