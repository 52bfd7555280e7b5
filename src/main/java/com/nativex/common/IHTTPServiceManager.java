/*
 * Contract for sending a Request and releasing the underlying client; HTTPServiceManager
 * implements it.
 */
package com.nativex.common;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public interface IHTTPServiceManager
{
    public abstract Response execute(Request request) throws ClientProtocolException, IOException;

    public abstract void release();    
}
