package com.nativex.monetization.listeners;

import com.nativex.monetization.business.Balance;

import java.util.List;

public interface CurrencyListenerV2 extends CurrencyListenerBase {
	/**
	 * @param receiptId the receipt of the redemption
	 * @param balances the balances that were redeemed
	 */
	void onRedeem(String receiptId, List<Balance> balances);
}
