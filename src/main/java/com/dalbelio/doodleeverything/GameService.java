/*
 * An Android Service that connects the native game engine to platform features. onCreate loads
 * configuration strings through GameResource and creates the in-app purchase, game social network,
 * social network and sound objects, and the Twitter object when supported. GameActivity drives the
 * service by starting it with an integer command extra, which handleCommand maps onto the
 * onActivity* handlers; they pass lifecycle events on to whichever back ends exist and retry
 * creating the ones still missing. Results go back to native code through static native callbacks,
 * each carrying the caller's opaque long. The service also runs HTTP requests described in JSON,
 * reads assets or data files for native code, and moves a prior save layout from default
 * preferences into text files. Most lookups go through getResourceString, which returns null until
 * onCreate has set mRes.
 */
package com.dalbelio.doodleeverything;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.dalbelio.doodleeverything.alarms.AlarmManager;
import com.dalbelio.facebook.FacebookImpl;
import com.dalbelio.gamesocialnetworkeverything.GSNEverything;
import com.dalbelio.gamesocialnetworkeverything.IGSNCallback;
import com.dalbelio.iad.IAdsManager;
import com.dalbelio.iad.IAdsManagerCallback;
import com.dalbelio.inappsystem.IInApp;
import com.dalbelio.inappsystem.IInAppFactory;
import com.dalbelio.inappsystem.InAppCallback;
import com.dalbelio.inappsystem.InAppCallbackBool;
import com.dalbelio.inappsystem.InAppCallbackExternalSystem;
import com.dalbelio.licensing.ILicensing;
import com.dalbelio.licensing.ILicensingCallback;
import com.dalbelio.openframeworks.OFAndroidApp;
import com.dalbelio.ratememaybe.RateMeMaybe;
import com.dalbelio.socialnetwork.ISocialNetwork;
import com.dalbelio.socialnetwork.ISocialNetworkCallback;
import com.dalbelio.twitter.TwitterImpl;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameService extends Service {

	// / Constants.
	private static final String TAG = GameService.class.getSimpleName();
	private static final boolean VERBOSE = false;
	private static final boolean DEBUG = false;

	/**
	 * Name of the folder onCreate creates under the app data directory and hands to OFAndroidApp.
	 * loadResource and listDir compare paths against a literal dataDir + "/files", so changing
	 * this constant alone would make them disagree with the folder native code was given.
	 */
	private static final String FILES_DIR = "files";

	/**
	 * Used as the SharedPreferences file name both for the stored version type (key "version") and
	 * for the generic getSharedPreferences/setSharedPreferences string keys. All of them share one
	 * file, so a caller key named "version" would overwrite the version-type override.
	 */
	private static final String VERSION_TYPE = GameService.class.getName() + ".VERSION_TYPE";
	
	/**
	 * Static, so the instance outlives a single service object within the process;
	 * onActivityCreate builds it only while it is null, and the static Send methods and
	 * shareToGooglePlus rely on the class-level parser.
	 */
	private static FacebookImpl 			mFacebookImpl 			= null;
	/**
	 * Reassigned on every onCreate; onActivityPause, onActivityDestroy and onActivityResume call
	 * it without a null check, so they depend on onCreate having run first.
	 */
	private static AndroidSound 			mAndroidSound 			= null;
	/**
	 * Set in onCreate; before that every getResourceString call fails inside its try block and
	 * returns null.
	 */
	private GameResource        mRes;
	private IInApp 				mInternalInAppSystem 	= null;
	private GSNEverything	    mGameSocialNetwork		= null;
	private ISocialNetwork 		mSocialNetworkImpl 		= null;
	/**
	 * Request code handed to the in-app system for the "google" store; onActivityResult does not
	 * filter on it and forwards every result to every back end.
	 */
	private static final int GOOGLE_INAPP_ACTIVITY_CODE = 10002;
	private RateMeMaybe mRateMeMaybe 					= null;
	
	/**
	 * Numeric method codes read from the "method" field of httpSubmitRequest's JSON. They are
	 * powers of two, but the switch there matches exact values, so a combination such as 3 matches
	 * no case.
	 */
	private static final int OFX_HTTP_GET = 1;
	private static final int OFX_HTTP_POST = 2;
	private static final int OFX_HTTP_HEAD = 4;
	private static final int OFX_HTTP_PUT = 8;
	private static final int OFX_HTTP_DELETE = 16;
	
	/**
	 * Both Logging overloads have empty bodies, so messages passed to them produce no output; only
	 * the direct Log.* calls reach logcat.
	 */
	private static void Logging(int level, String message) {
	}

	private static void Logging(int level, String message, Throwable e) {
	}
	
	/**
	 * One-shot: after the prompt runs the reference is cleared, so later calls do nothing until
	 * onActivityCreate builds a new RateMeMaybe.
	 */
	private void runRateMeMaybe() {
		if(mRateMeMaybe != null) {
			Log.e("RateMeMaybe", "run");
			mRateMeMaybe.run();
			mRateMeMaybe = null;
		}
	}
	
	/**
	 * Does nothing unless the have_game_social_network resource is "true" (Boolean.valueOf ignores
	 * case and treats null as false). onCreate, onActivityStart, onActivityResume and
	 * onActivityResult all call it while the field is null, so a failed attempt is retried on the
	 * next lifecycle event.
	 */
	private void createGameSocialNetwork() {
		Log.e(TAG, "createGameSocialNetwork");
		if(Boolean.valueOf(getResourceString("have_game_social_network"))) {
			Log.e(TAG, "createGameSocialNetwork: mGameSocialNetwork == null? -> " + Boolean.toString(mGameSocialNetwork == null));
			if(mGameSocialNetwork != null) {
				return;
			}
			GameActivity activity = GameActivity.getInstance();
			try {
				// Without a running activity the exception goes to the catch below, which leaves
				// the field null for a later retry.
				if(activity == null) {
					Log.e(TAG, "GameActivity.getInstance() ==null");
					throw new Exception("mGameSocialNetwork is not created  -> GameActivity.getInstance() == NULL");
				}
				
				String storeId = getResourceString("store_id");
	
				// The implementation is loaded by class name, so it must be packaged in the APK; a
				// missing class or a failed cast also ends in the catch.
				mGameSocialNetwork = (GSNEverything)Class.forName("com.dalbelio.gamesocialnetworkimpl.GSNImpl").newInstance();
	
				HashMap<String, Object> param = new HashMap<String, Object>();
				
				param.put("mMainActivity", activity);
				
				String storePrefix = null;
				
				// A missing store_id throws here and is caught below. Only the "google" store
				// supplies an app id; any store other than the two handled gets neither
				// achievement nor leaderboard maps.
				if(storeId.toLowerCase().equals("google")) {
					storePrefix = "google_";
					param.put("mAppId", getResourceString("game_service_app_id"));
				} else if(storeId.toLowerCase().equals("amazon")) {
					storePrefix = "amazon_";
				}
				
				if(storePrefix != null) {
					// The resource lists names separated by single spaces, and each name is looked
					// up again with the store prefix. For example, prefix "google_" and list
					// "first win" read the resources "google_first" and "google_win". If the list
					// itself is missing, split throws and the whole setup falls into the catch.
					String[] achievements = getResourceString(storePrefix+"all_achievments").split(" ");
					HashMap<String, String> map_achievements = new HashMap<String, String>();
					for(String a : achievements) {
						String id_achievment = getResourceString(storePrefix+a);
						// A name with no id resource is still mapped, to the literal string
						// "null", so the map keeps one entry per listed name.
						if(id_achievment==null) {
							id_achievment = "null";
						}
						map_achievements.put(a, id_achievment);
					}
					
					HashMap<String, String> map_leaderboard = null;
					
					// The leaderboard list is optional: when the resource is absent,
					// map_leaderboard stays null and is still put into param as a null value.
					String leaderboard = getResourceString(storePrefix+"all_leaderboard");
					if(leaderboard != null) {
						String[] leaderboards = leaderboard.split(" ");
						map_leaderboard = new HashMap<String, String>();
						for(String l : leaderboards) {
							String id_leaderboard = getResourceString(storePrefix+l);
							if(id_leaderboard==null) {
								id_leaderboard = "null";
							}
							map_leaderboard.put(l, id_leaderboard);
						}
					}
					
					param.put("mAchievements", map_achievements);
					param.put("mLeaderboard", map_leaderboard);
				}
	
				Logging(Log.DEBUG, param.toString());
	
				// A false result clears the field so that the next lifecycle event tries again
				// with a new instance.
				if (!mGameSocialNetwork.createImpl(param)) {
					Log.e(TAG, "Can't create game social network");
					mGameSocialNetwork = null;
				}
			} catch (Exception e) {
				Log.e(TAG, "Error: Create game social network");
				mGameSocialNetwork = null;
				for(StackTraceElement el : e.getStackTrace()) {
					Logging(Log.DEBUG, el.toString());
				}
			}
			Log.e(TAG, "!createGameSocialNetwork: mGameSocialNetwork == null? -> " + Boolean.toString(mGameSocialNetwork == null));
		}
	}
	
	/**
	 * Called only from onCreate, so a failure here is not retried. The field keeps the instance
	 * even if createImpl reports failure, because the return value is ignored.
	 */
	private void createSocialNetwork() {
		if(isGooglePlaySupport()) {
			try {
				mSocialNetworkImpl = (ISocialNetwork)Class.forName("com.dalbelio.socialnetworkimpl.SocialNetworkImpl").newInstance();
				HashMap<String, Object> param = new HashMap<String, Object>();
				param.put("mActivity", GameActivity.getInstance());
				param.put("mService", this);
				mSocialNetworkImpl.createImpl(param);
				
			} catch (Exception e) {
				Log.e("MyGooglePlus", "Error: Create social network " + e.getMessage());
			}
		}
	}
	
	/**
	 * With no implementation nothing happens and no callback reaches native code. The reply's
	 * opaque is read back from the callback map under "mOpaque", not taken from the captured
	 * parameter.
	 */
	private void connectToGooglePlus(final long opaque) {
		if(mSocialNetworkImpl != null) {
			mSocialNetworkImpl.connect(opaque, new ISocialNetworkCallback() {
				public void callback(HashMap<String, Object> v) {
					boolean isConnect = (Boolean)v.get("mIsConnect");
					String id = (String)v.get("mId");
					connectToGooglePlusCallback((Long)v.get("mOpaque"), isConnect, id);
				}
			});
		}
	}
	
	private void disconnectToGooglePlus() {
		if(mSocialNetworkImpl != null) {
			mSocialNetworkImpl.disconnect();
		}
	}
	
	private static native void	connectToGooglePlusCallback(long opaque, boolean isConnect, String id);
	private boolean isConnectToGooglePlus() {
		if(mSocialNetworkImpl == null) {
			return false;
		} else {
			return mSocialNetworkImpl.isConnect();
		}
	}
	/**
	 * With no implementation the native callback fires at once with false. Otherwise the "message"
	 * field is pulled out of the incoming text and repackaged as JSON with the review_url resource
	 * as "link". If parsing fails, an empty string is still passed to share.
	 */
	private void shareToGooglePlus(String message, final long opaque) {
		
		if(mSocialNetworkImpl == null) {
			shareToGooglePlusCallback(opaque, false);
		} else {
			String message_share = "";
			try {
				String text = (String) FacebookImpl.parseInJava(message).get("message");
				String link = getResourceString("review_url");
				JSONObject json_post = new JSONObject();
				json_post.put("message", text);
				json_post.put("link", link);
				message_share = json_post.toString();
			} catch (JSONException e) {
				Log.e(TAG, "Faild parse json message");
			}
			
			mSocialNetworkImpl.share(message_share, opaque, new ISocialNetworkCallback() {
				public void callback(HashMap<String, Object> v) {
					boolean isConnect = (Boolean)v.get("mIsConnect");
					shareToGooglePlusCallback((Long)v.get("mOpaque"), isConnect);
				}
			});
		}
	}
	
	private static native void	shareToGooglePlusCallback(long opaque, boolean isShare);

	/**
	 * Created in onCreate only when isTwitterSupport is true; the static
	 * connectTwitterSendCallback reads it directly.
	 */
	private static TwitterImpl mTwitterImpl = null;

	public static TwitterImpl getTwitterInstance() {
		return mTwitterImpl;
	}
	
	public void exitGame() {
		GameActivity.exitGame();
	}

	/**
	 * When already connected, success is reported right away and connectToGameCenter is still
	 * called with a null callback. When not connected, the callback reports the connection result.
	 * Without a game social network nothing is reported at all.
	 */
	public void connectToGameCenter(final long opaque) {
		if(mGameSocialNetwork != null) {
			IGSNCallback callback = null;
			if(!mGameSocialNetwork.isConnect()) {
				callback = new IGSNCallback() {
					public void callback(boolean success) {
						connectToSocialNetworkCallback(opaque, success);
					}               
				};
			} else {
				connectToSocialNetworkCallback(opaque, true);
			}
			mGameSocialNetwork.connectToGameCenter(callback);
		}
	}
	
	/**
	 * This and the following Facebook wrappers forward to the static FacebookImpl. When it is null
	 * they only call Logging, which writes nothing, and the native side receives no callback for
	 * its opaque.
	 */
	public void connectFacebook(final long opaque) {
		if(mFacebookImpl != null) {
			mFacebookImpl.connect(opaque);
		} else {
			Logging(Log.ERROR, "Facebook impl is null");
		}
	}

	public void connectAndShareFacebook(String message, final long opaque) {
		if(mFacebookImpl != null) {
			mFacebookImpl.connectAndShare(opaque, message);
		} else {
			Logging(Log.ERROR, "Facebook impl is null");
		}
	}

	public void disconnectFacebook() {
		if(mFacebookImpl != null) {
			mFacebookImpl.disconnect();
		} else {
			Logging(Log.ERROR, "Facebook impl is null");
		}
	}

	public void shareFacebook(String message, final long opaque) {
		if(mFacebookImpl != null) {
			mFacebookImpl.share(message, opaque);
		} else {
			Logging(Log.ERROR, "Facebook impl is null");
		}
	}
	
	public void checkLikeFacebook(String where, final long opaque) {
		if(mFacebookImpl != null) {
			mFacebookImpl.checkLike(opaque, where);
		} else {
			Logging(Log.ERROR, "FacebookImpl is null");
		}
	}
	
	/**
	 * The event methods from here on pass analytics events to FacebookImpl under the same null
	 * rule; nothing is queued when it is absent.
	 */
	private void sendUDIDEvent(String level, String udid) {
		if(mFacebookImpl != null) {
			mFacebookImpl.sendUDIDEvent(level, udid);
		} else {
			Logging(Log.ERROR, "FacebookImpl is null");
		}
	}
	
	private void socialNetConnectionSuccessEvent() {
		if(mFacebookImpl != null) {
			mFacebookImpl.socialNetConnectionSuccessEvent();
		} else {
			Logging(Log.ERROR, "FacebookImpl is null");
		}
	}
	
	private void fullMarketLinkClickedEvent() {
		if(mFacebookImpl != null) {
			mFacebookImpl.fullMarketLinkClickedEvent();
		} else {
			Logging(Log.ERROR, "FacebookImpl is null");
		}
	}
	
	private void tutorialCompleteEvent() {
		if(mFacebookImpl != null) {
			mFacebookImpl.tutorialComplete();
		} else {
			Logging(Log.ERROR, "FacebookImpl is null");
		}
	}
	
	private void launchApplicationEvent() {
		if(mFacebookImpl != null) {
			mFacebookImpl.launchApplicationEvent();
		} else {
			Logging(Log.ERROR, "FacebookImpl is null");
		}
	}
	
	private void inappClickEvent(String param, float price) {
		if(mFacebookImpl != null) {
			mFacebookImpl.inappClickEvent(param, price);
		} else {
			Logging(Log.ERROR, "FacebookImpl is null");
		}
	}
	
	private void adManaCostEvent(String param, String type, int id) {
		if(mFacebookImpl != null) {
			mFacebookImpl.adManaCostEvent(param, type, id);
		} else {
			Logging(Log.ERROR, "FacebookImpl is null");
		}
	}
	
	private void inappBuyEvent(String param, float price) {
		if(mFacebookImpl != null) {
			mFacebookImpl.inappBuyEvent(param, price);
		} else {
			Logging(Log.ERROR, "FacebookImpl is null");
		}
	}
	
	private void shopItemBuyEvent(String param, float price) {
		if(mFacebookImpl != null) {
			mFacebookImpl.shopItemBuyEvent(param, price);
		} else {
			Logging(Log.ERROR, "FacebookImpl is null");
		}
	}
	
	private void elementDiscoveredEvent(int episode) {
		if(mFacebookImpl != null) {
			mFacebookImpl.elementDiscoveredEvent(episode);
		} else {
			Logging(Log.ERROR, "FacebookImpl is null");
		}
	}
	
	private static native void checkLikeFacebookCallback(long opaque, boolean isLike, String where);
	/**
	 * Static bridges such as this one let back ends deliver results to native code without a
	 * service instance; the native callback receives the arguments unchanged.
	 */
	public static void checkLikeFacebookSendCallback(long opaque, boolean isLike, String where) {
		Logging(Log.ERROR, "checkLikeFacebookSendCallback");
		checkLikeFacebookCallback(opaque, isLike, where);
	}

	private static native void connectFacebookCallback(long opaque, boolean isConnect, String id, String access_token);
	public static void connectFacebookSendCallback(long opaque, boolean isConnect, String id, String access_token) {
		connectFacebookCallback(opaque, isConnect, id, access_token);
	}
	
	private static native void connectTwitterCallback(long opaque, boolean isConnect, String access_token);
	/**
	 * Synchronized on the class, like shareTwitterSendCallback. When TwitterImpl is in the middle
	 * of a connect-and-share flow, a finished connection continues straight into sharing the
	 * stored message with the same opaque instead of reporting the connection. The map keys are
	 * "opaque", "isConnect" and "id", with the access token under "id".
	 */
	public static synchronized void connectTwitterSendCallback(HashMap<String, Object> v) {
		long opaque = (Long)v.get("opaque");
		
		if(mTwitterImpl.isSharing()) {
			mTwitterImpl.share(TwitterImpl.getSharedMessage(), opaque);
		} else {
			Boolean isConnect = (Boolean)v.get("isConnect");
			String access_token = (String)v.get("id");
			connectTwitterCallback(opaque, isConnect, access_token);
		}
	}
	
	private static native void shareFacebookCallback(long opaque, boolean isShare);
	public static void shareFacebookSendCallback(long opaque, boolean isShare) {
		Logging(Log.ERROR, "shareFacebookSendCallback");
		shareFacebookCallback(opaque, isShare);
	}

	private static native void shareTwitterCallback(long opaque, boolean isShare);
	/**
	 * Reads "isSharing" and "opaque" from the map; both are unboxed, so a missing key throws
	 * instead of reporting.
	 */
	public static synchronized void shareTwitterSendCallback(HashMap<String, Object> v) {
		Logging(Log.ERROR, "shareTwitterSendCallback");
		Boolean isShare = (Boolean)v.get("isSharing");
		long opaque = (Long)v.get("opaque");
		
		shareTwitterCallback(opaque, isShare);
	}
	
	private static native void checkFollowTwitterCallback(long opaque, boolean isFollow, String where);
	public static void checkFollowTwitterSendCallback(long opaque, boolean isFollow, String where) {
		Logging(Log.ERROR, "checkFollowTwitterSendCallback");
		checkFollowTwitterCallback(opaque, isFollow, where);
	}
	
	public void checkFollowTwitter(String where, final long opaque) {
		if(mTwitterImpl != null) {
			mTwitterImpl.checkFollow(opaque, where);
		} else {
			Logging(Log.ERROR, "Twitter instance is null");
		}
	}
	
	public void connectTwitter( final long opaque) {
		if(mTwitterImpl != null) {
			mTwitterImpl.connect(opaque);
		} else {
			Logging(Log.ERROR, "Twitter instance is null");
		}
	}
	
	public void disconnectTwitter() {
		if(mTwitterImpl != null) {
			mTwitterImpl.disconnect();
		}
	}
	
	public void connectAndShareTwitter(String message, final long opaque) {
		if(mTwitterImpl != null) {
			mTwitterImpl.connectAndShare(opaque, message);
		} else {
			Logging(Log.ERROR, "Twitter instance is null");
		}
	}

	public boolean isConnectedFacebook() {
		if(mFacebookImpl != null) {
			return mFacebookImpl.isConnect();
		} else {
			return false;
		}
		
	}
	/**
	 * A missing facebook_support resource counts as supported, while a missing google_plus_support
	 * counts as unsupported; hasInAppSupport and haveAd also default to true.
	 */
	public boolean isFacebookSupport() {
	    String isSupport = getResourceString("facebook_support");
	    return (isSupport == null) ? true : Boolean.valueOf(isSupport);
	}
	
	public boolean isGooglePlaySupport() {
		String isSupport = getResourceString("google_plus_support");
		return (isSupport == null) ? false : Boolean.valueOf(isSupport);
	}
	
	/**
	 * Requires API 14 or later and a twitter_support resource of "true"; onCreate uses this to
	 * decide whether to build TwitterImpl.
	 */
	public boolean isTwitterSupport() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return Boolean.valueOf(getResourceString("twitter_support"));
		} else {
			return false;
		}
	    
	}

	/**
	 * Checks for a stored secret token in the VERSION_TYPE preferences rather than asking
	 * TwitterImpl, so it works even when TwitterImpl was never created.
	 */
	public boolean isConnectedTwitter() {
		return getSharedPreferences(TwitterImpl.TWITTER_SECRET_TOKEN) != null;
	}
	
	public void clearLocalNotifications() {
		AlarmManager.clearAllAlarms(getApplicationContext());
	}
	
	public void shareTwitter(String message, final long opaque) {
		if(mTwitterImpl != null) {
			mTwitterImpl.share(message, opaque);
		} else {
			Logging(Log.ERROR, "Twitter instance is null");
		}
	}

	public String getReviewUrl() {
		String val = getResourceString("review_url");
		return val == null ? "" : val;
	}
	
	public boolean isCanSendMail() {
		return Boolean.valueOf(getResourceString("can_send_mail"));
	}

	/**
	 * Maps a missing resource to an empty string so that callers never receive null.
	 */
	public String getResourceValue(String key) {
		String ret = getResourceString(key);
		return ret == null ? "" : ret;
	}

	/**
	 * Skipped when the external_inapp_system resource is "true" or no activity is running;
	 * onActivityResume calls it again while the field is null. The factory is loaded by class
	 * name, and the parameters it gets depend on store_id. An unrecognized store id passes an
	 * empty map, and a missing store_id throws and is caught below.
	 */
	public void createInternalInAppSystem() {
		Log.d("UCK", "JAVA GAME createInAppSystem");
		if(!isExternalInAppSystem()) {
			if(GameActivity.getInstance() != null) {
				try {
					IInAppFactory inAppFactory = (IInAppFactory)Class.forName("com.dalbelio.inappimpl.InAppFactory").newInstance();
					HashMap<String, Object> param = new HashMap<String, Object>();

					String storeId = getResourceString("store_id");
					if(storeId.toLowerCase().equals("amazon")) {
						param.put("mMainActivity", GameActivity.getInstance());
					} else if(storeId.toLowerCase().equals("google")) {
						String publicKey = getResourceString("playstore_public_key");
						param.put("mMainActivity", GameActivity.getInstance());
						param.put("mActivityCode", GOOGLE_INAPP_ACTIVITY_CODE);
						param.put("mPublicKey", publicKey);
					} else if(storeId.toLowerCase().equals("nook")) {
						param.put("mMainActivity", GameActivity.getInstance());
						param.put("mIdService", getResourceString("fortumo_id_service"));
						param.put("mSecretKey", getResourceString("fortumo_secret_key"));
						JSONObject json = new JSONObject();
						// Several stores receive the same game description JSON of ids, type,
						// platform, store and version, all lowercased; the samsung branch sends
						// only the first three fields.
						json.put("mShortGameId", getShortGameID().toLowerCase());
						json.put("mGameType", getVersionType().toLowerCase());
						json.put("mPlatform", getPlatform().toLowerCase());
						json.put("mStore", getStore().toLowerCase());
						json.put("mGameId", getGameID().toLowerCase());
						json.put("mVersion", getVersion().toLowerCase());
						// Short game id "dg" names the currency "Mana"; any other id names it
						// "Coins".
						String pluralCurrency = getShortGameID().equals("dg") ? "Mana" : "Coins";
						json.put("mCurrency", pluralCurrency);
						param.put("mJsonGameInfo", json);
					} else if(storeId.toLowerCase().equals("ea")) {
						param.put("mMainActivity", GameActivity.getInstance());
						JSONObject json = new JSONObject();
						json.put("mShortGameId", getShortGameID().toLowerCase());
						json.put("mGameType", getVersionType().toLowerCase());
						json.put("mPlatform", getPlatform().toLowerCase());
						json.put("mStore", getStore().toLowerCase());
						json.put("mGameId", getGameID().toLowerCase());
						json.put("mVersion", getVersion().toLowerCase());
						param.put("mJsonGameInfo", json);
					} else if(storeId.toLowerCase().equals("demo")) {
						param.put("mMainActivity", GameActivity.getInstance());
						JSONObject json = new JSONObject();
						json.put("mShortGameId", getShortGameID().toLowerCase());
						json.put("mGameType", getVersionType().toLowerCase());
						json.put("mPlatform", getPlatform().toLowerCase());
						json.put("mStore", getStore().toLowerCase());
						json.put("mGameId", getGameID().toLowerCase());
						json.put("mVersion", getVersion().toLowerCase());
						param.put("mJsonGameInfo", json);
					} else if(storeId.toLowerCase().equals("ifree")) {
						param.put("mMainActivity", GameActivity.getInstance());
						JSONObject json = new JSONObject();
						json.put("mShortGameId", getShortGameID().toLowerCase());
						json.put("mGameType", getVersionType().toLowerCase());
						json.put("mPlatform", getPlatform().toLowerCase());
						json.put("mStore", getStore().toLowerCase());
						json.put("mGameId", getGameID().toLowerCase());
						json.put("mVersion", getVersion().toLowerCase());
						param.put("mJsonGameInfo", json);
					} else if(storeId.toLowerCase().equals("samsung")) {
						param.put("mMainActivity", GameActivity.getInstance());
						String itemGroupId = getResourceString("samsung_inapp_group_id");
						param.put("mItemGroupId", itemGroupId);
						JSONObject json = new JSONObject();
						json.put("mShortGameId", getShortGameID().toLowerCase());
						json.put("mGameType", getVersionType().toLowerCase());
						json.put("mPlatform", getPlatform().toLowerCase());
						param.put("mJsonGameInfo", json);
					}
					mInternalInAppSystem = inAppFactory.createImpl(param);
				} catch (Exception e) {
					Logging(Log.ERROR, "Error: Create internal inapp system");
					for(StackTraceElement el : e.getStackTrace()){
						Logging(Log.ERROR, el.toString());
					}
				}
			}
		}
		
		// The default buy callback reports with opaque 0 and passes the item's inAppId. The
		// per-call callback in buyInApp instead passes the map's opaque and an empty inAppId.
		if(mInternalInAppSystem != null) {
			mInternalInAppSystem.setDefaultBuyInAppCallback(new InAppCallback() {
				public void callback(HashMap<String, Object> v) {
					// Set on every purchase result, whether it succeeded or failed.
					GameUnlockReceiver.IS_NEED_RELOAD = true;
					String receiptString = (String) v.get("receiptString");  
					boolean success = (Boolean) v.get("success");  
					String errorMsg = (String) v.get("errorMsg");  
					String inAppId = (String) v.get("inAppId");  
					buyInAppSend(0, receiptString, success, errorMsg, inAppId);
				}
			});
			// Lets the in-app system ask native code whether the splash screen is showing before
			// it acts.
			mInternalInAppSystem.setSplashCallback(new InAppCallbackBool() {
			    public boolean callback() {
			        return isSplashScreenActive();
			    }
			});
			mInternalInAppSystem.onCreate();
			mInternalInAppSystem.onRegister();
		}
	}

	/**
	 * Native entry points implemented by the loaded native library; each receives the opaque value
	 * that the original request carried.
	 */
	private static native void buyInAppCallback(long opaque, String receiptString, boolean success, String errorMsg, String inAppId);
	private static native void consumeInAppCallback(long opaque, boolean success, String errorMsg);
	private static native void retrievePurchasesCallback(String items, long opaque);
	private static synchronized native void	retrievePriceListCallback(String items, long opaque);
	private static native void connectToSocialNetworkCallback(long opaque, boolean success);
	private static native void buyManaCallbackExternalInAppSystem(long opaque, boolean isBuy);
	
	private static native void checkLicensingCallback(boolean isLicensed);

	
	public static void buyInAppSend(long opaque, String receiptString, boolean success, String errorMsg, String inAppId) {
		Logging(Log.ERROR, "buyInAppSend");
		buyInAppCallback(opaque, receiptString, success, errorMsg, inAppId);
	}
	public static void consumeInAppSend(long opaque, boolean success, String errorMsg) {
		Logging(Log.ERROR, "consumeInAppSend");
		consumeInAppCallback(opaque, success, errorMsg);
	}
	public static void buyManaSendExternalInAppSystem(long opaque, boolean isBuy) {
		Logging(Log.VERBOSE, "Callback from activity");
		buyManaCallbackExternalInAppSystem(opaque, isBuy);
	}
	/**
	 * Whether in-app purchasing is enabled is decided by the system's own isInAppEnabled; the log
	 * text about the public key is not checked here.
	 */
	private boolean checkInAppEnabled() {
		if(!isInAppEnabled()) {
			Logging(Log.ERROR, "In-App Purchasing is not supported (no 'playstore_public_key' specified?)");
			return false;
		}
		return true;
	}
	/**
	 * Returns without any native callback when purchasing is disabled, no activity is running, or
	 * no system exists. Only a reply from the in-app system reaches buyInAppCallback.
	 */
	public void buyInApp(String inAppSignature, final long opaque) {
		try {
			if(!checkInAppEnabled()) {
				return;
			}
			Activity mainActivity = getMainActivity();
			if(mainActivity != null) {
				if(mInternalInAppSystem != null) {
					InAppCallback callback = new InAppCallback() {
						public void callback(HashMap<String, Object> v) {
							GameUnlockReceiver.IS_NEED_RELOAD = true;
							String receiptString = (String) v.get("receiptString");  
							boolean success = (Boolean) v.get("success");  
							String errorMsg = (String) v.get("errorMsg");  
							String inAppId = "";
							buyInAppSend((Long)v.get("opaque"), receiptString, success, errorMsg, inAppId);
						}
					};
					mInternalInAppSystem.buyInApp(inAppSignature, opaque, callback);
				}
			}
		} catch (Exception e) {
			Logging(Log.ERROR, "Couldn't buy In-App item", e);
		}
	}
	/**
	 * The work runs on the activity's UI thread. If GameActivity.getInstance() is null the call
	 * throws before posting, and the outer catch swallows it, so no result is reported.
	 */
	public void buyManaExternalInAppSystem(final long opaque) {
		Logging(Log.ERROR, "buyManaExternalInAppSystem");
		try {
			GameActivity.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					InAppCallbackExternalSystem callback = new InAppCallbackExternalSystem() {
						// The empty readObject/writeObject hooks mean Java serialization writes
						// and restores none of this anonymous class's own fields.
						private static final long serialVersionUID = 1L;

						private void readObject(ObjectInputStream stream) {
						}

						private void writeObject(ObjectOutputStream stream) {
						}

						public void callback(HashMap<String, Object> v) {
							buyManaSendExternalInAppSystem((Long) v.get("opaque"), (Boolean) v.get("isBuy"));
						}
					};
					Intent intent = null;
					try {
						Class<?> inAppClass = Class.forName("com.dalbelio.inappimpl.InAppImpl");
						intent = new Intent(GameActivity.getInstance(), inAppClass);
					} catch (Exception e) {
						for(StackTraceElement el : e.getStackTrace()) {
							Logging(Log.ERROR, el.toString());
						}
					}
					// The callback, opaque and service keys travel as intent extras to the
					// activity loaded by class name, and the result comes back through
					// buyManaSendExternalInAppSystem.
					intent.putExtra("mCallback", callback);
					intent.putExtra("mOpaque", opaque);
					intent.putExtra("mIdService", getResourceString("fortumo_id_service"));
					intent.putExtra("mSecretKey", getResourceString("fortumo_secret_key"));
					GameActivity.getInstance().startActivity(intent);
				}
			});
		} catch (Exception e) {
			Logging(Log.ERROR, "Can't create external in-app system");
		}
	}
	/**
	 * Any failure to load or start the licensing check reports "licensed" to native code, so a
	 * build without the licensing class behaves as licensed.
	 */
	void checkLicensing() {
		try {
			Log.e("GameService", "Start checkLicensing()");
			ILicensing licensing = (ILicensing)Class.forName("com.dalbelio.licensing.Licensing").newInstance();
			licensing.setCallback(new ILicensingCallback() {
				public void callback(boolean isLicensed) {
					checkLicensingCallback(isLicensed);
				}
			});
			Log.e("GameService", "licensing is NOT null");
			HashMap<String, Object> param = new HashMap<String, Object>();
			param.put("mPublicKey", getResourceString("playstore_public_key"));
			licensing.checkLicense(this, param);
			Log.e("GameService", "Start checkLicensing()");
		} catch (Exception e) {
			Log.e("GameService", "checkLicensing Exception: " + e.toString());
			checkLicensingCallback(true);
		}
	}
	/**
	 * False whenever the internal system is missing, which is also what makes checkInAppEnabled
	 * refuse every purchase call.
	 */
	public boolean isInAppEnabled() {
		boolean isEnabled = false;
		if(mInternalInAppSystem != null) {
			isEnabled = mInternalInAppSystem.isInAppEnabled();
		} else {
			Logging(Log.ERROR, "Game havn't internal inapp system");
		}
		return isEnabled;
	}
	/**
	 * Follows the same guard order as buyInApp and reports the "success" and "errorMsg" values
	 * through consumeInAppSend.
	 */
	public void consumeInApp(String inAppSignature, final long opaque) {
		try {
			if(!checkInAppEnabled()) {
				return;
			}
			Activity mainActivity = getMainActivity();
			if(mainActivity != null) {
				if(mInternalInAppSystem != null) {
					InAppCallback callback = new InAppCallback() {
						public void callback(HashMap<String, Object> v) {
							boolean success = (Boolean) v.get("success");  
							String errorMsg = (String) v.get("errorMsg");  
							consumeInAppSend((Long)v.get("opaque"), success, errorMsg);
						}
					};
					mInternalInAppSystem.consumeInApp(inAppSignature, opaque, callback);
				}
			}
		} catch (Exception e) {
			Logging(Log.ERROR, "Couldn't consumeInApp", e);
		}
	}
	/**
	 * The "items" string from the in-app system is passed to native code as is, together with the
	 * opaque value it returned.
	 */
	public void retrievePurchases(final long opaque) {
		try {
			Logging(Log.DEBUG, "retrievePurchases 1");
			if(!checkInAppEnabled()) {
				return;
			}
			Logging(Log.DEBUG, "retrievePurchases 2");
			Activity mainActivity = getMainActivity();
			if(mainActivity == null) {
				return;
			}
			Logging(Log.DEBUG, "retrievePurchases 3");
			if(mInternalInAppSystem != null) {
				InAppCallback callback = new InAppCallback() {
					public void callback(HashMap<String, Object> v) {
						retrievePurchasesSend((String)v.get("items"), (Long)v.get("opaque"));
					}
				};
				mInternalInAppSystem.retrievePurchases(opaque, callback);
			}
		} catch (Exception e) {
			Logging(Log.ERROR, "Couldn't retrieve purchases");
		}
		Logging(Log.DEBUG, "retrievePurchases 5");
	}
	public static void retrievePurchasesSend(String items, long opaque) {
		retrievePurchasesCallback(items, opaque);
	}
	/**
	 * The signature is a comma-separated SKU list, split without trimming: "a,b" gives ["a","b"],
	 * but "a, b" gives "a" and " b". Prices come back under "prices".
	 */
	public void retrievePriceList(String inAppSignature, final long opaque) {
		Logging(Log.ERROR, inAppSignature);
		try {
			Logging(Log.DEBUG, "retrievePriceList 1");
			if(!checkInAppEnabled()) {
				return;
			}
			Logging(Log.DEBUG, "retrievePriceList 2");
			Activity mainActivity = getMainActivity();
			if(mainActivity != null) {
				List<String> skuList = Arrays.asList(inAppSignature.split(","));
				Logging(Log.DEBUG, "retrievePriceList 3");
				if(mInternalInAppSystem != null) {
					InAppCallback callback = new InAppCallback() {
						public void callback(HashMap<String, Object> v) {
							retrievePriceListSend(((String) v.get("prices")), (Long) v.get("opaque"));
						}
					};
					mInternalInAppSystem.retrievePriceList(skuList, opaque, callback);
				}
			}
		} catch (Exception e) {
			Logging(Log.ERROR, "Couldn't retrieve price list");
		}
		Logging(Log.DEBUG, "retrievePriceList 5");
	}
	/**
	 * Synchronized, and the native retrievePriceListCallback is declared synchronized too, so
	 * price replies reach native code one at a time.
	 */
	public static synchronized void retrievePriceListSend(String prices, long opaque) {
		Log.d("UCK GAME", "PricesGet " + prices);
		retrievePriceListCallback(prices, opaque);
	}
	public boolean hasInAppSupport() {
		String inAppSupport = getResourceString("inapp_support");
		return inAppSupport != null ? Boolean.valueOf(inAppSupport) : true;
	}

	/**
	 * Returns null if the Player constructor throws; callers must handle that.
	 */
	public Player createPlayer(String data, long opaque) {
		Player player = null;
		try {
			player = new Player(this, data, opaque);
		} catch (Exception e) {
			Logging(Log.ERROR, "Can't create player for \"" + data + "\"", e);
		}
		return player;
	}

	/**
	 * Null when no override was saved, which makes getVersionType fall back to the version_type
	 * resource.
	 */
	private String getStoredVersionType() {
		return getSharedPreferences(VERSION_TYPE, MODE_PRIVATE).getString("version", null);
	}

	/**
	 * commit writes synchronously, so the override is on disk when setVersionType returns.
	 */
	private void changeStoredVersionType(String version) {
		SharedPreferences.Editor editor = getSharedPreferences(VERSION_TYPE, MODE_PRIVATE).edit();
		editor.putString("version", version);
		editor.commit();
	}

	private static native void loadResourceCallback(long opaque, byte[] data, int length);
	
	public static native void updateMusicSettingCallback();
	
	/**
	 * Package-private and created lazily by initAd; until then every ad method returns its default
	 * (false, 0 or nothing).
	 */
	IAdsManager mAdManager = null;
	public static native void forceCheckBonusCallback(String params);
	public static native void endShowAdCallback(String params);
	public static native void turnMusicOffCallback();
	
	public boolean hasGameSocialNetwork() {
		return mGameSocialNetwork != null;
	}
	
	public boolean isConnectToGSN() {
		return mGameSocialNetwork != null && mGameSocialNetwork.isConnect();
	}
	
	public boolean haveAd() {
		String haveAd = getResourceString("have_ad");
		return haveAd != null ? Boolean.valueOf(haveAd) : true;
	}
	
	/**
	 * Reads external_inapp_system with Boolean.valueOf, so a missing key means the internal system
	 * is used.
	 */
	public boolean isExternalInAppSystem() {
		Logging(Log.ERROR, "isExternalInAppSystem: " + getResourceString("external_inapp_system"));
		return Boolean.valueOf(getResourceString("external_inapp_system"));
	}
	
	private static native boolean isSplashScreenActive();
	
	
	/**
	 * Takes JSON with optional method, host, url, headers, base64 body and protocol, and returns
	 * JSON with "code" and a base64 "body". It returns an empty string when parsing, the URL or
	 * the connection fails. The call blocks the calling thread until the reply has been read.
	 */
	public String httpSubmitRequest(String jsonRequest) {
		String response = "";
		HttpURLConnection urlConnection = null;

		try {
			JSONObject json = new JSONObject(jsonRequest);

			String host = "";
			String url = "";
			Map<String, String> headers = new HashMap<String, String>();
			// Defaults to 1, the GET code, when the request has no "method".
			int method = 1;
			byte[] body = null;
			String protocol = "";
			if (json.has("method")) {
				method = json.getInt("method");
			}
			if (json.has("host")) {
				host = json.getString("host");
			}
			if (json.has("url")) {
				url = json.getString("url");
			}
			if (json.has("headers")) {
				JSONObject rr = json.getJSONObject("headers");
				Iterator<String> iter = rr.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					String value = rr.getString(key);
					if (key != null && value != null) {
						headers.put(key, value);
					}
				}
			}
			if (json.has("body")) {
				try {
					// An invalid base64 body is dropped and the request goes out without a body
					// instead of failing.
					body = Base64.decode(json.getString("body"), Base64.DEFAULT);
				} catch (IllegalArgumentException e) {
					Logging(Log.ERROR, "NETWORKING: wrong decode64 body");
					body = null;
				}
			}
			if (json.has("protocol")) {
				protocol = json.getString("protocol");
			}

			String fullURL = "";
			if (protocol != null) {
				fullURL += "" + protocol;
			}
			if (host != null) {
				fullURL += "" + host;
			}
			if (url != null) {
				fullURL += "" + url;
			}

			URL fullURLURL = new URL(fullURL);
			Logging(Log.DEBUG, "NETWORK Full URL: <<<" + fullURL + ">>>");

			urlConnection = (HttpURLConnection) fullURLURL.openConnection();
			String method_string = null;
			switch (method) {
				case OFX_HTTP_GET: {
					method_string = "GET";
					break;
				}
				case OFX_HTTP_POST: {
					method_string = "POST";
					break;
				}
				case OFX_HTTP_HEAD: {
					method_string = "HEAD";
					break;
				}
				case OFX_HTTP_PUT: {
					method_string = "PUT";
					break;
				}
				case OFX_HTTP_DELETE: {
					method_string = "DELETE";
					break;
				}
			}
			if (method_string == null) {
				Logging(Log.ERROR, "Unknown method: " + Integer.toString(method));
			}
			Logging(Log.DEBUG, "Method is " + method_string);
			urlConnection.setRequestMethod(method_string);
			urlConnection.setConnectTimeout(60000);
			boolean noContentType = true;
			boolean noHost = true;
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
				// Only these two exact spellings count as an existing header; any other casing
				// still gets the text/plain Content-Type added below.
				if (entry.getKey().equals("Content-Type") || entry.getKey().equals("content-type")) {
					noContentType = false;
				}
				if (entry.getKey().equals("Host") || entry.getKey().equals("host")) {
					noHost = false;
				}
			}

			if (noContentType) {
				urlConnection.setRequestProperty("Content-Type", "text/plain");
			}
			// The Host header is filled from the "host" field only when the caller gave none and
			// the field is non-empty.
			if (noHost) {
				if (host != null && host.length() > 0)
					urlConnection.setRequestProperty("Host", host);
			}
			// Fixed-length streaming mode must be set before the output stream is opened; it sends
			// the exact byte count instead of buffering the body.
			if (body != null && body.length > 0) {
				urlConnection.setFixedLengthStreamingMode(body.length);
				urlConnection.setDoOutput(true);
				urlConnection.getOutputStream().write(body);
				urlConnection.getOutputStream().close();
			}
			byte[] temp = null;
			try {
				int bufferSize = 1024;
				java.io.ByteArrayOutputStream bytestream = new java.io.ByteArrayOutputStream();
				byte[] buffer = new byte[bufferSize];
				int bytesRead = 0;
				int byteSum = 0;
				while (true) {
					bytesRead = urlConnection.getInputStream().read(buffer);
					if (bytesRead == -1)
						break;
					byteSum += bytesRead;
					bytestream.write(buffer, 0, bytesRead);
				}
				bytestream.flush();
				bytestream.close();
				urlConnection.getInputStream().close();
				temp = bytestream.toByteArray();
				Logging(Log.DEBUG, "NETWORK: Rred answer of " + Integer.toString(byteSum) + " bytes");
			}
			catch (IOException ioe) {
				for (StackTraceElement el : ioe.getStackTrace()) {
					Logging(Log.DEBUG, el.toString());
				}
			}
			String response64 = "";
			if (temp != null) {
				// NO_WRAP keeps the base64 text on one line so that it fits in a single JSON
				// string value.
				response64 = Base64.encodeToString(temp, Base64.NO_WRAP);
			}
			int resCode = urlConnection.getResponseCode();
			Logging(Log.DEBUG, "NETWORK: code is " + Integer.toString(resCode));

			JSONObject obj = new JSONObject();
			obj.put("code", resCode);
			obj.put("body", response64);
			response = obj.toString();
		} catch (JSONException e) {
			Log.e("ofxHttpUtils FaceBookHandler", "Error parsing json: " + e.toString());
		} catch (MalformedURLException e) {
			Log.e("ofxHttpUtils FaceBookHandler", "Malformed URL: " + e.toString());
		} catch (IOException e) {
			Log.e("ofxHttpUtils FaceBookHandler", "IO Exception: " + e.toString());
		}

		if (urlConnection != null) {
			urlConnection.disconnect();
		}

		return response;
	}
	
	/**
	 * The argument is either JSON with "store" and "ean" or a plain URL. Valid JSON whose store is
	 * not the one handled does nothing. Text that fails to parse, or JSON missing "store", throws
	 * JSONException and is opened as a URL with a VIEW intent.
	 */
	public void openBrowserWithUrl(String bookUrl) {
		int rslt = 0;
		try {			
			JSONObject intentData = new JSONObject(bookUrl);
			if (((String)intentData.get("store")).equals("nook"))
			{
				String ean = intentData.getString("ean");
				nookStore(ean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			rslt = 1;
		}

		
		if (rslt != 0) {
			// not a JSON request: open it as a plain url
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(bookUrl));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			} catch (Exception e) {
				Logging(Log.ERROR, "Couldn't open browser with url \"" + bookUrl + "\"", e);
			}

		}
	}
