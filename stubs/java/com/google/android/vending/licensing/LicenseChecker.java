// Stand-in for Google's licence checker and the Play licence server behind it (not served by
// any registry). The server ALWAYS refuses: every check answers dontAllow(NOT_LICENSED), on the
// calling thread. No key, policy, setting or date changes that.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(Policy.NOT_LICENSED);
	}
}
