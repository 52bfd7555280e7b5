package com.tordetec.appsponsorsdk.net;

import android.os.AsyncTask;

/**
 * Reports an impression by requesting the ad's win URL; the answer is ignored.
 */
public class WinURLPageTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... urls) {
        for (String url : urls) {
            HttpRequests.fire(url);
        }
        return null;
    }
}