/**
 * Opens the store's product page through a custom intent action; FLAG_ACTIVITY_NEW_TASK is needed
 * because the service starts it from outside an activity.
 */
public void nookStore(String ean) {
		
		try  {	
			Intent intent = new Intent();
			intent.setAction("com.bn.sdk.shop.details");
			// Required Normal Store PARAM
			intent.putExtra("product_details_ean", ean);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			startActivity(intent);
		}
		catch(Exception e) {
			Logging(Log.ERROR, "Exception: ", e);
		}
	}
	
	/**
	 * Returns the default language and then every available locale's language, all uppercased and
	 * each followed by a space. Duplicates are kept: default "en" with locales en_US and fr_FR
	 * gives "EN EN FR ".
	 */
	public String getSystemLocalizationList ( ) {
		Locale[] locales = Locale.getAvailableLocales();
		String def = Locale.getDefault().getLanguage().toUpperCase(Locale.US);
		String list = def + " ";
		for ( int i = 0 ; i < locales.length ; ++i) {
			list += (locales[i].getLanguage().toUpperCase(Locale.US));
			list += " ";
		}
		return list;
		
	}
	
	/**
	 * Works only while DebugAssets is true, and the field has no other assignment in this class.
	 * It builds "<game_id>-<version type>-<store>-phone|tablet" on external storage; for example,
	 * ids "g", "Free", "Google" and platform "PHONE" give "g-free-google-phone". It returns a path
	 * only when that folder exists.
	 */
	private String DebugAssetsFolder (String filename ) {
		
		if ( DebugAssets == true) {
			
			String assetsFolderName = "";
			assetsFolderName += this.getGameID() + "-";
			assetsFolderName += this.getVersionType().toLowerCase() + "-";
			assetsFolderName += this.getStore().toLowerCase() + "-";
			
			if ( this.getPlatform().toLowerCase().contains("phone")) {
				assetsFolderName += "phone";
			} else {
				assetsFolderName += "tablet";
			}
			
			String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
			String folderPath = sdcard + File.separator + assetsFolderName;
			
			File file = new File(folderPath);
			if (file.exists()) {
				return folderPath + File.separator + filename;
			}
		}
		return null;
	}
	
	/**
	 * Absolute files folder of another package; the migration methods below read nothing from it
	 * and write their output there.
	 */
	private String getOldDocPathDD() {
		return "/data/data/com.dalbelio.doodledevil/files/";
	}
	
	private long getTime() {
		return System.currentTimeMillis();
	}
	
	// Moves the old game's save data from the default preferences into files.
	private void convertOldSaveDD() {
		// Only the game whose short_game_id is "dd" migrates. The config is loaded first so that
		// loadOldFile can raise its episode values while reading the first element list. The
		// second list passes null so that it cannot change the config. The config file is written
		// only when either source had data.
		if(getResourceString("short_game_id").equals("dd")) {
			OldGameDD oldGame = loadOldConfigDD();
			loadOldFile("found_elements_save.txt", oldGame);
			if(oldGame.mIsNeedLoad) {
				loadOldFile("found_elements_save_q1.txt", null);
				saveOldConfigDD(getOldDocPathDD() + "config.txt", oldGame);
				PreferenceManager.getDefaultSharedPreferences(this).edit().clear();
			}
		}
	}
	
	/**
	 * Fields are read only when "save_config" is true; otherwise the constructor defaults stay,
	 * with episode 1 and mIsNeedLoad false. The hint timeout is stored in minutes and kept here in
	 * seconds: a stored 5 becomes 300, and saveOldConfigDD divides it back to 5.
	 */
	private OldGameDD loadOldConfigDD() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		OldGameDD oldGame = new OldGameDD();
		if(preferences.getBoolean("save_config", false)) {
			oldGame.mFirstRun = preferences.getBoolean("firstRun", true);
			oldGame.mLastTimeBanner = preferences.getLong("last_time_banner", getTime());
			oldGame.mSound = preferences.getInt("sound", 1) == 1;
			oldGame.mMusic = preferences.getInt("music", 1) == 1;
			oldGame.mVoice = preferences.getInt("voice", 1) == 1;
			oldGame.mExtern.mLastBannerClick = preferences.getLong("last_banner_click", getTime());
			oldGame.mExtern.mLastPlayHavenClick = preferences.getLong("last_ph_click", getTime());
			oldGame.mExtern.mLastReviewClick = preferences.getLong("last_review_click", getTime());
			oldGame.mToolbar.mHintTimeout = preferences.getInt("hint_timeout", 0) * 60;
			oldGame.mToolbar.mHintNum = preferences.getInt("hint_num", 0);
			oldGame.mToolbar.mErrorsNum = preferences.getInt("err_num", 0);
			oldGame.mExtraHints = preferences.getInt("extra_hints", 0);
			oldGame.mKidsSafe = preferences.getInt("kids_safe", 0) == 1;
			oldGame.mMaxEpisode = preferences.getInt("max_episode", 0);
			oldGame.mEpisode = preferences.getInt("episode", 0);
			oldGame.mToolbar.mLastDailyRecharge = preferences.getLong("last_recharge", 0L);
			oldGame.mToolbar.mLastReset = preferences.getLong("last_reset", 0L);
			oldGame.mTapPoints = preferences.getInt("tap_points", 0);
			oldGame.mPinCode = preferences.getInt("pin_code", 0);
			oldGame.mHasGames = preferences.getInt("has_games", 0) == 1;
			oldGame.mHasFanPass = preferences.getInt("has_fan_pass", 0) == 1;
			oldGame.mHasDonateButton = preferences.getInt("has_donate_button", 0) == 1;
			oldGame.mKickCheaters = true;
			oldGame.mKickPirates = preferences.getInt("kick_pirates", 0) == 1;
			oldGame.mExtern.mLaunchConfirmed = preferences.getInt("launch", 0) == 1;
			oldGame.mExtern.mPromoAwarded = preferences.getInt("promo", 0) == 1;
			oldGame.mFeaturedURL = preferences.getString("featured_url", "");
			oldGame.mFeaturedImage = preferences.getString("featured_image", "");
			oldGame.mFeaturedTitle = preferences.getString("featured_title", "");
			oldGame.mFeaturedBannerID = preferences.getString("featured_banner", "");
			oldGame.mLastFacebookPress = preferences.getLong("last_facebook_press", 0L);
			oldGame.mLastTwitterPress = preferences.getLong("last_twitter_press", 0L);
			oldGame.mIsNeedLoad = true;
		}
		return oldGame;
	}
	
	/**
	 * Elements are read from keys "<fileName>_el_count" and "<fileName>_element_<i>". A missing
	 * count (-1) or a count of zero skips the file. After the file is written the count is set to
	 * -1, so running the conversion again does nothing.
	 */
	private void loadOldFile(String fileName, OldGameDD oldGame) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		String prefix = fileName + "_";
		List<String> elements = new ArrayList<String>();
		int count = preferences.getInt(prefix + "el_count", -1);
		if(count > 0) {
			if(oldGame != null) {
				oldGame.mIsNeedLoad = true;
			}
			for(int i = 0; i < count; i++) {
				String element = preferences.getString(prefix + "element_" + i, "");
				elements.add(element);
				// Finding "Sin" moves the episode to 2. The check below runs for every element, so
				// mMaxEpisode always ends up at least equal to mEpisode once the list has entries.
				if(oldGame != null && element.equals("Sin")) {
					oldGame.mEpisode = 2;
				}
				if(oldGame != null && oldGame.mMaxEpisode < oldGame.mEpisode) {
					oldGame.mMaxEpisode = oldGame.mEpisode;
				}
			}
			saveOldFile(fileName, elements);
			editor.putInt(prefix + "el_count", -1);
			editor.commit();
		}
	}
	
	/**
	 * Writes "key value" lines with booleans as 1 or 0, and stamps "time" with the current clock.
	 * The "hint_num" line carries mExtraHints. Several loaded fields, such as the featured and
	 * banner values, are not written. Any exception is swallowed, which can leave a partial file.
	 */
	private void saveOldConfigDD(String path, OldGameDD oldGame) {
		try {
			FileOutputStream fileStream = new FileOutputStream(path, false);
			DataOutputStream out = new DataOutputStream(fileStream);
			out.write(("sound " + oldGame.getBoolToString(oldGame.mSound)).getBytes());
			out.write("\n".getBytes());
			out.write(("music " + oldGame.getBoolToString(oldGame.mMusic)).getBytes());
			out.write("\n".getBytes());
			out.write(("voice " + oldGame.getBoolToString(oldGame.mVoice)).getBytes());
			out.write("\n".getBytes());
			out.write(("time " + getTime()).getBytes());
			out.write("\n".getBytes());
			out.write(("last_recharge " + oldGame.mToolbar.mLastDailyRecharge).getBytes());
			out.write("\n".getBytes());
			out.write(("last_reset " + oldGame.mToolbar.mLastReset).getBytes());
			out.write("\n".getBytes());
			out.write(("hint_timeout " + oldGame.mToolbar.mHintTimeout / 60).getBytes());
			out.write("\n".getBytes());
			out.write(("hint_num " + oldGame.mExtraHints).getBytes());
			out.write("\n".getBytes());
			out.write(("max_episode " + oldGame.mMaxEpisode).getBytes());
			out.write("\n".getBytes());
			out.write(("episode " + oldGame.mEpisode).getBytes());
			out.write("\n".getBytes());
			out.write(("tap " + oldGame.mTapPoints).getBytes());
			out.write("\n".getBytes());
			out.write(("has_fan_pass " + oldGame.getBoolToString(oldGame.mHasFanPass)).getBytes());
			out.write("\n".getBytes());
			out.write(("has_donate_button " + oldGame.getBoolToString(oldGame.mHasDonateButton)).getBytes());
			out.write("\n".getBytes());
			out.write(("kids_safe " + oldGame.getBoolToString(oldGame.mKidsSafe)).getBytes());
			out.write("\n".getBytes());
			out.write(("pin_code " + oldGame.mPinCode).getBytes());
			out.write("\n".getBytes());
			out.write(("kick_cheaters " + oldGame.getBoolToString(oldGame.mKickCheaters)).getBytes());
			out.write("\n".getBytes());
			out.write(("kick_pirates " + oldGame.getBoolToString(oldGame.mKickPirates)).getBytes());
			out.write("\n".getBytes());
			out.write(("launch " + oldGame.getBoolToString(oldGame.mExtern.mLaunchConfirmed)).getBytes());
			out.write("\n".getBytes());
			fileStream.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Overwrites the file, writing one element per line and skipping empty strings; errors only
	 * print a stack trace.
	 */
	private void saveOldFile(String fileName, List<String> elements) {
		String path = getOldDocPathDD() + fileName;
		try {
			FileOutputStream fileStream = new FileOutputStream(path, false);
			DataOutputStream out = new DataOutputStream(fileStream);
			for(String element : elements) {
				if(element.length() > 0) {
					String line = element + "\n";
					out.write(line.getBytes(), 0, line.length());
				}
			}
			fileStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Plain holder for the migrated settings; the constructor creates the nested toolbar and
	 * extern objects so that loadOldConfigDD can assign into them without null checks.
	 */
	private class OldGameDD {
		public static final int FPS = 60;
		private class OldToolbarDD {
			public long mLastDailyRecharge;
			public long mLastReset;

			public int mHintTimeout;
			public int mHintNum;
			public int mErrorsNum;
		}

		public boolean mFirstRun;
		public long mLastTimeBanner;

		public boolean mSound;
		public boolean mMusic;
		public boolean mVoice;

		private class ExternValuesDD {
			public long mLastBannerClick;
			public long mLastPlayHavenClick;
			public long mLastReviewClick;
			public boolean mLaunchConfirmed;
			public boolean mPromoAwarded;
		}

		OldToolbarDD mToolbar;
		ExternValuesDD mExtern;

		public String getBoolToString(boolean bo) {
			return bo ?  "1" : "0";
		}
		
		public boolean mIsNeedLoad;

		public int mExtraHints;
		public boolean mKidsSafe;
		public int mEpisode;
		public int mMaxEpisode;
		public int mTapPoints;
		public int mPinCode;
		public boolean mHasGames;
		public boolean mHasFanPass;
		public boolean mHasDonateButton;
		public boolean mKickCheaters;
		public boolean mKickPirates;
		public String mFeaturedURL;
		public String mFeaturedImage;
		public String mFeaturedTitle;
		public String mFeaturedBannerID;
		public long mLastFacebookPress;
		public long mLastTwitterPress;
		
		public String toString() {
			String toString = "";
			
			toString += "mFirstRun: " + this.mFirstRun + "\n";
			toString += "mLastTimeBanner: " + this.mLastTimeBanner + "\n";
			toString += "mSound: " + this.mSound + "\n";
			toString += "mMusic: " + this.mMusic + "\n";
			toString += "mVoice: " + this.mVoice + "\n";
			toString += "mExtraHints: " + this.mExtraHints + "\n";
			toString += "mKidsSafe: " + this.mKidsSafe + "\n";
			toString += "mEpisode: " + this.mEpisode + "\n";
			toString += "mMaxEpisode: " + this.mMaxEpisode + "\n";
			toString += "mTapPoints: " + this.mTapPoints + "\n";
			toString += "mPinCode: " + this.mPinCode + "\n";
			
			
			return toString;
		}

		public OldGameDD() {
			mEpisode = 1;
			mToolbar = new OldToolbarDD();
			mExtern = new ExternValuesDD();
			mIsNeedLoad = false;
		}
	}
	
	/**
	 * Set by the launched-from-alarm command and consumed by the next onActivityResume, which
	 * passes it to native code and clears it, so it affects exactly one resume.
	 */
	private boolean   mLaunchedFromAlarm = false;
	
	/**
	 * Converts bytes to MiB with integer division: 1,610,612,736 available bytes give 1536.
	 */
	private long getAvailableMemory() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		return mi.availMem / 1048576L;
	}

	/**
	 * START_STICKY restarts can deliver a null intent, which is ignored here. A missing command
	 * extra becomes -1 and falls to the default branch. Most branches pass
	 * GameActivity.getInstance(), which may be null, and the handlers mostly do not use that
	 * argument.
	 */
	private void handleCommand(Intent intent, int startId) {
		if (intent == null) {
			Logging(Log.WARN, "handleCommand: received null intent; ignore that");
			return;
		}

		int command = intent.getIntExtra(Game.EXTRA_SERVICE_COMMAND, -1);
		switch (command) {
			case Game.CMD_ACTIVITY_CREATE: { // create activity
				Bundle bundle = intent.getBundleExtra(Game.EXTRA_CREATE_ACTIVITY);
				onActivityCreate(bundle);
				break;
			}
			case Game.CMD_ACTIVITY_SAVE_INSTANCE_STATE: { // save instance state
				Bundle bundle = intent.getBundleExtra(Game.EXTRA_INSTANCE_STATE);
				onSaveInstanceState(bundle);
				break;
			}
			case Game.CMD_ACTIVITY_START: { // activity start
				onActivityStart(GameActivity.getInstance());
				break;
			}
			case Game.CMD_ACTIVITY_STOP: { // activity stop
				onActivityStop(GameActivity.getInstance());
				break;
			}
			case Game.CMD_ACTIVITY_PAUSE: { // activity pause
				onActivityPause(GameActivity.getInstance());
				break;
			}
			case Game.CMD_ACTIVITY_RESUME: { // activity resume
				onActivityResume(GameActivity.getInstance());
				break;
			}
			case Game.CMD_ACTIVITY_RESULT: { // activity result
				int requestCode =  intent.getIntExtra(Game.EXTRA_REQUEST_CODE, -1);
				int resultCode =  intent.getIntExtra(Game.EXTRA_RESULT_CODE, -1);
				Intent resultData =  intent.getParcelableExtra(Game.EXTRA_RESULT_DATA);

				onActivityResult(GameActivity.getInstance(), requestCode, resultCode, resultData);
				break;
			}
			case Game.CMD_ACTIVITY_DESTROY: { // activity destroy
				onActivityDestroy(GameActivity.getInstance());
				break;
			}
			case Game.CMD_ACTIVITY_LAUNCHED_FROM_ALARM: { // launched from alarm
				mLaunchedFromAlarm = true;
				break;
			}
			default: {
				Logging(Log.WARN, "Unknown command received: " + command);
				break;
			}
		}
	}

	/**
	 * Does nothing unless support_local_notification is "true". The message is passed twice to the
	 * alarm, and a missing app name becomes an empty string.
	 */
	public void setupLocalNotification(String message, long seconds)
	{
		if (supportsLocalNotifications())
		{
			String appName = getAppName();
			if (appName == null)
				appName = "";
			AlarmManager.createAndScheduleAlarm(getApplicationContext(), appName, message, message, seconds);
		}
	}
	
	/**
	 * getStore and getPlatform uppercase the resource and throw NullPointerException when it is
	 * missing; nothing here catches that.
	 */
	public String getStore() {
		String ret = getResourceString("store_id");
		return ret.toUpperCase();
	}
	public String getPlatform() {
		String ret = getResourceString("platform");
		return ret.toUpperCase();
	}

	public String getGameID() {
		return getResourceString("game_id");
	}

	/**
	 * A version type saved through setVersionType wins over the version_type resource; "debug" is
	 * returned only when the lookup throws.
	 */
	public String getVersionType() {
		try
		{
			String versionType = getStoredVersionType();
			if (versionType == null) {
				versionType = mRes.getString("version_type");
			}
			return versionType;
		}
		catch(Exception e)
		{
			Logging(Log.WARN, "Couldn't retrieve version type", e);
		}

		return "debug";
	}
	
	/**
	 * Runs once: later calls return while mAdManager is set, and a failed reflective load leaves
	 * it null so that a later call retries. Missing resources go into param as null values. The
	 * device UDID serves as the user id for several networks. The four callbacks are looked up by
	 * key name and forward ad events to native code.
	 */
	public void initAd() {
		if(mAdManager == null) {
			Map<String, String> param = new HashMap<String, String>();
			param.put("tapjoy_app_id", getResourceString("tapjoy_app_id"));
			param.put("tapjoy_secret_key", getResourceString("tapjoy_secret_key"));
			param.put("nativex_app_id", getResourceString("nativex_app_id"));
			param.put("nativex_app_name", getResourceString("nativex_app_name"));
			param.put("nativex_package_name", getPackageName());
			param.put("nativex_user_id", getUDID());
			param.put("supersonic_app_id", getResourceString("supersonic_app_id"));
			param.put("supersonic_app_user_id", getUDID());
			param.put("applifier_app_id", getResourceString("applifier_app_id"));
			param.put("adMobUnit", getResourceString("adMobUnit"));
			
			param.put("chartboost_app_id", getResourceString("chartboost_app_id"));
			param.put("chartboost_sig", getResourceString("chartboost_sig"));

			param.put("tordetec_zonid_rewarder", getResourceString("tordetec_zonid_rewarder"));
			param.put("tordetec_userid", getResourceString("tordetec_userid"));
			param.put("colony_appId", getResourceString("colony_appId"));
			param.put("colony_zone1", getResourceString("colony_zone1"));
			param.put("colony_zone2", getResourceString("colony_zone2"));
			param.put("vungle_app_id", getResourceString("vungle_app_id"));
			param.put("playhaven_token", getResourceString("playhaven_token"));
			param.put("playhaven_secret", getResourceString("playhaven_secret"));
			param.put("sponsorpay_appid", getResourceString("sponsorpay_appid"));
			param.put("sponsorpay_token", getResourceString("sponsorpay_token"));
			param.put("aarki_key", getResourceString("aarki_key"));
			param.put("aarki_placementId", getResourceString("aarki_placementId"));
			param.put("flurry_app_secret", getResourceString("flurry_app_secret"));
			param.put("flurry_ad_space", getResourceString("flurry_ad_space"));
			param.put("flurry_secret_key", getResourceString("flurry_secret_key"));
			param.put("flurry_callback_url", getResourceString("flurry_callback_url"));
			param.put("trialpay_vic", getResourceString("trialpay_vic"));
			param.put("trialpay_touchpointName", getResourceString("trialpay_touchpointName"));
			param.put("trialpay_user_id", getUDID());
			
			Map<String, IAdsManagerCallback> callbacks = new HashMap<String, IAdsManagerCallback>();
			callbacks.put("checkBonus", new IAdsManagerCallback(){ 
				public void callback(String info) {
					Logging(Log.INFO, "GameService.forceCheckBonusCallback");
					forceCheckBonusCallback(info);
			}});
			callbacks.put("updateMusic", new IAdsManagerCallback(){ 
				public void callback(String info) {
					Logging(Log.INFO, "GameService.updateMusicSettingCallback()");
					updateMusicSettingCallback();
			}});
			
			callbacks.put("endShowAd", new IAdsManagerCallback(){ 
				public void callback(String info) {
					Logging(Log.INFO, "GameService.endShowAd()");
					endShowAdCallback(info);
			}});
			
			callbacks.put("turnMusicOff", new IAdsManagerCallback(){ 
				public void callback(String info) {
					Logging(Log.INFO, "GameService.turnMusicOff()");
					turnMusicOffCallback();
			}});

			try {
				mAdManager = (IAdsManager)Class.forName("com.dalbelio.ads.AdManager").newInstance();
				mAdManager.init(GameActivity.getInstance(), param, callbacks);
			} catch (Exception e) {
				Logging(Log.ERROR, "Error: Create ads manager");
				for(StackTraceElement el : e.getStackTrace()){
					Logging(Log.ERROR, el.toString());
				}
			}
		}
	}
	
	/**
	 * hasOffer and hasInterstitial return false when no ad manager exists.
	 */
	boolean hasOffer(String type) {
		Logging(Log.ERROR, "GameService::hasOffer");
		if(mAdManager != null) {
			return mAdManager.hasOffer(type);
		}
		
		return false;
	}
	boolean hasInterstitial(String type) {
		Logging(Log.ERROR, "GameService::spendAdPoints");
		if(mAdManager != null) {
			return mAdManager.hasInterstitial(type);
		}
		return false; 
	}
	
	/**
	 * Returns 0 points without an ad manager, so native code sees an empty balance instead of an
	 * error.
	 */
	public int getAdPoints(String currency, String type) {
		Logging(Log.INFO, "GameService.getAdPoints " + currency + "  " + type);
		if(mAdManager != null) { 			
			return mAdManager.getPoints(currency, type);
		} else {
			return 0;
		}
	}
	
	public void spendAdPoints(String type, String curency) {
		Logging(Log.ERROR, "GameService::spendAdPoints");
		if(mAdManager != null) {
			mAdManager.spendPoints(type, curency);
		}
	}
	
	/**
	 * The interstitial flag chooses between the two manager calls; without a manager nothing is
	 * shown and no end-of-ad callback fires.
	 */
	public void showAd(String type, String network, boolean interstitial) {
		Logging(Log.INFO, "GameService.showAd  " + type + " video:" + interstitial );
		if(mAdManager != null) {
			if(interstitial) {
				mAdManager.showInterstitial(type, network);
			} else {
				mAdManager.showAd(type, network);
			}
		}
	}
	
	/**
	 * True only when is_need_flush is "true" and available memory in MiB is below
	 * need_available_ram. For example, 300 MiB free with a threshold of "512" gives true. A
	 * missing or non-numeric threshold makes parseLong throw to the caller.
	 */
	public boolean isFlushMemory(long need) {
		boolean isNeed = Boolean.valueOf(getResourceString("is_need_flush"));
		if(isNeed) {
			isNeed = getAvailableMemory() < Long.parseLong(getResourceString("need_available_ram"));
		}
		return isNeed;
	}
	
	/**
	 * Native code always gets a callback: if an IOException occurs, it receives an empty array
	 * with length 0. Other exceptions are not caught, and in that case no callback is made.
	 */
	public void loadResource(String file, long opaque) {	
		byte[] result = {};

		try
		{
			// JSON resources are stored with an extra suffix: "levels/a.json" is opened as
			// "levels/a.json.amr". The dot > 0 test leaves names such as ".json" unchanged.
			int dot = file.lastIndexOf('.');
			if(dot > 0) {
				String fileExtension = file.substring(dot + 1);
				if(fileExtension.equals("json")) {
					file = file + ".amr";
				}
			}
			if(file.startsWith("/")) {
				file = file.substring(1);
			}
            // After the leading slash is stripped, only a file whose parent is exactly the app's
            // files folder is read from disk, with the slash put back. Files in its subfolders,
            // and every other path, come from the debug folder or the APK assets.
            String dirPath = "/" + file.substring(0, Math.max(0, file.lastIndexOf(File.separator)));
			InputStream tin = null;
            if (dirPath.equals(getApplicationInfo().dataDir + "/files")) {
				tin = new FileInputStream("/" + file);
			} else {
				if (DebugAssets == true && DebugAssetsFolder(file) != null) {
					tin = new FileInputStream(DebugAssetsFolder(file));
				} else {
					AssetManager manager = getApplicationContext().getAssets();
					tin = manager.open(file);
	            }
			}
			// The buffer is sized from available() and filled with a single read.
			result = new byte[ tin.available() ];
			tin.read(result);
			tin.close();
		}
		catch(IOException e) {
			Logging(Log.ERROR, "Can't load resources", e);
		}
		loadResourceCallback(opaque, result, Array.getLength(result));
	}

	/**
	 * Applies the same path rules as loadResource and returns the entry names as a JSON array
	 * string. Errors while listing the debug folder or the assets leave the array empty.
	 */
	private String listDir(String path) {
		JSONArray d = new JSONArray();
		String[] list = null;
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		if (("/" + path).equals(getApplicationInfo().dataDir + "/files")) {
			list = new File("/" + path).list();
			Log.e("DirList", "len: " + Array.getLength(list));
		} else {
			try {
				if (DebugAssets == true && DebugAssetsFolder(path) != null) {
					list = new File(DebugAssetsFolder(path)).list();
				} else {
					list = getApplicationContext().getAssets().list(path);
				}
			} catch (IOException e) {
				Log.e("DirList", e.getMessage());
			}
		}
		if (list != null) {
			for (String str : list) {
				d.put(str);
			}
		}
		return d.toString();
	}
	
	private boolean DebugAssets = false; 
	
	public String getAppName() {
		return getResourceString("app_name");
	}
	public String getShortGameID() {
		return getResourceString("short_game_id");
	}
	/**
	 * This one-argument overload reads a string from the VERSION_TYPE file and returns null when
	 * it is absent. The two-argument Context method it calls is a different overload.
	 */
	public String getSharedPreferences(String key) {
		return getSharedPreferences(VERSION_TYPE, MODE_PRIVATE).getString(key, null);
	}
	/**
	 * A null or empty value removes the key, so an empty string cannot be stored and is read back
	 * as null.
	 */
	public void setSharedPreferences(String key, String data) {
		SharedPreferences.Editor editor = getSharedPreferences(VERSION_TYPE, MODE_PRIVATE).edit();
		if(data != null && !data.equals("")) {
			editor.putString(key, data);
		} else {
			editor.remove(key);
		}
		editor.commit();
	}
	

	/**
	 * FacebookImpl is built at most once per process and gets the saved bundle only then, while
	 * RateMeMaybe is rebuilt on every activity create.
	 */
	private void onActivityCreate(Bundle bundle) {
		Logging(Log.VERBOSE, "onActivityCreate(Bundle)");
		if(isFacebookSupport() && mFacebookImpl == null) {
			mFacebookImpl = new FacebookImpl(this, getMainActivity(), bundle);
		}
		mRateMeMaybe = new RateMeMaybe(getMainActivity());
	}

	/**
	 * An activity start is also the moment a game social network that failed to initialize earlier
	 * is created again.
	 */
	private void onActivityStart(GameActivity activity) {
		if(mAdManager != null) {
			mAdManager.onStart();
		}
		if(mFacebookImpl != null) {
			mFacebookImpl.onStart();
		}
		if(mGameSocialNetwork == null) {
			createGameSocialNetwork();
		} else {
			mGameSocialNetwork.onStart(getMainActivity());
		}
		
		if(mSocialNetworkImpl != null) {
			mSocialNetworkImpl.onStart();
		}
	}

	private void onActivityStop(GameActivity activity) {	
		Logging(Log.VERBOSE, "onActivityStop");
		if(mAdManager != null) {
			mAdManager.onStop();
		}
		if(mFacebookImpl != null) {
			mFacebookImpl.onStop();
		}
		if(mGameSocialNetwork != null) {
			mGameSocialNetwork.onStop();
		}
		
		if(mSocialNetworkImpl != null) {
			mSocialNetworkImpl.onStop();
		}
	}
	
	private void onActivityPause(GameActivity activity) {
		Logging(Log.VERBOSE, "onActivityPause");
		mAndroidSound.onPause();
		if(mAdManager != null) {
			mAdManager.onPause();
		}
		if(mGameSocialNetwork != null) {
			mGameSocialNetwork.onPause();
		}
	}
	
	/**
	 * The game social network gets onPause here, not a destroy call; the in-app system is torn
	 * down only in the service's own onDestroy.
	 */
	private void onActivityDestroy(GameActivity activity) {
		if(mAdManager != null) {
			mAdManager.onDestroy();
		}
		if(mGameSocialNetwork != null) {
			mGameSocialNetwork.onPause();
		}
		OFAndroidApp.pause_onCommonThread();
		mAndroidSound.onPause();
	}

	/**
	 * The alarm flag goes to native code before it is cleared. The in-app system and game social
	 * network are created lazily here when still missing, because onCreate may have run before any
	 * activity existed.
	 */
	private void onActivityResume(GameActivity activity) {
		Logging(Log.DEBUG,  "onActivityResume, mLaunchedFromAlarm=" + mLaunchedFromAlarm);
		OFAndroidApp.resume_onCommonThread(mLaunchedFromAlarm);
		mLaunchedFromAlarm = false;
		mAndroidSound.onResume();
		
		if(mInternalInAppSystem != null) {
			mInternalInAppSystem.onResume();
		} else {
			createInternalInAppSystem();
		}
		if(mAdManager != null) {
			mAdManager.onResume();
		}
		if(mGameSocialNetwork != null) {
			mGameSocialNetwork.onResume();
		}	else {
			createGameSocialNetwork();
		}
		if(mFacebookImpl != null) {
			mFacebookImpl.onResume(getResourceString("facebook_app_id"));
		}
		if(mTwitterImpl != null) {
			mTwitterImpl.onResume();
		}
	}

	/**
	 * Every result goes to every back end that exists, and each decides by request code whether
	 * the result is its own.
	 */
	private void onActivityResult(GameActivity activity, int requestCode, int resultCode, Intent data) {
		if(mFacebookImpl != null) { 
			mFacebookImpl.onActivityResult(requestCode, resultCode, data);
		}	
		if(mInternalInAppSystem != null) {
			mInternalInAppSystem.handleActivityResult(requestCode, resultCode, data);
		}
		if(mGameSocialNetwork == null) {
			createGameSocialNetwork();
		} else {
			mGameSocialNetwork.onActivityResult(requestCode, resultCode, data);
		}
		
		if(mSocialNetworkImpl != null) {
			mSocialNetworkImpl.onActivityResult(requestCode, resultCode, data);
		}

		Logging(Log.VERBOSE, "onActivityResult");
		
	}

	private void onSaveInstanceState(Bundle outState) {
		Logging(Log.VERBOSE, "onSaveInstanceState");

		if(mFacebookImpl != null) {
			mFacebookImpl.onSaveInstanceState(outState);
		}
	}
	
	/**
	 * May return null; callers that need an activity check for it and drop the request silently.
	 */
	private Activity getMainActivity() {
		Activity activity = GameActivity.getInstance();
		if (activity == null) {
			Logging(Log.ERROR, "No running activity detected!");
		}
		return activity;
	}

	public AndroidSound getAndroidSound() {
		return mAndroidSound;
	}

	/**
	 * Returning null means the service cannot be bound and is driven only through start intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * onStartCommand is overridden without calling super, so the framework does not also call this
	 * onStart, and each command is handled once.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		try {
			handleCommand(intent, startId);
		} catch (Exception e) {
			Logging(Log.ERROR, "Can't handle service command", e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			handleCommand(intent, startId);
		} catch (Exception e) {
			Logging(Log.ERROR, "Can't handle service command", e);
		}
		// START_STICKY asks the system to restart the service after it is killed; the restart may
		// deliver a null intent, which handleCommand ignores.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		
		super.onCreate();

		Logging(Log.VERBOSE, "onCreate");
		Logging(Log.DEBUG, "BOARD: " + Build.BOARD);
		Logging(Log.DEBUG, "BOOTLOADER: " + Build.BOOTLOADER);
		Logging(Log.DEBUG, "BRAND: " + Build.BRAND);
		Logging(Log.DEBUG, "CPU_ABI: " + Build.CPU_ABI);
		Logging(Log.DEBUG, "DEVICE: " + Build.DEVICE);
		Logging(Log.DEBUG, "DISPLAY: " + Build.DISPLAY);
		Logging(Log.DEBUG, "FINGERPRINT: " + Build.FINGERPRINT);
		Logging(Log.DEBUG, "HARDWARE: " + Build.HARDWARE);
		Logging(Log.DEBUG, "HOST: " + Build.HOST);
		Logging(Log.DEBUG, "ID: " + Build.ID);
		Logging(Log.DEBUG, "MANUFACTURER: " + Build.MANUFACTURER);
		Logging(Log.DEBUG, "MODEL: " + Build.MODEL);
		Logging(Log.DEBUG, "PRODUCT: " + Build.PRODUCT);
		Logging(Log.DEBUG, "Version SDK: " + Build.VERSION.SDK);

		// mRes must come first, because all three create* calls read resources through it; the
		// Twitter setup below reads it too.
		mRes = new GameResource(this);
		createInternalInAppSystem();
		createGameSocialNetwork();
		createSocialNetwork();

		mAndroidSound = new AndroidSound(this);

		
		if(isTwitterSupport()) {
			mTwitterImpl = new TwitterImpl(
					this,
					getResourceString("twitter_consumer_key"),
					getResourceString("twitter_consumer_secret")
			);
		}
		
		//notification and alerts receiver
		registerReceiver(Game.GAME_UNLOCK_RECEIVER, new IntentFilter(Intent.ACTION_USER_PRESENT));
		registerReceiver(Game.GAME_UNLOCK_RECEIVER, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	 
		// determine app files folder
		File myNewFolder = new File(getApplicationInfo().dataDir);
		// The files folder is created before native code starts, so the path handed to
		// OFAndroidApp already exists.
		File f = new File(myNewFolder, FILES_DIR);
		f.mkdirs();
		OFAndroidApp.init_onCommonThread(this, f.getAbsolutePath());
	}

	@Override
	public void onDestroy() {
		// The in-app system is destroyed before native code, and the receiver is unregistered
		// last.
		super.onDestroy();
		Logging(Log.VERBOSE, "onDestroy");

		if(mInternalInAppSystem != null) {
			mInternalInAppSystem.onDestroy();
		}
		OFAndroidApp.destroy_onCommonThread();
		unregisterReceiver(Game.GAME_UNLOCK_RECEIVER);
	}

	/**
	 * Persists an override that getVersionType prefers over the resource from then on; a failed
	 * write is swallowed.
	 */
	public void setVersionType(String version) {
		try
		{
			changeStoredVersionType(version);
		}
		catch(Exception e)
		{
			Logging(Log.ERROR, "Couldn't set version type", e);
		}
	}

	public void setRemoteNotifications(boolean hasRemoteNotifications) {
	}

	public boolean supportsLocalNotifications() {
		return Boolean.valueOf(getResourceString("support_local_notification"));
	}

	public boolean supportsRemoteNotifications() {
		return Boolean.valueOf(getResourceString("support_remote_notification"));
	}

	public boolean getRemoteNotification() {
		return true;
	}

	
	public String getApkFileName() {
		return getPackageResourcePath();
	}

	public String getRegion() {
		try
		{
			return Locale.getDefault().getCountry();
		}
		catch(Exception e)
		{
			Logging(Log.WARN, "Couldn't retrieve region", e);
		}

		return "";
	}

	public String getPackage() {
		try
		{
			return getPackageName();
		}
		catch(Exception e)
		{
			Logging(Log.ERROR, "Couldn't get package", e);
		}

		return null;
	}

	/**
	 * Tries the store's market scheme first and falls back to the web store page; if neither can
	 * be opened the request is dropped silently.
	 */
	public void rateGame() {
		// Try Google play
		try
		{
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
		catch(android.content.ActivityNotFoundException anfe)
		{
			// Market was not found, try to open with browser
			try
			{
				Intent i = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?" +
						"id=" + getPackageName()));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
			catch(android.content.ActivityNotFoundException anfeanfe) {
			}
		}
	}

	/**
	 * The message/rfc822 type limits the chooser to mail apps. A missing activity throws inside
	 * the try and is caught, so no mail screen appears.
	 */
	public void sendMail(String to, String subject, String text) {
		try
		{
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {to});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			GameActivity.getInstance().startActivity(
					Intent.createChooser(emailIntent, ""));

		}
		catch(Exception e)
		{
			Logging(Log.ERROR, "Couldn't send mail", e);
		}
	}

	/**
	 * When not yet connected, the callback repeats the request with a null callback after a
	 * successful connection; when connected, it is shown directly. showAchievements follows the
	 * same pattern.
	 */
	public void showLeaderboard(String leaderboardId) {
		if(mGameSocialNetwork != null) {
			IGSNCallback callback = null;
			if(!mGameSocialNetwork.isConnect()) {
				callback = new IGSNCallback() {
					public void callback(boolean success) {
						if(success) {
							mGameSocialNetwork.showLeaderboard(leaderboardId, null);
						}
					}               
				};
			}
			mGameSocialNetwork.showLeaderboard(leaderboardId, callback);
		}
	}

	public void showAchievements() {
		Logging(Log.ERROR, "showAchievements");
		Log.e(TAG, "showAchievements 1");
		if(mGameSocialNetwork != null) {
			IGSNCallback callback = null;
			if(!mGameSocialNetwork.isConnect()) {
				Logging(Log.DEBUG, "showAchievements 2");
				callback = new IGSNCallback() {
					public void callback(boolean success) {
						if(success) {
							mGameSocialNetwork.showAchievements(null);
						}
					}               
				};
			}
			Logging(Log.DEBUG, "showAchievements 3");
			mGameSocialNetwork.showAchievements(callback);
			Logging(Log.DEBUG, "showAchievements 4");
			Logging(Log.ERROR, "!showAchievements");
		}
	}

	/**
	 * Both the large and xlarge size classes count as tablets; smaller layouts count as phones.
	 */
	public boolean isTablet() {
		return (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
	            == Configuration.SCREENLAYOUT_SIZE_XLARGE)
	            || ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
	            == Configuration.SCREENLAYOUT_SIZE_LARGE));
	}

	public void reportScore(String leaderboardId, long score) {
		if(mGameSocialNetwork != null) {
			mGameSocialNetwork.reportScore(score, leaderboardId);
		}
	}

	public void reportAchievement(String achievementId, float percentComplete) {
		if(mGameSocialNetwork != null) {
			mGameSocialNetwork.reportAchievement(achievementId, percentComplete);
		}
	}

	/**
	 * The UUID takes the ANDROID_ID hash as its high half and combines the device-id hash shifted
	 * left 32 bits with the SIM serial hash as its low half. A negative serial hash sign-extends
	 * and sets all upper 32 bits. The MD5 digest is printed as hex without leading zeros, so it
	 * can be shorter than 32 characters. Any failure, such as a missing permission, returns null.
	 */
	public String getUDID() {
		String rc;
		try
		{
			final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

			final String tmDevice, tmSerial, androidId;
			tmDevice = tm.getDeviceId();
			long lTmDevice = 0;
			long lTmSerial = 0;
			if(tmDevice != null) {
				lTmDevice = tmDevice.hashCode();
			}
			tmSerial = tm.getSimSerialNumber();
			if(tmSerial != null) {
				lTmSerial = tmSerial.hashCode();
			}
			androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

			final UUID deviceUuid = new UUID(androidId.hashCode(), (lTmDevice << 32) | lTmSerial);
			MessageDigest m;
			m = MessageDigest.getInstance("MD5");
			m.update(deviceUuid.toString().getBytes("UTF-8"), 0, deviceUuid.toString().length());
			BigInteger bi = new BigInteger(1, m.digest());
			rc = bi.toString(16);
		}
		catch(Exception e)
		{
			Logging(Log.ERROR, "Can't get UDID", e);
			rc = null;
		}
		return rc;
	}

	/**
	 * Returns null on any failure, including calls made before onCreate has created mRes; the
	 * catch keeps those failures from reaching callers.
	 */
	public String getResourceString(String key) {
		String ret = null;
		try {
			ret = mRes.getString(key);
		} catch(Exception e)
		{
			Logging(Log.WARN, "Couldn't retrieve key" + key, e);
		}

		return ret;
	}

	public String getFullMarketLink() {
		String s = getResourceString("full_market_link");
		return s == null ? "" : s;
	}

	/**
	 * Builds "BRAND PRODUCT (MODEL)" from the build constants.
	 */
	public String getDeviceDesc() {
		return Build.BRAND + " " + Build.PRODUCT + " (" + Build.MODEL + ")";
	}

	/**
	 * Returns the manifest versionName, or the placeholder literal when the package lookup fails.
	 */
	public String getVersion() {
		String version = "o_O";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
}
