/*
 * Callback told whether a server call succeeded and given its Response.
 */
package com.nativex.common;

public interface OnRequestCompletedListener
{
    void requestCompleted(boolean success, Response response);
}
