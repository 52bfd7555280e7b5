package com.tordetec.appsponsorsdk.net;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * Reports a click by requesting the click URL, follows its redirects to the landing page (a web
 * page or a store link such as market://), opens that page and finishes the activity that
 * reported the click.
 */
public class ReportAdClickedTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "TORDETEC." + ReportAdClickedTask.class.getSimpleName();
    private static final int MAX_REDIRECTS = 10;

    private final Activity activity;

    public ReportAdClickedTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns the last URL reached, or null when the click URL itself could not be requested.
     */
    @Override
    protected String doInBackground(String... urls) {
        String url = urls[0];
        for (int hop = 0; hop < MAX_REDIRECTS && url != null && isHttp(url); hop++) {
            HttpURLConnection connection = null;
            try {
                connection = HttpRequests.open(url);
                connection.setInstanceFollowRedirects(false);
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (status < 300 || status >= 400 || location == null) {
                    break;
                }
                url = URI.create(url).resolve(location).toString();
            } catch (IOException | IllegalArgumentException e) {
                Log.w(TAG, "Click report " + url + " failed", e);
                // A failing redirect target is still where the click leads.
                return hop == 0 ? null : url;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return url;
    }

    @Override
    protected void onPostExecute(String landingUrl) {
        if (landingUrl != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "Nothing can open " + landingUrl, e);
            }
        }
        activity.finish();
    }

    private static boolean isHttp(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }
}
