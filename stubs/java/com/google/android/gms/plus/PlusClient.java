// Stand-in for Google Play services' Google+ client (not served by any registry). Connecting
// signs in at once as the local user (person id LOCAL_PERSON_ID); only a test's own call to
// setSignInFails(true) makes it fail with SIGN_IN_REQUIRED.
package com.google.android.gms.plus;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;

public class PlusClient {
	public static final String LOCAL_PERSON_ID = "local-user";

	private static volatile boolean sSignInFails = false;

	public static void setSignInFails(boolean fails) {
		sSignInFails = fails;
	}

	public static class Builder {
		private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
		private final GooglePlayServicesClient.OnConnectionFailedListener mFailedListener;

		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
				GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
			mCallbacks = callbacks;
			mFailedListener = failedListener;
		}

		/**
		 * Actions and scopes are dropped here, while the real builder asks for them at sign-in.
		 */
		public Builder setActions(String... actions) {
			return this;
		}

		public Builder setScopes(String... scopes) {
			return this;
		}

		public PlusClient build() {
			return new PlusClient(mCallbacks, mFailedListener);
		}
	}

	private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener mFailedListener;
	private boolean mConnected = false;

	private PlusClient(GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		mCallbacks = callbacks;
		mFailedListener = failedListener;
	}

	/**
	 * This calls back at once on the calling thread, unlike the real client, which connects
	 * asynchronously.
	 */
	public void connect() {
		if (mConnected) {
			return;
		}
		if (sSignInFails) {
			mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
		} else {
			mConnected = true;
			mCallbacks.onConnected(null);
		}
	}

	public void disconnect() {
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public boolean isConnecting() {
		return false;
	}

	public Person getCurrentPerson() {
		if (!mConnected) {
			return null;
		}
		return new Person() {
			@Override
			public String getId() {
				return LOCAL_PERSON_ID;
			}
		};
	}
}
