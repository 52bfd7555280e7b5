/*
 * Turns raw JSON strings into the JSON-backed metadata and external-args objects. Both methods
 * parse the whole string up front, so malformed text fails here rather than in a later getter; the
 * failure is logged with the offending string and rethrown as a ParseException wrapping the
 * JSONException.
 */
package com.tordetec.appsponsorsdk.json;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponseFactory implements ApsResponseParser {

    private static final String TAG = "TORDETEC." +
            JsonResponseFactory.class.getSimpleName();

    @Override
    public AdMetadataObject parseCachedResponse(String jsonAdString) throws ParseException {
        try {
            return new JsonAdMetadataObject(new JSONObject(jsonAdString));
        } catch (JSONException e) {
            Log.e(TAG,
                    String.format("Unable to parse json response '%s'", jsonAdString), e);
            throw new ParseException(e);
        }
    }

    @Override
    public ExternalArgsObject parseExternalArgs(String externalArgsString) throws ParseException {
        try {
            return new JsonExternalArgsObject(new JSONObject(externalArgsString));
        } catch (JSONException e) {
            Log.e(TAG,
                    String.format("Unable to parse external args '%s'", externalArgsString),
                    e);
            throw new ParseException(e);
        }
    }
}
