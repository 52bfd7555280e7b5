package com.lanrania.sdk.volley.toolbox;

import com.lanrania.sdk.volley.Request;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Opens a request's connection and sends its body; the queue reads the answer.
 */
public interface HttpStack {
    HttpURLConnection performRequest(Request<?> request, boolean useCaches) throws IOException;
}
