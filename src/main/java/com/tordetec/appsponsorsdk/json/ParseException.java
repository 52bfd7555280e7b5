package com.tordetec.appsponsorsdk.json;

/**
 * Thrown when an ad response or its external arguments are not valid JSON.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(Throwable cause) {
        super(cause);
    }
}
