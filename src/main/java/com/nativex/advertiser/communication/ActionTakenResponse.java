/*
 * Empty reply type for the action-taken call; it adds nothing to Response.
 */
package com.nativex.advertiser.communication;

import com.nativex.common.Response;

public class ActionTakenResponse extends Response
{
    public ActionTakenResponse()
    {
    }
}
