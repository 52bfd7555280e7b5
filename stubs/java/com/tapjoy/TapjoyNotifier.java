// Stand-in for the Tapjoy SDK's TapjoyNotifier (no registry serves the SDK): the members the project calls.
package com.tapjoy;

public interface TapjoyNotifier {
	void getUpdatePoints(String currencyName, int pointTotal);
	void getUpdatePointsFailed(String error);
}
