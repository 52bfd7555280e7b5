// Stand-in for the Tapjoy SDK's TapjoySpendPointsNotifier (no registry serves the SDK): the members the project calls.
package com.tapjoy;

public interface TapjoySpendPointsNotifier {
	void getSpendPointsResponse(String currencyName, int pointTotal);
	void getSpendPointsResponseFailed(String error);
}
