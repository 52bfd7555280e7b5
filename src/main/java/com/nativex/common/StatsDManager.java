package com.nativex.common;

import com.nativex.monetization.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * Times SDK operations: timestamp(key) marks the start, recordTime(key) takes the elapsed time
 * and logs it with the performance URL that the session gave (none when it gave null). Never
 * throws.
 */
public class StatsDManager
{
    private static final Map<String, Long> timestamps = new HashMap<String, Long>();
    private static String url = null;

    private StatsDManager()
    {
    }

    public static synchronized void setUrl(String performanceUrl)
    {
        url = performanceUrl;
    }

    public static synchronized void timestamp(String key)
    {
        if (key != null)
        {
            timestamps.put(key, System.currentTimeMillis());
        }
    }

    public static void timestampCreateSession()
    {
        timestamp(Constants.STATSD_CREATE_SESSION);
    }

    public static synchronized boolean hasTimestamp(String key)
    {
        return key != null && timestamps.containsKey(key);
    }

    /**
     * Records the time passed since timestamp(key) and clears the mark; without a mark nothing is
     * recorded.
     */
    public static synchronized void recordTime(String key)
    {
        try
        {
            Long start = (key != null) ? timestamps.remove(key) : null;
            if (start == null)
            {
                return;
            }
            long elapsed = System.currentTimeMillis() - start;
            Log.d("StatsD: " + key + " took " + elapsed + " ms" + (url != null ? " (" + url + ")" : ""));
        }
        catch (Exception e)
        {
            Log.e("StatsDManager: failed to record time for " + key, e);
        }
    }
}
