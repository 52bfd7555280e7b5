/*
 * Parses the reply body of the app-run call into AppWasRunV2ResponseData with Gson.
 */
package com.nativex.advertiser.communication;

import com.google.gson.Gson;
import com.nativex.advertiser.AppWasRunV2ResponseData;
import com.nativex.common.Log;
import com.nativex.common.Response;

public class AppWasRunV2Response extends Response
{
    public AppWasRunV2ResponseData getResponseObject() {
        String json = getResponse();
        AppWasRunV2ResponseData responseData = null;
        try {
            // Any parse failure is logged and leaves the result null, so callers must check for
            // null rather than catch.
            responseData = new Gson().fromJson(json, AppWasRunV2ResponseData.class);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("Cannot parse AppWasRunV2 json response");
        }
        
        return responseData;
    }
}
