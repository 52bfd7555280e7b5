/*
 * Callback given a success flag and the CTAOffer list that resulted.
 */
package com.nativex.monetization.listeners;

import com.nativex.monetization.business.CTAOffer;

import java.util.List;

public interface OnGetCTAOffersCompletedListener {
	void onCompletion(boolean success, List<CTAOffer> offers);
}
