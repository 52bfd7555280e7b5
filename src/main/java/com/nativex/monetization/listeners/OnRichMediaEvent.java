package com.nativex.monetization.listeners;

import com.nativex.monetization.enums.RichMediaEvent;

public interface OnRichMediaEvent {
	/**
	 * @param contentId the placement name
	 */
	void onEvent(RichMediaEvent event, String contentId);
}
