// Stand-in for the Tapjoy SDK's TapjoyOffersNotifier (no registry serves the SDK): the members the project calls.
package com.tapjoy;

public interface TapjoyOffersNotifier {
	void getOffersResponse();
	void getOffersResponseFailed(String error);
}
