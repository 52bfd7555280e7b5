package com.nativex.monetization.communication.responses;

import com.nativex.common.Response;

/**
 * Text reply of the matching request; JsonParserFactory parses its body.
 */
public class GetDeviceBalanceResponse extends Response {
	public GetDeviceBalanceResponse() {
	}
}
