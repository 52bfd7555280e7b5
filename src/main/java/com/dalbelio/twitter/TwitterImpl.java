/*
 * Signs in to Twitter through OAuth with twitter4j, posts status updates and checks whether the
 * user follows another account, reporting each outcome to static GameService callbacks. All state
 * is static, so the game service and consumer key pair come from the most recently constructed
 * instance and are shared by every caller. connect opens the authorization page in a browser, and
 * CallbackActivity later passes the verifier to connectTwitterCallback, which trades it for an
 * access token pair kept in the game service preferences. Sharing and follow checks reuse the live
 * client or rebuild one from that stored pair, and every network call runs on a new thread.
 */
package com.dalbelio.twitter;

import android.content.Intent;
import android.net.Uri;

import com.dalbelio.doodleeverything.GameActivity;
import com.dalbelio.doodleeverything.GameService;

import java.util.HashMap;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterImpl {

    private final static String TAG = TwitterImpl.class.getSimpleName();

    /**
     * Client shared by all methods; taskConnect replaces it with one holding the request token,
     * and connectTwitterCallback must use that same client to exchange the verifier.
     */
    private static Twitter mTwitter = null;

    private static GameService mGameService = null;
    private static String mConsumerKey = null;
    private static String mConsumerSecret = null;
    /**
     * Reported with connect and share results; connect and share both overwrite it, so the value
     * of the last call is reported.
     */
    private static Long mOpaque = null;
    private static String mSharedMsg = null;

    /**
     * Kept apart from mOpaque, so connect and share calls do not change the value a follow check
     * reports.
     */
    private static Long mOpaqueFollow = null;

    /**
     * True once the authorization page is launched, until connectTwitterCallback clears it;
     * onResume reports a failed connect while it is still set.
     */
    private static Boolean mIsSend = false;

    public final static String TWITTER_ACCESS_TOKEN = "twitterAccessToken";
    public final static String TWITTER_SECRET_TOKEN = "tokenSecretTwitter";

    public final static String TWITTER_TOKEN = "tokenSecretTwitter";

    public final static String TWITTER_USER_ID = "facebookUserId";

    public TwitterImpl(GameService aGameService, String aConsumerKey, String aConsumerSecret) {
        mGameService = aGameService;
        mConsumerKey = aConsumerKey;
        mConsumerSecret = aConsumerSecret;
    }

    public static void connectTwitterCallback(final String aVerifier) {
        // Cleared first so a later onResume does not report this connect a second time.
        mIsSend = false;
        // A null verifier, from a failed request token step, a redirect without one or onResume,
        // is reported as not connected without an id.
        if (aVerifier == null) {
            final HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("isConnect", Boolean.valueOf(false));
            params.put("opaque", getOpaqueConnect());
            GameService.connectTwitterSendCallback(params);
        } else {
            (new Thread() {
                public void run() {
                    String token = null;
                    String tokenSecret = null;
                    boolean hasToken = false;
                    try {
                        AccessToken accessToken = getInstance().getOAuthAccessToken(aVerifier);
                        token = accessToken.getToken();
                        tokenSecret = accessToken.getTokenSecret();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Connected only when both halves arrived; the id stays null without a token
                    // and is empty when the token worked but the id lookup threw.
                    hasToken = token != null && tokenSecret != null;
                    String userId = null;
                    if (hasToken) {
                        // The stored pair lets taskShare and checkFollow build a client whenever
                        // mTwitter is null.
                        mGameService.setSharedPreferences(TWITTER_ACCESS_TOKEN, token);
                        mGameService.setSharedPreferences(TWITTER_SECRET_TOKEN, tokenSecret);
                        userId = "";
                        try {
                            userId = String.valueOf(getInstance().getId());
                        } catch (Exception e) {
                        }
                    }
                    final HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("opaque", getOpaqueConnect());
                    params.put("isConnect", Boolean.valueOf(hasToken));
                    params.put("id", userId);
                    GameService.connectTwitterSendCallback(params);
                }

            }).start();
        }
    }

    private void errorFollow(final String aError) {
        GameService.checkFollowTwitterSendCallback(mOpaqueFollow, false, aError);
    }

    public static String getConsumerKey() {
        return mConsumerKey;
    }

    public static String getConsumerSecret() {
        return mConsumerSecret;
    }

    public static GameService getGameService() {
        return mGameService;
    }

    public static Twitter getInstance() {
        return mTwitter;
    }

    public static Long getOpaqueConnect() {
        return mOpaque;
    }

    public static String getSharedMessage() {
        return mSharedMsg;
    }

    public static void setInstance(Twitter aTwitter) {
        mTwitter = aTwitter;
    }

    public static void setSharedMessage(String aMessage) {
        mSharedMsg = aMessage;
    }

    private void successfulFollow() {
        GameService.checkFollowTwitterSendCallback(mOpaqueFollow, true, "");
    }

    /**
     * Runs on the thread started by connect; the callback URL is a fixed prefix followed by the
     * twitter_callback_oauth resource string.
     */
    private static void taskConnect() {
        try {
            ConfigurationBuilder builder = new ConfigurationBuilder();
            builder.setOAuthConsumerKey(getConsumerKey());
            builder.setOAuthConsumerSecret(getConsumerSecret());
            Configuration conf = builder.build();
            setInstance((new TwitterFactory(conf)).getInstance());
            String callback = "http://www.oauth-callback.example"
                    + mGameService.getResourceString("twitter_callback_oauth");
            RequestToken requestToken = getInstance().getOAuthRequestToken(callback);
            String requestTokenURL = requestToken.getAuthorizationURL();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestTokenURL));
            GameActivity.getInstance().startActivity(intent);
            // Set only after the browser was launched, so onResume can tell that a sign-in is
            // outstanding.
            mIsSend = true;
        } catch (TwitterException e) {
            e.printStackTrace();
            mIsSend = false;
            // A TwitterException clears the pending flag and reports the connect as failed at
            // once.
            connectTwitterCallback(null);
        }
    }

    /**
     * Without a client, one is rebuilt from the stored token pair. The message is cleared after
     * the post, whether it succeeded or not.
     */
    private static void taskShare() {
        // Stays false unless updateStatus returns without throwing.
        Boolean isSharing = Boolean.valueOf(false);
        try {
            if (getInstance() == null) {
                Twitter twitter = (new TwitterFactory()).getInstance();
                twitter.setOAuthConsumer(getConsumerKey(), getConsumerSecret());
                String token = mGameService.getSharedPreferences(TWITTER_ACCESS_TOKEN);
                String tokenSecret = mGameService.getSharedPreferences(TWITTER_SECRET_TOKEN);
                AccessToken accessToken = new AccessToken(token, tokenSecret);
                twitter.setOAuthAccessToken(accessToken);
                setInstance(twitter);
            }
            getInstance().updateStatus(getSharedMessage());
            isSharing = Boolean.valueOf(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared before the callback, so isSharing already returns false when GameService hears
        // the result.
        setSharedMessage(null);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("isSharing", isSharing);
        params.put("opaque", getOpaqueConnect());
        GameService.shareTwitterSendCallback(params);
    }

    /**
     * The client is built and the network lookup runs on a worker thread. The result is reported
     * under mOpaqueFollow.
     */
    public void checkFollow(long aOpaque, final String aUser) {
        // Stored before the thread starts; a second check before the first finishes makes both
        // report under the newer value.
        mOpaqueFollow = Long.valueOf(aOpaque);
        (new Thread() {
            @Override
            public void run() {
                try {
                    if (getInstance() == null) {
                        Twitter twitter = (new TwitterFactory()).getInstance();
                        twitter.setOAuthConsumer(getConsumerKey(), getConsumerSecret());
                        String token = mGameService.getSharedPreferences(TWITTER_ACCESS_TOKEN);
                        String tokenSecret = mGameService.getSharedPreferences(TWITTER_SECRET_TOKEN);
                        AccessToken accessToken = new AccessToken(token, tokenSecret);
                        twitter.setOAuthAccessToken(accessToken);
                        setInstance(twitter);
                    }
                    // Looks up the relationship between the signed-in account, named by its screen
                    // name, and aUser; only when the signed-in account follows aUser is success
                    // reported.
                    twitter4j.Relationship relation = getInstance().showFriendship(
                            getInstance().getScreenName(), aUser);
                    if (relation.isSourceFollowingTarget())
                        successfulFollow();
                    else
                        errorFollow("user not follow");
                } catch (Exception e) {
                    errorFollow("invalid request");
                }
            }
        }).start();
    }

    /**
     * Stores the opaque, then runs taskConnect on a new thread because fetching the request token
     * is a network call.
     */
    public void connect(long aOpaque) {
        mOpaque = Long.valueOf(aOpaque);
        (new Thread() {
            public void run() {
                taskConnect();
            }

        }).start();
    }

    /**
     * The message stays pending, and isSharing returns true until taskShare clears it.
     */
    public void connectAndShare(long aOpaque, String aMessage) {
        mSharedMsg = aMessage;
        connect(aOpaque);
    }

    /**
     * Clears the stored token pair and drops the client, so later shares and follow checks rebuild
     * it from the cleared preferences.
     */
    public void disconnect() {
        mGameService.setSharedPreferences(TWITTER_ACCESS_TOKEN, null);
        mGameService.setSharedPreferences(TWITTER_SECRET_TOKEN, null);
        mTwitter = null;
    }

    public boolean isSharing() {
        return mSharedMsg != null;
    }

    /**
     * When the host forwards its resume while a sign-in is still marked pending, the connect is
     * reported as failed.
     */
    public void onResume() {
        if (mIsSend)
            connectTwitterCallback(null);
    }

    /**
     * Like connect, overwrites mOpaque; taskShare posts the message on a new thread.
     */
    public void share(String aTxtMessage, long aOpaque) {
        mSharedMsg = aTxtMessage;
        mOpaque = Long.valueOf(aOpaque);
        (new Thread() {
            @Override
            public void run() {
                taskShare();
            }
        }).start();
    }
}
