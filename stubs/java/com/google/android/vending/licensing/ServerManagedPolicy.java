// Stand-in for the server-managed policy of Google's licensing library (not served by any
// registry). The licence server here always refuses, so there is no answer to cache.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
	public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
	}
}
