package com.nativex.advertiser;

/**
 * Keeps the id of the current monetization (publisher) session, so advertiser calls can carry it.
 */
public class AdvertiserSessionManager
{
    private static String publisherSession = null;

    private AdvertiserSessionManager()
    {
    }

    public static String getPublisherSession()
    {
        return publisherSession;
    }

    public static void setPublisherSession(String sessionId)
    {
        publisherSession = sessionId;
    }
}
