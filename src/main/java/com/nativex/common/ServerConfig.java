package com.nativex.common;

/**
 * Holds the base URL of the NativeX services. It comes from the system property
 * "nativex.server.url", read on every call. Without it the URLs are bare paths, which
 * HTTPServiceManager refuses without any network call.
 */
public class ServerConfig
{
    public static final String BASE_URL_PROPERTY = "nativex.server.url";

    private ServerConfig()
    {
    }

    private static String getBaseUrl()
    {
        String base = System.getProperty(BASE_URL_PROPERTY, "");
        if (base.length() > 0 && !base.endsWith("/"))
        {
            base = base + "/";
        }
        return base;
    }

    /**
     * @return the base URL followed by the given service path
     */
    public static String applyConfiguration(String path)
    {
        return getBaseUrl() + path;
    }
}
