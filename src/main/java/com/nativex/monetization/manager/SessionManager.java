/*
 * Keeps the current session as one static SessionResponseData, and a session counts as open only
 * when that object has a non-null id. createSession() asks ServerRequestManager to open one, and
 * its callback reads the field back. The request path must therefore store the reply with
 * setSessionResponse before that callback runs. clearSession() drops the session and persists its
 * id and end time, which getCreateSessionRequest sends with the next session request.
 */
package com.nativex.monetization.manager;

import com.nativex.common.Log;
import com.nativex.common.OnTaskCompletedListener;
import com.nativex.monetization.business.SessionResponseData;
import com.nativex.monetization.communication.ServerRequestManager;
import com.nativex.monetization.listeners.SessionListener;

/**
 * Holds the current session, as the Session/Get reply gave it.
 */
public class SessionManager {
	private static SessionResponseData session = null;

	private SessionManager() {
	}

	public static void createSession() {
		createSession(null);
	}

	/**
	 * Opens a session unless one is open; the listener learns the outcome either way.
	 */
	public static void createSession(final SessionListener listener) {
		// The field is read once into a local, so the check and the use see the same object even
		// if another thread replaces it in between.
		SessionResponseData current = session;
		if (current != null && current.getSessionId() != null) {
			if (listener != null) {
				listener.createSessionCompleted(true, current.isOfferWallEnabled(), null);
			}
			return;
		}
		ServerRequestManager.getInstance().createSession(new OnTaskCompletedListener() {
			@Override
			public void onTaskCompleted(String result) {
				if (listener == null) {
					return;
				}
				SessionResponseData granted = session;
				if (granted != null && granted.getSessionId() != null) {
					listener.createSessionCompleted(true, granted.isOfferWallEnabled(), null);
				} else {
					// A null result is treated as a failed request; a reply that left no session
					// id means the server granted none.
					listener.createSessionCompleted(false, false,
							result == null ? "The session request failed." : "The server granted no session.");
				}
			}
		}, null, null);
	}

	public static void endSession() {
		ServerRequestManager.getInstance().endSession();
	}

	public static boolean hasSession() {
		SessionResponseData current = session;
		return current != null && current.getSessionId() != null;
	}

	public static String getSessionId() {
		SessionResponseData current = session;
		return current != null ? current.getSessionId() : null;
	}

	/**
	 * @param sessionResponse the new session; null clears it
	 */
	public static void setSessionResponse(SessionResponseData sessionResponse) {
		session = sessionResponse;
	}

	/**
	 * Ends the current session locally, remembering its id and end time for the next Session/Get.
	 */
	public static void clearSession() {
		// The field is cleared before the preference write, so a failing write still leaves no
		// open session.
		SessionResponseData ended = session;
		session = null;
		if (ended != null && ended.getSessionId() != null) {
			try {
				SharedPreferenceManager spm = new SharedPreferenceManager();
				spm.storePreviousSessionId(ended.getSessionId());
				spm.storePreviousSessionEndTime(Long.toString(System.currentTimeMillis()));
			} catch (Exception e) {
				Log.e("SessionManager: Exception caught while storing the previous session", e);
			}
		}
	}
}
