/*
 * Redeems a device balance with a POST. setDeviceBalance supplies the balance data,
 * generateRequest turns it into a body through a MonetizationJsonRequestManager created on first
 * use, and timing is recorded under STATSD_REDEEM_BALANCE. The request needs a session, and it is
 * switched off for good if no balance was set when the body is built.
 */
package com.nativex.monetization.communication.requests;

import com.nativex.common.Request;
import com.nativex.common.Response;
import com.nativex.common.ServerConfig;
import com.nativex.common.StatsDManager;
import com.nativex.monetization.Constants;
import com.nativex.monetization.business.GetDeviceBalanceResponseData;
import com.nativex.monetization.communication.responses.RedeemCurrencyResponse;
import com.nativex.monetization.manager.MonetizationJsonRequestManager;
import com.nativex.monetization.manager.SessionManager;

public class RedeemCurrencyRequest extends Request {

	private GetDeviceBalanceResponseData balance = null;
	private boolean shouldExecute = true;
	private MonetizationJsonRequestManager monetizationJsonRequestManager;

	public RedeemCurrencyRequest() {
		setRequestType("RedeemCurrencyRequest");
		setHttpAction(HTTP_ACTION.POST);
		setUrl(ServerConfig.applyConfiguration("PublicServices/AfppApiRestV1.svc/Device/Balance/Redeem/Put"));
	}

	@Override
	public void generateRequest() {
		if (balance == null) {
			// Without balance data there is nothing to redeem, so the instance stops being
			// runnable and nothing here turns it back on.
			shouldExecute = false;
		} else {
			// The manager is created on first use and kept, so repeated generateRequest calls
			// share one instance.
			if (monetizationJsonRequestManager == null) {
				monetizationJsonRequestManager = new MonetizationJsonRequestManager();
			}
			setRequest(monetizationJsonRequestManager.getRedeemCurrencyRequest(balance));
		}
	}

	@Override
	public Response generateResponse() {
		return new RedeemCurrencyResponse();
	}
	
	@Override
	protected void postExecuteImmediatelyAfter() {
		StatsDManager.recordTime(Constants.STATSD_REDEEM_BALANCE);
	}
	
	@Override
	protected void preExecuteJustBefore() {
		StatsDManager.timestamp(Constants.STATSD_REDEEM_BALANCE);
	}

	public void setDeviceBalance(GetDeviceBalanceResponseData balance) {
		this.balance = balance;
	}

	@Override
	public boolean shouldExecute() {
		return SessionManager.hasSession() ? shouldExecute : false;
	}

}
