/*
 * Read-only accessors for one ad's metadata: markup, MRAID fields, click and win URLs, size and
 * orientation.
 */
package com.tordetec.appsponsorsdk.json;

public interface AdMetadataObject {

    String getClickUrl();

    String getCustomFrame();

    String getExternalArgs();

    int getHeight();

    String getHtml();

    String getMraidBaseUrl();

    String getMraidContent();

    String getOrientation();

    int getWidth();

    public String getWinUrl();

}
