package com.lanrania.sdk.volley;

/**
 * A failed request: no connection, a timeout, an HTTP status outside 2xx, or a body that does not
 * parse. statusCode is 0 when no HTTP answer arrived.
 */
public class VolleyError extends Exception {

    public final int statusCode;

    public VolleyError(String message) {
        this(message, null, 0);
    }

    public VolleyError(Throwable cause) {
        this(String.valueOf(cause), cause, 0);
    }

    public VolleyError(int statusCode) {
        this("HTTP " + statusCode, null, statusCode);
    }

    private VolleyError(String message, Throwable cause, int statusCode) {
        super(message, cause);
        this.statusCode = statusCode;
    }
}
