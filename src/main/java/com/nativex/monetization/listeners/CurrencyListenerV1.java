package com.nativex.monetization.listeners;

import com.nativex.monetization.business.Balance;

import java.util.List;

public interface CurrencyListenerV1 extends CurrencyListenerBase {
	/**
	 * @param balances the balances that were redeemed
	 */
	void onRedeem(List<Balance> balances);
}
