package com.nativex.monetization.manager;

import android.os.Handler;
import android.os.Message;

import com.nativex.common.Log;
import com.nativex.monetization.enums.SDKResult;

/**
 * Reports SDK results to the app either at once or later through the handler. A delayed message
 * stores the action in what, the result ordinal in arg1, stopOnActivity as 1 or 0 in arg2 and the
 * result in obj.
 */
public class SDKResultManager {
    /**
     * Both delays are in milliseconds: 5 * 1000 = 5000 ms and 1 * 1000 = 1000 ms.
     */
    public static final long REQUESTS_DELAY = 5 * 1000;
    public static final long STANDARD_DELAY = 1 * 1000;//standard delay for delayed callbacks
    private static boolean nativeOfferWallOpen = false;
    private static boolean webOfferWallOpen = false;
    private static boolean offerDescriptionOpen = false;
    private static boolean historyOpen = false;
    private static boolean interstitialOpen = false;
    private static boolean complexVideoOpen = false;

    /**
     * A Handler built without a Looper binds to the thread that loads this class. That thread must
     * have a Looper, and delayed results are delivered on it.
     */
    private static final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Drops every other pending message for this action, so at most one delayed result
                // per action is delivered. If a failure is due in 1 s and a completion in 5 s,
                // only the failure fires.
                removeMessages(msg.what);
                // With stopOnActivity set, the result is dropped, not postponed, while any SDK
                // screen flag is true.
                if (msg.arg2 > 0 && isSDKActivityOpen()) {//is there an activity in the foreground?
                    return;
                }
                SDKResult event = (SDKResult) msg.obj;
                // Only these three results are handled; any other value is ignored. A null obj
                // throws and is only logged.
                switch (event) {
                    case ACTION_COMPLETE:
                        actionComplete(msg.what);
                        break;
                    case LEAVING_APPLICATION:
                        userLeavesApp(msg.what);
                        break;
                    case ACTION_FAILED:
                        actionFailed(msg.what);
                        break;
                }
            } catch (Exception e) {
                // arg1 is used here only to name the result in the log.
                Log.e("SDKResultManager handler: Failed to handle delayed event " + SDKResult.valueOf(msg.arg1) + " for " + SDKResult.getActionName(msg.what) + " action.");
            }
        }
    };

    /**
     * Call when the user is done with the SDK and returned to app
     *
     * @param action the action for which we are closing the sdk, according to ActionType class
     */
    public static void actionComplete(Integer action) {
        try {
            // A null action is ignored without any callback.
            if (action != null) {
                MonetizationSharedDataManager.fireOnSDKResult(SDKResult.ACTION_COMPLETE, action);
            }
        } catch (Exception e) {
            Log.e("SDKResultManager: Execution of USER_DONE_WITH_SDK event failed. Action type " + action, e);
        }
    }

    public static void actionComplete(Integer action, long delay, boolean stopOnActivity) {
        try {
            if (action != null) {
                Message msg = handler.obtainMessage(action, SDKResult.ACTION_COMPLETE.ordinal(), stopOnActivity ? 1 : 0, SDKResult.ACTION_COMPLETE);
                // Replaces nothing already queued; two calls queue two messages, and the first to
                // fire removes the other.
                handler.sendMessageDelayed(msg, delay);
            }
        } catch (Exception e) {
            Log.e("SDKResultManager: Execution of USER_DONE_WITH_SDK event failed. Action type " + action, e);
        }
    }

    /**
     * Similar to the delayed actionComplete method but with a standard delay (1sec)
     *
     * @param action         the action that completed
     * @param stopOnActivity if true, the callback is dropped when an SDK activity is open at delivery time
     */
    public static void actionCompleteStandardDelay(Integer action, boolean stopOnActivity) {
        try {
            if (action != null) {
                actionComplete(action, STANDARD_DELAY, stopOnActivity);
            }
        } catch (Exception e) {
            Log.e("SDKResultManager: Execution of USER_DONE_WITH_SDK event failed. Action type " + action, e);
        }
    }

    /**
     * Call to report failed action
     *
     * @param action the action for which we got the failure, according to the ActionType class
     */
    public static void actionFailed(Integer action) {
        try {
            if (action != null) {
                MonetizationSharedDataManager.fireOnSDKResult(SDKResult.ACTION_FAILED, action);
            }
        } catch (Exception e) {
            Log.e("SDKResultManager: Execution of ACTION_FAILED event failed. Action type " + action, e);
        }
    }

    /**
     * Sends a delayed failure callback
     *
     * @param delay          - time to delay the action by
     * @param stopOnActivity - If true, the callback is dropped when an SDK activity is open at delivery time
     */
    public static void actionFailed(Integer action, long delay, boolean stopOnActivity) {
        try {
            if (action != null) {
                Message msg = handler.obtainMessage(action, SDKResult.ACTION_FAILED.ordinal(), stopOnActivity ? 1 : 0, SDKResult.ACTION_FAILED);
                handler.sendMessageDelayed(msg, delay);
            }
        } catch (Exception e) {
            Log.e("SDKResultManager: Execution of ACTION_FAILED event failed. Action type " + action, e);
        }
    }

    /**
     * Cancels a callback message. Should only be called after another callback was called
     *
     * @param action used to identify the message to be canceled
     */
    public static void cancelCallback(Integer action) {
        try {
            // Removes every pending delayed result for this action, of any kind. A null action
            // throws on unboxing and is only logged.
            handler.removeMessages(action);
        } catch (Exception e) {
            Log.e("SDKResultManager: Failed to cancel action type " + action, e);
        }
    }

    /**
     * Checks if any Monetization Sdk activity is in the foreground.
     */
    private static boolean isSDKActivityOpen() {
        // These flags are only changed by the setters below; a screen that never clears its flag
        // blocks all stopOnActivity results.
        return nativeOfferWallOpen || historyOpen || offerDescriptionOpen || interstitialOpen || complexVideoOpen || webOfferWallOpen;
    }

    /**
     * Send a user action result (actionComplete, userLeavesApp etc.) to the user via the event pattern.
     *
     * @param result represents the result to send
     * @param action represents the action related to this result (RedeemOffer, GetCurrencyBalance, GetQualifiedOfferList etc)
     */
    public static void sendResult(SDKResult result, Integer action) {
        try {
            if (action != null) {
                MonetizationSharedDataManager.fireOnSDKResult(result, action);
            }
        } catch (Exception e) {
            Log.e("SDKResultManager: Execution of " + result.toString() + " failed. Action type " + action, e);
        }
    }

    public static void setComplexVideoOpen(boolean complexVideoOpen) {
        SDKResultManager.complexVideoOpen = complexVideoOpen;
    }

    public static void setHistoryOpen(boolean historyOpen) {
        SDKResultManager.historyOpen = historyOpen;
    }

    public static void setInterstitialOpen(boolean interstitialOpen) {
        SDKResultManager.interstitialOpen = interstitialOpen;
    }

    public static void setNativeOfferwallOpen(boolean nativeOfferWallOpen) {
        SDKResultManager.nativeOfferWallOpen = nativeOfferWallOpen;
    }

    public static void setOfferDescriptionOpen(boolean offerDescriptionOpen) {
        SDKResultManager.offerDescriptionOpen = offerDescriptionOpen;
    }

    public static void setWebOfferwallOpen(boolean webOfferWallOpen) {
        SDKResultManager.webOfferWallOpen = webOfferWallOpen;
    }

    /**
     * Call to inform the dev that the user is leaving the application.
     *
     * @param action the action during which the user leaves the application, according to ActionType class
     */
    public static void userLeavesApp(Integer action) {
        try {
            if (action != null) {
                MonetizationSharedDataManager.fireOnSDKResult(SDKResult.LEAVING_APPLICATION, action);
            }
        } catch (Exception e) {
            Log.e("SDKResultManager: Execution of USER_LEAVES_APP event failed. Action type " + action, e);
        }
    }

    /**
     * Sends a delayed leaving-application callback
     *
     * @param action         used to identify the message
     * @param delay          time to delay the message by
     * @param stopOnActivity If true, the callback is dropped when an SDK activity is open at delivery time
     */
    public static void userLeavesApp(Integer action, long delay, boolean stopOnActivity) {
        try {
            if (action != null) {//user leaves app
                Message msg = handler.obtainMessage(action, SDKResult.LEAVING_APPLICATION.ordinal(), stopOnActivity ? 1 : 0, SDKResult.LEAVING_APPLICATION);
                handler.sendMessageDelayed(msg, delay);
            }
        } catch (Exception e) {
            Log.e("SDKResultManager: Execution of USER_LEAVES_APP event failed. Action type " + action, e);
        }
    }
}
