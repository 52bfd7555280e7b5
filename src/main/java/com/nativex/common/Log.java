/*
 * Wraps android.util.Log under a single tag behind one static switch that every method checks
 * before writing. Messages go through String.valueOf, so a null message is logged as the text
 * "null" instead of failing.
 */
package com.nativex.common;

/**
 * SDK logging over android.util.Log with the tag "nativeX". Nothing is written while logging is
 * turned off through enableLogging(false).
 */
public class Log
{
    public static final String TAG = "nativeX";

    /**
     * Starts true, so output is written until enableLogging(false) is called; all methods read
     * this one flag.
     */
    private static boolean enabled = true;

    private Log()
    {
    }

    public static void enableLogging(boolean enable)
    {
        enabled = enable;
    }

    public static boolean isLoggingEnabled()
    {
        return enabled;
    }

    public static void d(String message)
    {
        if (enabled)
        {
            android.util.Log.d(TAG, String.valueOf(message));
        }
    }

    public static void d(String message, Throwable t)
    {
        if (enabled)
        {
            android.util.Log.d(TAG, String.valueOf(message), t);
        }
    }

    public static void e(String message)
    {
        if (enabled)
        {
            android.util.Log.e(TAG, String.valueOf(message));
        }
    }

    public static void e(String message, Throwable t)
    {
        if (enabled)
        {
            android.util.Log.e(TAG, String.valueOf(message), t);
        }
    }

    public static void i(String message)
    {
        if (enabled)
        {
            android.util.Log.i(TAG, String.valueOf(message));
        }
    }

    public static void w(String message, Throwable t)
    {
        if (enabled)
        {
            android.util.Log.w(TAG, String.valueOf(message), t);
        }
    }
}
