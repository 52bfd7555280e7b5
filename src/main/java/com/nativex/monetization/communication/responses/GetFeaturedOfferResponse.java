package com.nativex.monetization.communication.responses;

import com.nativex.common.Response;

/**
 * Text reply of the matching request; JsonParserFactory parses its body.
 */
public class GetFeaturedOfferResponse extends Response {
	public GetFeaturedOfferResponse() {
	}
}
