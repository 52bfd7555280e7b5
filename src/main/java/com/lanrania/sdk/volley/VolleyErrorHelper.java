/*
 * Maps a VolleyError to a short message by checking, in order, an HTTP status, then the kind of
 * cause, then the error's own message.
 */
package com.lanrania.sdk.volley;

import org.json.JSONException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Turns a VolleyError into a short text for a listener. Never returns null.
 */
public class VolleyErrorHelper {

    public static String getMessage(VolleyError error) {
        if (error == null) {
            return "Unknown error";
        }
        // A status above 0 wins over any cause; for example a 404 gives "Server error 404".
        if (error.statusCode > 0) {
            return "Server error " + error.statusCode;
        }
        Throwable cause = error.getCause();
        if (cause instanceof SocketTimeoutException) {
            return "Timeout";
        }
        if (cause instanceof ConnectException || cause instanceof UnknownHostException) {
            return "No connection";
        }
        if (cause instanceof JSONException) {
            return "Bad response";
        }
        return error.getMessage() != null ? error.getMessage() : "Unknown error";
    }
}
