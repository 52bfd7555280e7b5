// Stand-in for the obfuscator type of Google's licensing library (not served by any registry).
package com.google.android.vending.licensing;

public interface Obfuscator {
}
