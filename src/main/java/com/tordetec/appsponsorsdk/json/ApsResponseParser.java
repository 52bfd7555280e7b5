package com.tordetec.appsponsorsdk.json;

/**
 * Turns the ad server's response text, and the external arguments inside it, into objects.
 */
public interface ApsResponseParser {

    AdMetadataObject parseCachedResponse(String response) throws ParseException;

    ExternalArgsObject parseExternalArgs(String externalArgs) throws ParseException;
}
