package com.tordetec.appsponsorsdk.json;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses response strings eagerly, so malformed JSON fails here and not later in a getter.
 */
public class JsonResponseFactory implements ApsResponseParser {

    private static final String TAG = "TORDETEC." +
            JsonResponseFactory.class.getSimpleName();

    @Override
    public AdMetadataObject parseCachedResponse(String jsonAdString) throws ParseException {
        try {
            JSONObject jAdObj = new JSONObject(jsonAdString);
            return new JsonAdMetadataObject(jAdObj);
        } catch (JSONException e) {
            Log.e(TAG,
                    String.format("Unable to parse json response '%s'", jsonAdString), e);
            throw new ParseException(e);
        }
    }

    @Override
    public ExternalArgsObject parseExternalArgs(String externalArgsString) throws ParseException {
        try {
            JSONObject jExternalArgs = new JSONObject(externalArgsString);
            return new JsonExternalArgsObject(jExternalArgs);
        } catch (JSONException e) {
            Log.e(TAG,
                    String.format("Unable to parse external args '%s'", externalArgsString),
                    e);
            throw new ParseException(e);
        }
    }
}
