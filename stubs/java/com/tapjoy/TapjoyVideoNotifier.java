// Stand-in for the Tapjoy SDK's TapjoyVideoNotifier (no registry serves the SDK): the members the project calls.
package com.tapjoy;

public interface TapjoyVideoNotifier {
	void videoStart();
	void videoError(int statusCode);
	void videoComplete();
}
