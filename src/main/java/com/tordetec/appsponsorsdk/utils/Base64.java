package com.tordetec.appsponsorsdk.utils;

/**
 * The SDK's Base64 entry point; the platform codec does the work.
 */
public class Base64 {

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }

    public static byte[] decode(String input, int flags) {
        return android.util.Base64.decode(input, flags);
    }
}
