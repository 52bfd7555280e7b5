/*
 * Receives the browser redirect that ends Twitter authorization, reads its oauth_verifier query
 * parameter and hands it to TwitterImpl.connectTwitterCallback, which reports a failed connect
 * when the value is null. The activity shows nothing and finishes right after handing off.
 */
package com.dalbelio.twitter;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.dalbelio.doodleeverything.GameService;

public class CallbackActivity extends Activity {

    private final static String TAG = CallbackActivity.class.getSimpleName();

    public CallbackActivity() {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onResume();
        finish();
    }

    protected void onResume() {
        super.onResume();
        String oauthVerifier = null;
        Uri uri = getIntent().getData();
        if (uri != null)
            oauthVerifier = uri.getQueryParameter("oauth_verifier");
        if (GameService.getTwitterInstance() != null) {
            TwitterImpl.connectTwitterCallback(oauthVerifier);
        }
        finish();
    }
}
