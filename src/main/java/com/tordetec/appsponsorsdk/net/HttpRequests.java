package com.tordetec.appsponsorsdk.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GETs shared by the server client and the reporting tasks.
 */
final class HttpRequests {

    private static final String TAG = "TORDETEC." + HttpRequests.class.getSimpleName();
    static final int TIMEOUT_MILLIS = 15 * 1000;

    private HttpRequests() {
    }

    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Reads the whole body as UTF-8; an empty stream gives "".
     */
    static String readBody(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * GETs a reporting URL and drops the answer. Failures are only logged: a lost report must
     * not disturb the ad.
     */
    static void fire(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                readBody(connection);
            } else {
                Log.w(TAG, "Report " + url + " answered " + status);
            }
        } catch (IOException e) {
            Log.w(TAG, "Report " + url + " failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
