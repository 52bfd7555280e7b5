package com.dalbelio.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Signs the player in to the Google Play game services and reports the outcome to a
 * GameHelperListener. A failed sign-in that the user started opens the resolution screen under
 * RC_RESOLVE; its result, passed on through onActivityResult, retries or reports the failure.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private static final String TAG = "GameHelper";

	/** Request code of the resolution screen; GSNImpl knows it as RC_RESOLVE. */
	public static final int RC_RESOLVE = 5000;

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	private Activity mActivity;
	private boolean mConnectOnStart = true;
	private GoogleApiClient mClient = null;
	private GameHelperListener mListener = null;
	/** True while a sign-in the user asked for is under way; only that one may open a screen. */
	private boolean mUserInitiated = false;

	/** clients selects games (1) and plus (2); one client serves both. */
	public GameHelper(Activity activity, int clients) {
		mActivity = activity;
	}

	public void setConnectOnStart(boolean connectOnStart) {
		mConnectOnStart = connectOnStart;
	}

	/** Builds the client; comes before every other call. */
	public void setup(GameHelperListener listener) {
		mListener = listener;
		mClient = new GoogleApiClient(mActivity, this, this);
	}

	public GoogleApiClient getApiClient() {
		return mClient;
	}

	public boolean isConnecting() {
		return mClient != null && mClient.isConnecting();
	}

	public boolean isSignedIn() {
		return mClient != null && mClient.isConnected();
	}

	public void reconnectClient() {
		if (mClient != null) {
			mClient.reconnect();
		}
	}

	/**
	 * Starts a sign-in and returns true; the outcome goes to the listener. Returns false only
	 * before setup.
	 */
	public boolean beginUserInitiatedSignIn() {
		if (mClient == null) {
			return false;
		}
		if (mClient.isConnected()) {
			mListener.onSignInSucceeded();
			return true;
		}
		mUserInitiated = true;
		mClient.connect();
		return true;
	}

	public void onStart(Activity activity) {
		mActivity = activity;
		if (mConnectOnStart && mClient != null) {
			mClient.connect();
		}
	}

	public void onStop() {
		if (mClient != null) {
			mClient.disconnect();
		}
	}

	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		if (requestCode != RC_RESOLVE) {
			return;
		}
		if (responseCode == Activity.RESULT_OK) {
			mClient.connect();
		} else {
			mUserInitiated = false;
			mListener.onSignInFailed();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mUserInitiated = false;
		mListener.onSignInSucceeded();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		mClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d(TAG, "sign-in failed: " + result.getErrorCode());
		if (mUserInitiated && result.hasResolution()) {
			try {
				result.startResolutionForResult(mActivity, RC_RESOLVE);
				return;
			} catch (Exception e) {
				Log.e(TAG, "cannot open the sign-in screen", e);
			}
		}
		mUserInitiated = false;
		mListener.onSignInFailed();
	}
}
