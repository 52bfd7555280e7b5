package com.nativex.monetization;

import android.graphics.drawable.Drawable;

/**
 * What the upgrade dialog of upgradeMyApp shows: the currency and amount the upgrade pays (an
 * amount of 0 shows the "free" text; a null name shows the default currency text) and an icon.
 */
public class DialogInputs {
	private String currencyName;
	private int currencyAmount;
	private Drawable icon;

	public String getCurrencyName() {
		return currencyName;
	}

	public void setCurrencyName(String currencyName) {
		this.currencyName = currencyName;
	}

	public int getCurrencyAmount() {
		return currencyAmount;
	}

	public void setCurrencyAmount(int currencyAmount) {
		this.currencyAmount = currencyAmount;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
}
