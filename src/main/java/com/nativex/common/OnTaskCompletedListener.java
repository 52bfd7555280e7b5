package com.nativex.common;

/**
 * Receives the body of a finished call, or null when it failed.
 */
public interface OnTaskCompletedListener
{
    void onTaskCompleted(String result);
}
