package com.nativex.monetization.listeners;

/**
 * Common type of the currency listeners; see CurrencyListenerV1 and CurrencyListenerV2.
 */
public interface CurrencyListenerBase {
}
