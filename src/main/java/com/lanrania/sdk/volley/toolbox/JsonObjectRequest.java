/*
 * Sends an optional JSON object as a UTF-8 body and parses the UTF-8 answer into a JSONObject on
 * the worker thread. A parse failure becomes a VolleyError wrapping the JSONException, which
 * VolleyErrorHelper reports as "Bad response". A successful parse reaches the listener on the main
 * thread.
 */
package com.lanrania.sdk.volley.toolbox;

import com.lanrania.sdk.volley.Request;
import com.lanrania.sdk.volley.Response;
import com.lanrania.sdk.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * A request whose answer is a JSON object; a body that is not one goes to the error listener.
 */
public class JsonObjectRequest extends Request<JSONObject> {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Response.Listener<JSONObject> mListener;
    private final JSONObject mJsonRequest;

    public JsonObjectRequest(int method, String url, JSONObject jsonRequest,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mJsonRequest = jsonRequest;
    }

    @Override
    public byte[] getBody() {
        // With no JSON object the body is null, so HurlStack sends a POST without output.
        return mJsonRequest == null ? null : mJsonRequest.toString().getBytes(UTF8);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(byte[] data) {
        try {
            return Response.success(new JSONObject(new String(data, UTF8)));
        } catch (JSONException e) {
            return Response.error(new VolleyError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // A null listener is allowed; the parsed answer is then dropped.
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
