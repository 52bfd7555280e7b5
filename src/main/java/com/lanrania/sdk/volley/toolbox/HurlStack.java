/*
 * Opens an HttpURLConnection for a request, sets 15-second connect and read timeouts and the cache
 * flag, and for a POST with a body writes that body before returning. RequestQueue then reads the
 * status and the answer and disconnects.
 */
package com.lanrania.sdk.volley.toolbox;

import com.lanrania.sdk.volley.Request;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The default stack, on HttpURLConnection.
 */
public class HurlStack implements HttpStack {

    private static final int TIMEOUT_MS = 15000;

    @Override
    public HttpURLConnection performRequest(Request<?> request, boolean useCaches) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setUseCaches(useCaches);
        byte[] body = request.getBody();
        if (request.getMethod() == Request.Method.POST) {
            connection.setRequestMethod("POST");
            // A POST without a body is sent with no output stream and no Content-Type header.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
                // Writing the body here means the request is already sent when the connection is
                // returned.
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
        } else {
            connection.setRequestMethod("GET");
        }
        return connection;
    }
}
