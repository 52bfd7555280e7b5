/*
 * Static helpers that start the SDK's screens (video player, history, interstitials, offer
 * description, native and web offer walls) or hand off to another app or a market URL. Most
 * methods wrap startActivity in try/catch and, on failure, log and report through
 * SDKResultManager, so callers get a result callback instead of an exception.
 * startMRAIDInterstitial and startNonRewardInterstitial let exceptions reach the caller.
 * FLAG_ACTIVITY_NEW_TASK is added when the context cannot host the new activity in its own task,
 * because Android requires a new task for starts made outside an Activity.
 */
package com.nativex.monetization.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.nativex.common.Log;
import com.nativex.common.StringConstants;
import com.nativex.monetization.Constants;
import com.nativex.monetization.activities.ComplexVideoPlayerActivity;
import com.nativex.monetization.activities.HistoryActivity;
import com.nativex.monetization.activities.InterstitialActivity;
import com.nativex.monetization.activities.OfferDescriptionActivity;
import com.nativex.monetization.activities.OfferwallActivity;
import com.nativex.monetization.activities.WebOfferwallActivity;
import com.nativex.monetization.business.OfferBasic;
import com.nativex.monetization.enums.SDKResult;
import com.nativex.monetization.mraid.MRAIDLogger;

public class ActivityManager {

    /**
     * All members are static, so the class is never instantiated.
     */
    private ActivityManager() {
    }

    /**
     * Starts an application with package name equals to pkgName
     *
     * @param context The context to use
     * @param pkgName The package name of the desired application
     * @return true if application found and successfully launched, otherwise false
     */
    public static boolean launchApp(Context context, String pkgName) {
        try {
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity; that case falls through to false.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pkgName);

            if (launchIntent != null) {
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                context.startActivity(launchIntent);

                return true;
            }
        } catch (Exception e) {
            Log.e("ActivityManager: Launching app failed", e);
        }

