// Stand-in for the Tapjoy SDK's TapjoyViewNotifier (no registry serves the SDK): the members the project calls.
package com.tapjoy;

public interface TapjoyViewNotifier {
	void viewWillOpen(int viewType);
	void viewDidOpen(int viewType);
	void viewWillClose(int viewType);
	void viewDidClose(int viewType);
}
