/*
 * Wraps one static SharedPreferences handle on the private file named by sharedPrefsIdentifier;
 * the first constructor call opens it and every instance shares it. Each setter writes one string
 * key, or removes it, and calls commit, which writes synchronously. Each constructor call also
 * initializes the advertiser SharedPreferenceManager, and release clears both. After release,
 * calls on an existing instance reach a null handle: the methods with try blocks log the error,
 * and the rest throw until a new instance is constructed.
 */
package com.nativex.monetization.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.nativex.common.Log;
import com.nativex.monetization.enums.Language;

//Handles saving data in shared preferences, such as between sessions.
public class SharedPreferenceManager {
    /**
     * These exact strings are the stored keys; renaming one makes values saved in earlier sessions
     * unreadable.
     */
    public static final String AVAILABLE_BALANCE_RESPONSE = "AvailableBalanceResponse";
    public static final String CACHED_GET_BALANCES = "CachedGetBalances";
    public static final String CACHED_REDEEM_BALANCE = "CahcedRedeemBalance";
    public static final String PREF_INTERSTITIAL_BODY = "InterstitialBody";
    public static final String PREF_INTERSTITIAL_URL = "InterstitialUrl";
    public static final String PREF_LANGUAGE = "Language";
    public static final String PREVIOUS_SESSION_END_TIME = "PreviousSessionEndTime";
    public static final String PREVIOUS_SESSION_ID = "PreviousSessionIdString";
    public static final String SELECTED_CURRENCY_NAME = "SelectedCurrencyName";

    /**
     * Name of the preferences file.
     */
    public static final String sharedPrefsIdentifier = "com.nativex.monetization";
    private static SharedPreferences sharedPreferences = null;

    public SharedPreferenceManager() {
        this(null);
    }

