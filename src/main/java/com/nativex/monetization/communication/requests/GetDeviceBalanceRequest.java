/*
 * Fetches the device's available currency balance with a POST whose body takes nothing from this
 * object, and runs whenever a session exists. The context, the currency listener and the
 * showMessages flag are only stored here and exposed through getters. Nothing in this class reads
 * them, so they are held for callers that read them back.
 */
package com.nativex.monetization.communication.requests;

import android.content.Context;

import com.nativex.common.Request;
import com.nativex.common.Response;
import com.nativex.common.ServerConfig;
import com.nativex.monetization.communication.responses.GetDeviceBalanceResponse;
import com.nativex.monetization.listeners.CurrencyListenerBase;
import com.nativex.monetization.manager.MonetizationJsonRequestManager;
import com.nativex.monetization.manager.SessionManager;

public class GetDeviceBalanceRequest extends Request {

	private CurrencyListenerBase currencyListener;
	private Context context;
	/**
	 * Defaults to true, so messages stay enabled unless a caller turns them off.
	 */
	private boolean showMessages = true;

	public GetDeviceBalanceRequest() {
		setRequestType("GetDeviceBalance");
		setHttpAction(HTTP_ACTION.POST);
		setUrl(ServerConfig.applyConfiguration("PublicServices/AfppApiRestV1.svc/Device/Balance/Available/Get"));
	}

	@Override
	public void generateRequest() {
		setRequest(MonetizationJsonRequestManager.getAvailableDeviceBalanceRequest());
	}

	@Override
	public Response generateResponse() {
		return new GetDeviceBalanceResponse();
	}

	public Context getContext() {
		return context;
	}

	public CurrencyListenerBase getCurrencyListener() {
		return currencyListener;
	}

	public boolean getShowMessages() {
		return showMessages;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setCurencyListener(CurrencyListenerBase currencyListener) {
		this.currencyListener = currencyListener;
	}

	public void setShowMessages(boolean showMessages) {
		this.showMessages = showMessages;
	}

	@Override
	public boolean shouldExecute() {
		return SessionManager.hasSession() ? true : false;
	}

}
