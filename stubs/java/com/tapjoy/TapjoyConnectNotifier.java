// Stand-in for the Tapjoy SDK's TapjoyConnectNotifier (no registry serves the SDK): the members the project calls.
package com.tapjoy;

public interface TapjoyConnectNotifier {
	void connectSuccess();
	void connectFail();
}