        return false;
    }

    public static void moveToMarket(Context context, String url) {
        // With no offer type, no result is reported to SDKResultManager.
        moveToMarket(context, url, null);
    }

    /**
     * Starts an intent to open a market url
     *
     * @param context   The context to use
     * @param url       The url of the market app
     * @param offerType For certain offer types the outcome is reported to the calling app
     */
    public static void moveToMarket(Context context, String url, Integer offerType) {
        SDKResult result = null;

        try {
            // A view intent on the market URL lets the system pick the handling app; NEW_TASK is
            // always set because the context may not be an Activity.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            // A successful start reports LEAVING_APPLICATION, and a failed one reports
            // ACTION_COMPLETE instead.
            result = SDKResult.LEAVING_APPLICATION;

        } catch (Exception e) {
            Log.e("ActivityManager: Unexpected exception caught in moveToMarket()", e);
            result = SDKResult.ACTION_COMPLETE;
        }

        // Only offer types 3, 4, 6, 7, 8 and 12 get a result sent; for example, offerType 5 or
        // null sends nothing. The null check must come first, since comparing a null Integer to an
        // int would throw.
        if (offerType != null &&
                (offerType == 4 ||
                        offerType == 3 ||
                        offerType == 12 ||
                        offerType == 7 ||
                        offerType == 8 ||
                        offerType == 6)) {
            SDKResultManager.sendResult(result, offerType);
        }
    }

    /**
     * Starts an activity which will display a video for the offer combined with call to action button which moves to it's click url
     *
     * @param context    The context to use
     * @param videoUrl   The url of the video
     * @param actionUrl  The click url of the offer
     * @param parentOfferId The id of the parent offer for the call to action
     * @param currencyId The currency header id (may be null)
     * @param offerType  For certain offer types a failure to start triggers an action complete call
     */
    public static void startComplexVideoOfferActivity(Context context, String videoUrl, String actionUrl, String currencyId, long parentOfferId, Integer offerType) {
        try {
            Intent intent = new Intent(context, ComplexVideoPlayerActivity.class);

            // The identity check is true only when the caller passed the application context
            // itself; an Activity context starts the player in its own task.
            if (context.getApplicationContext() == context) {
                //started from the application context
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            intent.putExtra(ComplexVideoPlayerActivity.EXTRA_VIDEO_TYPE, ComplexVideoPlayerActivity.VIDEO_TYPE_COMPLEX_VIDEO_OFFER);
            intent.putExtra(StringConstants.EXTRA_VIDEO_URL, videoUrl);
            intent.putExtra(StringConstants.EXTRA_COMPLEX_VIDEO_OFFER_ACTION_URL, actionUrl);
            intent.putExtra(StringConstants.EXTRA_COMPLEX_VIDEO_OFFER_OFFER_ID, parentOfferId);
            intent.putExtra(StringConstants.EXTRA_COMPLEX_VIDEO_OFFER_CURRENCY_ID, currencyId);
            // The Integer offerType, possibly null, is stored under the IS_FEATURED key.
            intent.putExtra(StringConstants.EXTRA_COMPLEX_VIDEO_OFFER_IS_FEATURED, offerType);

            context.startActivity(intent);


        } catch (Exception e) {
            Log.e("ActivityManager: Unexpected exception caught in startComplexVideoOffer()", e);
            // A failed start calls actionComplete for the same six offer types that moveToMarket
            // reports on.
            if (offerType != null &&
                    (offerType == 4 ||
                            offerType == 3 ||
                            offerType == 7 ||
                            offerType == 12 ||
                            offerType == 8 ||
                            offerType == 6)) {
                SDKResultManager.actionComplete(offerType);
            }
        }
    }

    public static void startHistoryActivity(Context context) {
        try {
            Intent intent = new Intent(context, HistoryActivity.class);

            if (context == context.getApplicationContext()) {
                // setFlags is safe to use here because the intent is new and has no other flags
                // yet.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(intent);
        } catch (Exception e) {
            Log.e("ActivityManager: Unexpected exception caught in startHistoryActivty()", e);
            // A failed start is reported as actionComplete with the fixed value 1.
            SDKResultManager.actionComplete(1);
        }
    }

	/*
     * MRAID Activity
	 */

    public static void startMRAIDInterstitial(Context context, String mraidAdName, boolean userCall) {
        Intent intent = new Intent(context, InterstitialActivity.class);
        intent.putExtra(InterstitialActivity.EXTRA_TYPE, InterstitialActivity.TYPE_MRAID);
        intent.putExtra(InterstitialActivity.EXTRA_MRAID_AD_NAME, mraidAdName);
        // The user-call flag travels under the literal key "mraidUserCall", not a shared constant.
        intent.putExtra("mraidUserCall", userCall);

        // Unlike the other starters, this one checks for a non-Activity context, so a Service
        // context also gets a new task.
        if (!(context instanceof Activity)) {
            //if not in activity context
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // No try/catch wraps this start, so a failure reaches the caller.
        context.startActivity(intent);
    }

    public static void startMRAIDVideo(Context context, String videoUrl, String containerName) {
        try {
            Intent intent = new Intent(context, ComplexVideoPlayerActivity.class);
            intent.putExtra(StringConstants.EXTRA_VIDEO_URL, videoUrl);
            intent.putExtra(ComplexVideoPlayerActivity.EXTRA_VIDEO_TYPE, ComplexVideoPlayerActivity.VIDEO_TYPE_MRAID_VIDEO_OFFER);
            intent.putExtra(ComplexVideoPlayerActivity.EXTRA_CONTAINER_NAME, containerName);

            if (context == context.getApplicationContext()) {
                //started from the application context
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(intent);
        } catch (Exception e) {
            // A failure is only logged through MRAIDLogger; nothing is reported to
            // SDKResultManager.
            MRAIDLogger.e("VideoPlayer error: Failed to start");
        }
    }

    /**
     * The method declares Exception, so the caller must handle a failed start.
     */
    public static void startNonRewardInterstitial(Context context, String interstitialUrl, String htmlData) throws Exception {
        Intent intent = new Intent(context, InterstitialActivity.class);
        intent.putExtra(InterstitialActivity.EXTRA_URL, interstitialUrl);
        intent.putExtra(InterstitialActivity.EXTRA_HTML_DATA, htmlData);
        intent.putExtra(InterstitialActivity.EXTRA_TYPE, InterstitialActivity.TYPE_NON_REWARD);

        if (context == context.getApplicationContext()) {
            //started from the application context
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);

    }

    public static void startOfferDescriptionActivity(Context context, OfferBasic transitOffer, Integer offerType) {
        try {
            Intent intent = new Intent(context, OfferDescriptionActivity.class);
            // NEW_TASK is set whatever the context type.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(OfferDescriptionActivity.EXTRA_OFFER_TYPE, offerType);
            // The offer is passed through a static field rather than an intent extra, so it must
            // be set before startActivity. It stays set even if the start fails.
            OfferDescriptionActivity.transitOffer = transitOffer;

            context.startActivity(intent);
        } catch (Exception e) {
            Log.e("ActivityManager: Unexpected exception caught in startOfferDescriptionActivity()", e);
            if (offerType != null &&
                    (offerType == 4 ||
                            offerType == 3 ||
                            offerType == 12 ||
                            offerType == 7 ||
                            offerType == 8 ||
                            offerType == 6)) {
                SDKResultManager.actionComplete(offerType);
            }
        }
    }

    public static void startOfferWallActivity(Context context) {
        try {
            Intent intent = new Intent(context, OfferwallActivity.class);
            if (context == context.getApplicationContext()) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            // A failed start reports actionFailed with the fixed value 1 and then logs.
            SDKResultManager.actionFailed(1);
            Log.e("ActivityManager: Unexpected exception caught in startOfferwallActivity()", e);
        }
    }

    public static void startWebOfferWallActivity(Context context, String offerUrl, Integer actionType, int offerwallType) {
        try {
            Intent intent = new Intent(context, WebOfferwallActivity.class);
            intent.putExtra(Constants.INTENT_EXTRA_WEB_OFFERWALL_URL, offerUrl);
            intent.putExtra(WebOfferwallActivity.EXTRA_ACTION_TYPE, actionType);
            intent.putExtra(WebOfferwallActivity.EXTRA_OFFERWALL_TYPE, offerwallType);

            if (context == context.getApplicationContext()) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }


            context.startActivity(intent);
        } catch (Exception e) {
            // The failure is reported with the caller's actionType.
            SDKResultManager.actionFailed(actionType);
            Log.e("ActivityManager: Unexpected exception caught in startWebOfferwallActivity()", e);
        }
    }
}
