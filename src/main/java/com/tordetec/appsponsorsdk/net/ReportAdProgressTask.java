package com.tordetec.appsponsorsdk.net;

import android.os.AsyncTask;

/**
 * Reports a tracking URL (video percent, video end, Voxel start or end); the answer is ignored.
 */
public class ReportAdProgressTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... urls) {
        for (String url : urls) {
            HttpRequests.fire(url);
        }
        return null;
    }
}