    /**
     * A null context falls back to the shared context. The file is opened only once, so a later
     * context is used only for the advertiser initialization.
     */
    public SharedPreferenceManager(Context context) {
        if (context == null) {
            context = MonetizationSharedDataManager.getContext();
        }
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(sharedPrefsIdentifier, Context.MODE_PRIVATE);
        }
        com.nativex.advertiser.SharedPreferenceManager.initialize(context);
    }

    public static boolean isInitialized() {
        return sharedPreferences != null;
    }

    public static void release() {
        sharedPreferences = null;
        com.nativex.advertiser.SharedPreferenceManager.release();
    }

    public void clearInterstitialData() {
        try {
            // Both removals go into one commit, so body and URL are cleared together.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(PREF_INTERSTITIAL_BODY);
            editor.remove(PREF_INTERSTITIAL_URL);
            editor.commit();
        } catch (Exception e) {
            Log.e("SharedPreferenceManager: Exception caught while clearing interstitial data", e);
        }
    }

    public void clearSelectedCurrencyName() {
        sharedPreferences.edit().remove(SELECTED_CURRENCY_NAME).commit();
    }

    public void clearStoredDeviceBalance() {
        sharedPreferences.edit().remove(AVAILABLE_BALANCE_RESPONSE).commit();
    }

    public String getAvailableBalanceResponse() {
        return sharedPreferences.getString(AVAILABLE_BALANCE_RESPONSE, null);
    }

    public String getLanguge() {
        // Returns ENGLISH's string form when no language has been stored.
        return sharedPreferences.getString(PREF_LANGUAGE, Language.ENGLISH.toString());
    }

    public String getPreviousSessionEndTime() {
        String prevSessionEndTime = sharedPreferences.getString(PREVIOUS_SESSION_END_TIME, null);
        if (prevSessionEndTime != null) {
            // Wraps the stored raw value; for example, a stored "123" comes back as "/Date(123)/".
            // Absent stays null.
            prevSessionEndTime = "/Date(" + prevSessionEndTime + ")/";
        }
        return prevSessionEndTime;
    }

    public String getPreviousSessionId() {
        return sharedPreferences.getString(PREVIOUS_SESSION_ID, null);
    }

    public String getSelectedCurrencyName() {
        // Returns "" when unset; hasSelectedCurrencyName reads with a null default, so it can tell
        // unset apart from a stored empty name.
        return sharedPreferences.getString(SELECTED_CURRENCY_NAME, "");
    }

    public boolean hasPreviousSessionEndTime() {
        // True exactly when the end-time key is present, because the wrapping only happens for
        // non-null values.
        return getPreviousSessionEndTime() != null;
    }

    public boolean hasSelectedCurrencyName() {
        return sharedPreferences.getString(SELECTED_CURRENCY_NAME, null) != null;
    }

    public String loadBalances() {
        return sharedPreferences.getString(CACHED_GET_BALANCES, null);
    }

    public String loadInterstitialBody() {
        String ret = null;
        try {
            // getString throws ClassCastException if the key holds a non-string value; that is
            // logged and null is returned.
            ret = sharedPreferences.getString(PREF_INTERSTITIAL_BODY, null);
        } catch (Exception e) {
            Log.e("SharedPreferenceManager: Exception caught while loading interstitial body", e);
        }
        return ret;
    }

    public String loadInterstitialUrl() {
        String ret = null;
        try {
            ret = sharedPreferences.getString(PREF_INTERSTITIAL_URL, null);
        } catch (Exception e) {
            Log.e("SharedPreferenceManager: Exception caught while loading interstitial url", e);
        }
        return ret;
    }

    public String loadRedeemBalance() {
        return sharedPreferences.getString(CACHED_REDEEM_BALANCE, null);
    }

    public void storeAvailableBalanceResponse(String stringResponse) {
        sharedPreferences.edit().putString(AVAILABLE_BALANCE_RESPONSE, stringResponse).commit();
    }

    /**
     * Saves to sharedPreferences so that the cached balances stay available; null removes them
     */
    public void storeBalances(String serverResponse) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Passing null deletes the cached balances instead of storing null.
        if (serverResponse == null) {
            editor.remove(CACHED_GET_BALANCES);
        } else {
            editor.putString(CACHED_GET_BALANCES, serverResponse);
        }
        editor.commit();
    }

    public void storeInterstitial(String interstitialUrl, String interstitialBody) {
        try {
            // Body and URL are written in one commit so they stay paired.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(PREF_INTERSTITIAL_BODY, interstitialBody);
            editor.putString(PREF_INTERSTITIAL_URL, interstitialUrl);
            editor.commit();
        } catch (Exception e) {
            Log.e("SharedPreferenceManager: Exception caught while storing interstitial data.");
        }
    }

    public void storeLanguage(Language language) {
        try {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // A null language throws at toString; the exception is only logged and nothing is
            // written.
            editor.putString(PREF_LANGUAGE, language.toString());
            editor.commit();
        } catch (Exception e) {
            Log.e("SharedPreferenceManager: Exception caught while storing interstitial data.");
        }
    }

    public void storePreviousSessionEndTime(String sessionEndTimeString) {
        // Stores the raw value; getPreviousSessionEndTime adds the "/Date(...)/" wrapper when
        // reading.
        sharedPreferences.edit().putString(PREVIOUS_SESSION_END_TIME, sessionEndTimeString).commit();
    }

    public void storePreviousSessionId(String sessionIdString) {
        sharedPreferences.edit().putString(PREVIOUS_SESSION_ID, sessionIdString).commit();
    }

    /**
     * Saves to sharedPreferences so that the redeemed balance stays available; null removes it
     */
    public void storeRedeemBalance(String serverResponseData) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Passing null deletes the cached redeem balance instead of storing null.
        if (serverResponseData == null) {
            editor.remove(CACHED_REDEEM_BALANCE);
        } else {
            editor.putString(CACHED_REDEEM_BALANCE, serverResponseData);
        }

        editor.commit();
    }

    public void storeSelectedCurrencyName(String name) {
        sharedPreferences.edit().putString(SELECTED_CURRENCY_NAME, name).commit();
    }
}
