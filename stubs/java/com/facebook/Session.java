// Stand-in for the Facebook SDK's session. Sign-in is a service that is not rebuilt: opening a
// session with no token shows the login screen (LoginActivity) for a result, where the local user
// signs in with a generated access token; the result, handed to onActivityResult, opens the session.
// Only when a test has called setLoginFails(true) does the user cancel it, which fails the login.
// A cached or restored token opens at once, without the screen.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private final Activity mActivity;
		private StatusCallback mCallback;
		private List<String> mPermissions;

		public OpenRequest(Activity activity) {
			mActivity = activity;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}

		/**
		 * The permissions are kept but never requested or checked, unlike the real SDK, where they
		 * are asked for during login.
		 */
		public OpenRequest setPermissions(List<String> permissions) {
			mPermissions = permissions;
			return this;
		}
	}

	private static final String SAVED_TOKEN = "com.facebook.Session.token";
	private static final String SAVED_USER = "com.facebook.Session.user";
	static final String LOCAL_USER_ID = "100000000000001";
	static final String EXTRA_TOKEN = "com.facebook.LoginActivity.token";
	static final String EXTRA_USER = "com.facebook.LoginActivity.user";
	public static final int LOGIN_REQUEST_CODE = 64206;
	private static Session sActive;
	private static volatile boolean sLoginFails = false;
	private static final List<String> sLikedPages = new ArrayList<String>();

	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
	private SessionState mState = SessionState.CREATED;
	private String mAccessToken = "";
	private String mUserId = LOCAL_USER_ID;

	/**
	 * The context is ignored here, while the real SDK reads the app's Facebook application id from
	 * it.
	 */
	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return sActive;
	}

	public static void setActiveSession(Session session) {
		sActive = session;
	}

	/**
	 * The tokenCachingStrategy argument is ignored here.
	 */
	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
		if (bundle == null || bundle.getString(SAVED_TOKEN) == null) {
			return null;
		}
		Session session = new Session(context);
		session.mAccessToken = bundle.getString(SAVED_TOKEN);
		session.mUserId = bundle.getString(SAVED_USER, LOCAL_USER_ID);
		session.mState = SessionState.CREATED_TOKEN_LOADED;
		if (callback != null) {
			session.addCallback(callback);
		}
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null && bundle != null && !session.mAccessToken.equals("")) {
			bundle.putString(SAVED_TOKEN, session.mAccessToken);
			bundle.putString(SAVED_USER, session.mUserId);
		}
	}

	/**
	 * Here allowLoginUI is ignored and the session always opens, while the real SDK, given false
	 * and no cached token, opens nothing and returns null.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.open(activity, callback);
		return session;
	}

	public static void setLoginFails(boolean fails) {
		sLoginFails = fails;
	}

	static boolean loginFails() {
		return sLoginFails;
	}

	static synchronized boolean isLiked(String objectId) {
		return sLikedPages.contains(objectId);
	}

	/** Set by a test: a page (its link or id) that the local user likes. */
	public static synchronized void setLikedPage(String link) {
		sLikedPages.add(Request.objectId(link));
	}

	public SessionState getState() {
		return mState;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	String getUserId() {
		return mUserId;
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	public boolean isClosed() {
		return mState == SessionState.CLOSED || mState == SessionState.CLOSED_LOGIN_FAILED;
	}

	public void openForRead(OpenRequest request) {
		open(request == null ? null : request.mActivity, request == null ? null : request.mCallback);
	}

	/**
	 * This opens just as openForRead does, with no publish permissions asked for as the real SDK
	 * would.
	 */
	public void openForPublish(OpenRequest request) {
		open(request == null ? null : request.mActivity, request == null ? null : request.mCallback);
	}

	public void closeAndClearTokenInformation() {
		mAccessToken = "";
		setState(SessionState.CLOSED, null);
	}

	/** Ends a login that waits for its screen: signed in opens the session, cancelled fails it. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != LOGIN_REQUEST_CODE || mState != SessionState.OPENING) {
			return false;
		}
		if (resultCode == Activity.RESULT_OK && data != null) {
			mAccessToken = data.getStringExtra(EXTRA_TOKEN);
			mUserId = data.getStringExtra(EXTRA_USER);
			setState(SessionState.OPENED, null);
		} else {
			setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in attempt aborted."));
		}
		return true;
	}

	public void addCallback(StatusCallback callback) {
		synchronized (mCallbacks) {
			if (!mCallbacks.contains(callback)) {
				mCallbacks.add(callback);
			}
		}
	}

	public void removeCallback(StatusCallback callback) {
		synchronized (mCallbacks) {
			mCallbacks.remove(callback);
		}
	}

	private void open(Activity activity, StatusCallback callback) {
		if (callback != null) {
			addCallback(callback);
		}
		if (activity != null && mAccessToken.equals("")) {
			setState(SessionState.OPENING, null);
			activity.startActivityForResult(new Intent(activity, LoginActivity.class), LOGIN_REQUEST_CODE);
			return;
		}
		if (mAccessToken.equals("")) {
			mAccessToken = UUID.randomUUID().toString().replace("-", "");
		}
		setState(isOpened() ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED, null);
	}

	private void setState(SessionState state, Exception exception) {
		mState = state;
		List<StatusCallback> callbacks;
		synchronized (mCallbacks) {
			callbacks = new ArrayList<StatusCallback>(mCallbacks);
		}
		for (StatusCallback callback : callbacks) {
			callback.call(this, state, exception);
		}
	}
}
