package com.lanrania.sdk.volley.toolbox;

import android.content.Context;

import com.lanrania.sdk.volley.RequestQueue;

/**
 * Makes request queues. Queues are cheap: they share their worker threads.
 */
public class Volley {

    /**
     * @param stack null for the default HttpURLConnection stack
     * @param useCaches whether answers may come from the HTTP cache
     */
    public static RequestQueue newRequestQueue(Context context, HttpStack stack, boolean useCaches) {
        return new RequestQueue(stack != null ? stack : new HurlStack(), useCaches);
    }

    public static RequestQueue newRequestQueue(Context context, boolean useCaches) {
        return newRequestQueue(context, null, useCaches);
    }
}
