/*
 * Connects a game to the Facebook Android SDK and Graph API: it logs the user in, posts to their
 * wall, checks whether they like a page or object, and logs app events. Each result goes back
 * through static GameService callbacks, keyed by an opaque value the caller passed in. connect
 * stores that opaque and raises a connect flag, then opens the session. mStatusCallback or
 * onActivityResult then fetches "me" for the user id, and connectCallback stores the token and id
 * and reports. A share message held in static state makes the status callback post that message
 * instead, once the session opens or closes.
 */
package com.dalbelio.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.dalbelio.doodleeverything.GameActivity;
import com.dalbelio.doodleeverything.GameService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookImpl {
	/** debug prefix */
	private static final String TAG = FacebookImpl.class.getSimpleName();

	// -----------------------------
	public final static String FACEBOOK_ACCESS_TOKEN = "facebookAccessToken";
	/**
	 * Keys for the stored token and user id in GameService shared preferences; isConnect treats
	 * any non-null stored token as logged in, and disconnect sets both to null.
	 */
	public final static String FACEBOOK_USER_ID = "facebookUserId";

	// -----------------------------
	private static String mShareMsg = null;
	/**
	 * Opaque of the pending connect or share, handed back to GameService; it is static, so all
	 * instances share it and each new connect or share overwrites it, and connectCallback resets
	 * it to 0 after reporting.
	 */
	private static long mOpaque = 0;
	/**
	 * Opaque of the latest checkLike, reported by both successfulLike and errorLike; a newer
	 * checkLike overwrites it before an older reply arrives.
	 */
	private static long mOpaqueLike = 0;
	private static int REQUEST_CODE_SHARE = 1027296;
	// ================
	private Activity mParentActivity = null;
	private GameService mGameService = null;

	/**
	 * Set by connect and cleared by connectCallback; it decides whether a state change or activity
	 * result fetches the user id.
	 */
	private boolean mIsConnect = false;

	// ------------------------
	/** session state callback: continues a pending share or connect */
	private Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {

			if (exception != null) {
				Log.e(TAG, "exceptionMsg: " + exception.getMessage());
			}

			// A pending share message wins over a connect, and mIsConnect then stays set, so a
			// later state change or onActivityResult can still fetch the user id.
			if ((state == SessionState.CLOSED) || (state == SessionState.OPENED)) {
				if (isSharing()) {
					share(getShareMsg(), mOpaque);
				} else if (mIsConnect) {
					getUserId(mOpaque);
				}
			}
		}
	};

	// =============================

	public FacebookImpl(GameService gameService, Activity parentActivity, Bundle savedInstanceState) {
		this.mGameService = gameService;
		mParentActivity = parentActivity;

		// A session is built only when none is active: it is restored from saved state when given,
		// otherwise created new, then made active; with a cached token (CREATED_TOKEN_LOADED) it
		// is opened for reading at once, which fires mStatusCallback.
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(mParentActivity, null, null, savedInstanceState);
			}
			if (session == null) {
				session = new Session(mParentActivity);
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(mParentActivity).setCallback(mStatusCallback));
			}
		}
	}

	/**
	 * check if user like the game or page of the game
	 * 
	 * @param GID
	 */
	private void checkLikeAuth(final String GID) {

		// The request is built and started on the GameActivity UI thread; RequestAsyncTask then
		// runs it and calls the callback when the reply arrives.
		GameActivity.getInstance().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final Bundle param = new Bundle();
				// The session token is also sent as an explicit access_token parameter, besides
				// the session given to the Request.
				param.putString("access_token", Session.getActiveSession().getAccessToken());

				Request.Callback callback = new Request.Callback() {
					public void onCompleted(Response response) {
						if (response.getError() == null) {
							final JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();

							try {
								JSONArray jArry = graphResponse.getJSONArray("data");
								// A non-empty "data" array from me/likes/<GID> counts as liked; an
								// empty array, a missing array or a request error all report
								// failure with an empty message.
								if (jArry.length() != 0) {
									successfulLike();
								} else {
									errorLike("");
								}
							} catch (Exception e) {
								errorLike("");
							}

						} else {
							errorLike("");
						}
					}
				};

				final Request request = new Request(Session.getActiveSession(), "me/likes/" + GID, param, HttpMethod.GET, callback);
				final RequestAsyncTask task = new RequestAsyncTask(request);
				task.execute();
			}
		});
	}

	/**
	 * callback after a connect attempt to FaceBook
	 * 
	 * @param faceBookId
	 */
	private void connectCallback(String faceBookId) {
		// The flag is cleared before reporting, so when both the status callback and
		// onActivityResult start getUserId, only the first reply is reported.
		if (mIsConnect) {
			mIsConnect = false;
			String accessToken = Session.getActiveSession().getAccessToken();
			// Success needs both a non-empty token and a non-empty id; a reply without "id"
			// arrives here as "" and reports false with empty strings.
			if (!accessToken.equals("") && !faceBookId.equals("")) {
				mGameService.setSharedPreferences(FACEBOOK_ACCESS_TOKEN, accessToken);
				mGameService.setSharedPreferences(FACEBOOK_USER_ID, faceBookId);
				GameService.connectFacebookSendCallback(mOpaque, true, faceBookId, accessToken);
				mOpaque = 0;
			} else {
				GameService.connectFacebookSendCallback(mOpaque, false, "", "");
				mOpaque = 0;
			}
		}

	}

	/**
	 * callback - unsuccesful check like
	 * 
	 * @param mes
	 */
	private void errorLike(String mes) {
		GameService.checkLikeFacebookSendCallback(mOpaqueLike, false, mes);
	}

	/** callback - unsuccesful share post on FaceBook wall */
	public static void errorShare(long opaque) {
		// The opaque of the share call itself: a connect callback may have reset mOpaque since.
		GameService.shareFacebookSendCallback(opaque, false);
	}

	/** get opaque for shared activity by FaceBook */
	public static long getOpaque() {
		return mOpaque;
	}

	/** get share message */
	public static String getShareMsg() {
		return mShareMsg;
	}

	/**
	 * always returns an empty string
	 * 
	 * @return
	 */
	private String getString(final String action) {
		return "";
	}

	/**
	 * Get user FaceBook id and send the connect callback
	 * 
	 * @param opaque
	 */
	private void getUserId(final long opaque) {
		GameActivity.getInstance().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final Bundle param = new Bundle();

				Request.Callback callback = new Request.Callback() {
					public void onCompleted(Response response) {

						// Any error response, or a reply with no "id" field, passes "" so that
						// connectCallback reports the connect as failed.
						if (response.getError() == null) {
							final JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();

							String facebookUserId = null;
							try {
								facebookUserId = graphResponse.getString("id");
								connectCallback(facebookUserId);
							} catch (Exception e) {
								connectCallback("");
							}

						} else {
							connectCallback("");
						}
					}
				};

				final Request request = new Request(Session.getActiveSession(), "me", param, HttpMethod.GET, callback);
				final RequestAsyncTask task = new RequestAsyncTask(request);
				task.execute();
			}
		});
	}

	/**
	 * Returns a map that is never null, possibly empty. JSON is tried first: picture is optional
	 * and only logged when absent, but a missing link or message throws into the hand-split
	 * fallback, keeping any picture already put.
	 */
	public static HashMap<String, String> parseInJava(String mes) {
		HashMap<String, String> res = new HashMap<String, String>();
		try {
			JSONObject json = new JSONObject(mes);
			try {
				res.put("picture", json.getString("picture"));
			} catch (JSONException e) {
				Log.e(TAG, "not picture in json mes");
			}

			res.put("link", json.getString("link"));
			res.put("message", json.getString("message"));

		} catch (Exception e) {
			e.printStackTrace();

			// fallback: split a { "key" : "value", ... } string by hand
			try {
				// Example of the fallback steps: for { "link" : "a", "message" : "b" } the
				// replaces leave link" : "a", "message" : "b, the split on quote-comma-quote gives
				// two pairs, and the split on quote-colon-quote gives link, a, message, b.
				String _mes = mes.replace("{ \"", "");
				_mes = _mes.replace("\" }", "");

				List<String> keysAndValues = new ArrayList<String>();
				List<String> pairs = new ArrayList<String>();
				pairs.addAll(Arrays.asList(_mes.split("\", \"")));
				for (int i = 0; i < pairs.size(); i++) {
					keysAndValues.addAll(Arrays.asList(pairs.get(i).split("\" : \"")));
				}

				// Pieces are read as key/value pairs; an odd count makes get(i + 1) throw, and the
				// catch keeps the pairs already put.
				for (int i = 0; i < keysAndValues.size(); i += 2) {
					String val = keysAndValues.get(i + 1);
					res.put(keysAndValues.get(i), val);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}
		return res;
	}

	/** set share message */
	public static void setShareMsg(String msg) {
		mShareMsg = msg;
	}

	/** callback - successful check like */
	private void successfulLike() {
		GameService.checkLikeFacebookSendCallback(mOpaqueLike, true, "");
	}

	/** callback - successful share post on FaceBook wall */
	public static void successfulShare(long opaque) {
		GameService.shareFacebookSendCallback(opaque, true);
	}

	// ============================

	public void adManaCostEvent(String contentType, String contentId, int count) {
		final AppEventsLogger logger = AppEventsLogger.newLogger(mGameService);
		final Bundle parameters = new Bundle();
		// The content id joins type and id with a colon, so type "spell" and id "7" give
		// "spell:7"; count is logged as the event value.
		parameters.putString("fb_content_id", contentType + ":" + contentId);
		logger.logEvent("fb_mobile_content_view", count, parameters);
	}

	/**
	 * post request to facebook to check like
	 * 
	 * @param opaque
	 * @param link
	 */
	public void checkLike(final long opaque, final String link) {
		// Stored before the request so that both result paths report it.
		mOpaqueLike = opaque;
		GameActivity.getInstance().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The link is used as a Graph path; the "id" of the object it names goes to
				// checkLikeAuth, and any failure on this step reports "invalid link".
				final Bundle param = new Bundle();

				Request.Callback callback = new Request.Callback() {
					public void onCompleted(Response response) {

						if (response.getError() == null) {
							final JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();

							String GID = null;
							try {
								GID = graphResponse.getString("id");
								checkLikeAuth(GID);
							} catch (Exception e) {
								errorLike("invalid link");
							}

						} else {
							errorLike("invalid link");
						}
					}
				};

				final Request request = new Request(Session.getActiveSession(), link, param, HttpMethod.GET, callback);
				final RequestAsyncTask task = new RequestAsyncTask(request);
				task.execute();
			}
		});
	}

	/**
	 * Post query to FaceBook to connect to this application
	 * 
	 * @param opaque
	 */
	public void connect(long opaque) {
		mOpaque = opaque;
		mIsConnect = true;
		Session session = Session.getActiveSession();

		// A session that is neither opened nor closed is opened for publishing with the
		// publish_actions permission; otherwise openActiveSession, with login UI allowed, reopens
		// it, and both paths report through mStatusCallback.
		if (!session.isOpened() && !session.isClosed()) {
			// first call
			final Session.OpenRequest request = new Session.OpenRequest(mParentActivity).setCallback(mStatusCallback);

			final List<String> permissions = new ArrayList<String>();
			permissions.add("publish_actions");

			request.setPermissions(permissions);
			session.openForPublish(request);

		} else {
			Session.openActiveSession(mParentActivity, true, mStatusCallback);
		}
	}

	/**
	 * Post query to FaceBook to connect to this application and share message To My Wall
	 * 
	 * @param opaque
	 */
	public void connectAndShare(long opaque, String mes) {
		// The message is set first, so when the session state changes the status callback chooses
		// the share over the user-id lookup.
		setShareMsg(mes);
		connect(opaque);
	}

	/** disconnect user from ApplicationFaceBook */
	public void disconnect() {
		// Clearing the stored token makes isConnect return false; the session's token is cleared
		// only when the session is not already closed.
		mGameService.setSharedPreferences(FACEBOOK_ACCESS_TOKEN, null);
		mGameService.setSharedPreferences(FACEBOOK_USER_ID, null);

		Session session = Session.getActiveSession();
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
		}
	}

	public void elementDiscoveredEvent(int countElement) {
		final AppEventsLogger logger = AppEventsLogger.newLogger(mGameService);
		final Bundle parameters = new Bundle();
		parameters.putString("fb_content_id", countElement + " elements");
		// The value is always 10.0; the element count goes only into the content id text, e.g. 12
		// gives "12 elements".
		logger.logEvent("fb_mobile_level_achieved", 10.0, parameters);
	}

	public void fullMarketLinkClickedEvent() {
		final AppEventsLogger logger = AppEventsLogger.newLogger(mGameService);
		logger.logEvent("fb_mobile_search");
	}

	public void inappBuyEvent(String sku, float priceValue) {
		final AppEventsLogger logger = AppEventsLogger.newLogger(mGameService);
		final Bundle parameters = new Bundle();
		parameters.putString("fb_content_id", sku);
		logger.logEvent("fb_mobile_purchase", priceValue, parameters);
	}

	public void inappClickEvent(String sku, float priceValue) {
		final AppEventsLogger logger = AppEventsLogger.newLogger(mGameService);
		final Bundle parameters = new Bundle();
		parameters.putString("fb_content_id", sku);
		logger.logEvent("fb_mobile_add_to_wishlist", priceValue, parameters);
	}

	/**
	 * Return true if user had already logon
	 * 
	 * @return
	 */
	public boolean isConnect() {
		// Reads stored preferences only, not the live session state.
		return mGameService.getSharedPreferences(FACEBOOK_ACCESS_TOKEN) != null;
	}

	/**
	 * is use want make share
	 * 
	 * @return
	 */
	public boolean isSharing() {
		return (mShareMsg != null);
	}

	public void launchApplicationEvent() {
		final AppEventsLogger logger = AppEventsLogger.newLogger(mGameService);
		logger.logEvent("fb_mobile_activate_app");
	}

	/** catch handler result */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The session receives the login result first, so its state is current before the user id
		// is requested with the stored connect opaque.
		Session.getActiveSession().onActivityResult(mParentActivity, requestCode, resultCode, data);
		if (mIsConnect) {
			getUserId(mOpaque);
		}
	}

	public void onResume(String appId) {
		// App activation is logged only when an app id is given; a null id skips it.
		if (appId != null) {
			AppEventsLogger.activateApp(mGameService, appId);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		Session.saveSession(Session.getActiveSession(), outState);
	}

	public void onStart() {
		// Paired with onStop: state changes while the activity is stopped do not continue a
		// pending share or connect.
		Session.getActiveSession().addCallback(mStatusCallback);
	}

	public void onStop() {
		Session.getActiveSession().removeCallback(mStatusCallback);
	}

	/**
	 * log an event carrying the device UDID
	 * 
	 * @param eventType
	 *            - type event
	 * @param udid
	 *            - device UDID
	 */
	public void sendUDIDEvent(final String eventType, final String udid) {
		final AppEventsLogger logger = AppEventsLogger.newLogger(mGameService);
		final Bundle parameters = new Bundle();
		// The UDID goes under the "user" parameter and eventType is used directly as the event
		// name.
		parameters.putString("user", udid);
		logger.logEvent(eventType, parameters);
	}

	/**
	 * Create request to share post on FaceBook wall
	 * 
	 * @param mes
	 *            - message to parse JSON {link, picture, message} many
	 * @param opaque
	 */
	public synchronized void share(final String mes, final long opaque) {
		// The message is stored in the static field for the status callback. The runnable posts
		// the message and reports the opaque of this call.
		setShareMsg(mes);
		// mOpaque is set for the status callback path as well; the runnable captures the opaque
		// argument, so a later connect resetting mOpaque does not change what this share reports.
		mOpaque = opaque;
		GameActivity.getInstance().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				String picture = null;
				String link = null;
				String message = null;
				try {
					HashMap<String, String> par = parseInJava(mes);

					picture = par.get("picture");
					link = par.get("link");
					message = par.get("message");

				} catch (Exception e) {
					Log.e(TAG, "Faild parse json message mes=" + mes + "\n\n message=" + message + "\n picture=" + picture + "\n link=" + link);
					e.printStackTrace();
				}

				// cleen shareMsg
				setShareMsg(null);

				// All three fields are required here, so a message whose JSON lacks picture is
				// reported as a failed share even though parseInJava accepts it.
				if (message != null && picture != null && link != null) {

					final Bundle param = new Bundle();

					param.putString("message", message);
					param.putString("picture", picture);
					param.putString("link", link);

					Request.Callback callback = new Request.Callback() {
						public void onCompleted(Response response) {
							FacebookRequestError err = response.getError();
							if (err == null) {
								successfulShare(opaque);
							} else {
								Log.e(TAG, "share: " + err.getRequestResult());
								errorShare(opaque);
							}
						}
					};

					// Posts to /me/feed with the active session; any request error is logged and
					// reported as a failure for this call's opaque.
					final Request request = new Request(Session.getActiveSession(), "/me/feed", param, HttpMethod.POST, callback);
					final RequestAsyncTask task = new RequestAsyncTask(request);
					task.execute();

				} else {
					Log.e(TAG, "error parse json message 2");
					errorShare(opaque);
				}
			}
		});

	}

	public void shopItemBuyEvent(String sku, float priceValue) {
		final AppEventsLogger logger = AppEventsLogger.newLogger(mGameService);
		final Bundle parameters = new Bundle();
		parameters.putString("fb_content_id", sku);
		// Same parameters as inappBuyEvent, but logged as an add-to-cart event.
		logger.logEvent("fb_mobile_add_to_cart", priceValue, parameters);
	}

	public void socialNetConnectionSuccessEvent() {
		final AppEventsLogger logger = AppEventsLogger.newLogger(mGameService);
		// Logged with no value and no parameters, like fullMarketLinkClickedEvent and
		// tutorialComplete.
		logger.logEvent("fb_mobile_complete_registration");
	}

	public void tutorialComplete() {
		final AppEventsLogger logger = AppEventsLogger.newLogger(mGameService);
		logger.logEvent("fb_mobile_tutorial_completion");
	}
}
