/*
 * Implements AdMetadataObject by reading fields from a wrapped JSONObject on each call, so nothing
 * is parsed or cached up front. Missing string fields come back as the empty string from
 * optString, while width, height and orientation fall back to the defaults below.
 * JsonResponseFactory builds it from a cached response string.
 */
package com.tordetec.appsponsorsdk.json;

import org.json.JSONObject;

public class JsonAdMetadataObject implements AdMetadataObject {

    private static final String APS_RESPONSE_CLICK_URL_KEY = "click_url";
    private static final String APS_RESPONSE_CUSTOM_FRAME_KEY = "custom_frame";
    private static final String APS_RESPONSE_EXTERNAL_ARGS_KEY = "external_args";
    private static final String APS_RESPONSE_HEIGHT_KEY = "height";
    private static final String APS_RESPONSE_HTML_KEY = "html";
    private static final String APS_RESPONSE_MRAID_BASE_URL_KEY = "mraidBaseUrl";
    private static final String APS_RESPONSE_MRAID_CONTENT_KEY = "mraidContent";
    private static final String APS_RESPONSE_ORIENTATION_KEY = "orientation";
    private static final String APS_RESPONSE_WIDTH_KEY = "width";
    private static final String APS_RESPONSE_WIN_URL_KEY = "win_url";

    /**
     * Size returned when the response has no width or height, or the value is not numeric: 200 by
     * 200.
     */
    private static final int APS_DEFAULT_AD_HEIGHT_VALUE = 200;
    private static final int APS_DEFAULT_AD_WIDTH_VALUE = 200;

    /**
     * Possible orientation values; in this class only BOTH is used, as the fallback in
     * getOrientation.
     */
    public static final String APS_RESPONSE_ORIENTATION_BOTH_VALUE = "both";
    public static final String APS_RESPONSE_ORIENTATION_LANDSCAPE_VALUE = "landscape";
    public static final String APS_RESPONSE_ORIENTATION_PORTRAIT_VALUE = "portrait";

    private final JSONObject jsonObject;

    public JsonAdMetadataObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;

    }

    public String getClickUrl() {
        return jsonObject.optString(APS_RESPONSE_CLICK_URL_KEY);
    }

    public String getCustomFrame() {
        return jsonObject.optString(APS_RESPONSE_CUSTOM_FRAME_KEY);
    }

    /**
     * Returns the external args as raw text; a nested JSON object comes back in its string form,
     * which JsonResponseFactory.parseExternalArgs can turn into a JsonExternalArgsObject.
     */
    public String getExternalArgs() {
        return jsonObject.optString(APS_RESPONSE_EXTERNAL_ARGS_KEY);
    }

    public int getHeight() {
        return jsonObject.optInt(APS_RESPONSE_HEIGHT_KEY, APS_DEFAULT_AD_HEIGHT_VALUE);
    }

    public String getHtml() {
        return jsonObject.optString(APS_RESPONSE_HTML_KEY);
    }

    public String getMraidBaseUrl() {
        return jsonObject.optString(APS_RESPONSE_MRAID_BASE_URL_KEY);
    }

    public String getMraidContent() {
        return jsonObject.optString(APS_RESPONSE_MRAID_CONTENT_KEY);
    }

    public String getOrientation() {
        return jsonObject.optString(APS_RESPONSE_ORIENTATION_KEY, APS_RESPONSE_ORIENTATION_BOTH_VALUE);
    }

    public int getWidth() {
        return jsonObject.optInt(APS_RESPONSE_WIDTH_KEY, APS_DEFAULT_AD_WIDTH_VALUE);
    }

    public String getWinUrl() {
        return jsonObject.optString(APS_RESPONSE_WIN_URL_KEY);
    }
}
