// Stand-in for the AES obfuscator of Google's licensing library (not served by any registry).
// Nothing is stored, so nothing is obfuscated; deviceId may be null.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
