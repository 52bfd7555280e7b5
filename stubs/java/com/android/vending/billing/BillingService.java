// Stand-in for the Play Store's in-app billing service (the service that IabHelper talks to),
// which no registry serves. It answers unpaid: billing is supported, nothing is owned, no SKU has
// details, the purchase screen cancels and consuming what is not owned fails. Only a test's own
// call (setPrice, setOwned, setPaying, setUnavailable) changes that.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingService {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_SERVICE_UNAVAILABLE = 2;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String DETAILS_LIST = "DETAILS_LIST";
	public static final String PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String EXTRA_SKU = "sku";
	static final String EXTRA_PACKAGE = "packageName";

	private static BillingService sInstance = new BillingService();

	private final Map<String, String> mPrices = new LinkedHashMap<String, String>();
	/** sku -> purchase JSON */
	private final Map<String, String> mOwned = new LinkedHashMap<String, String>();
	private boolean mPaying = false;
	private boolean mUnavailable = false;
	private int mOrders = 0;

	public static BillingService get() {
		return sInstance;
	}

	/** Back to the unpaid defaults. */
	public static synchronized void reset() {
		sInstance = new BillingService();
	}

	// ---- a test's own settings

	public synchronized void setPrice(String sku, String price) {
		mPrices.put(sku, price);
	}

	/** The item counts as bought before. */
	public synchronized void setOwned(String sku, String packageName) {
		mOwned.put(sku, newPurchase(sku, packageName));
	}

	/** When set, the purchase screen completes the purchase instead of cancelling it. */
	public synchronized void setPaying(boolean paying) {
		mPaying = paying;
	}

	/** When set, the store answers every query "service unavailable" (as with no network). */
	public synchronized void setUnavailable(boolean unavailable) {
		mUnavailable = unavailable;
	}

	// ---- the service

	public int isBillingSupported(String packageName) {
		return RESULT_OK;
	}

	public synchronized Bundle getSkuDetails(String packageName, List<String> skus) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus) {
			String price = mPrices.get(sku);
			if (price != null) {
				try {
					details.add(new JSONObject().put("productId", sku).put("type", "inapp")
							.put("price", price).toString());
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
			}
		}
		Bundle b = new Bundle();
		b.putInt(RESPONSE_CODE, mUnavailable ? RESULT_SERVICE_UNAVAILABLE : RESULT_OK);
		b.putStringArrayList(DETAILS_LIST, details);
		return b;
	}

	public synchronized Bundle getPurchases(String packageName) {
		ArrayList<String> data = new ArrayList<String>(mOwned.values());
		ArrayList<String> signatures = new ArrayList<String>();
		for (int i = 0; i < data.size(); i++) {
			signatures.add("");
		}
		Bundle b = new Bundle();
		b.putInt(RESPONSE_CODE, mUnavailable ? RESULT_SERVICE_UNAVAILABLE : RESULT_OK);
		b.putStringArrayList(PURCHASE_DATA_LIST, data);
		b.putStringArrayList(SIGNATURE_LIST, signatures);
		return b;
	}

	/** An Intent for the purchase screen, or only a response code when the item is owned. */
	public synchronized Bundle getBuyIntent(Context context, String sku) {
		Bundle b = new Bundle();
		if (mOwned.containsKey(sku)) {
			b.putInt(RESPONSE_CODE, RESULT_ITEM_ALREADY_OWNED);
			return b;
		}
		Intent intent = new Intent(context, PurchaseActivity.class);
		intent.putExtra(EXTRA_SKU, sku);
		intent.putExtra(EXTRA_PACKAGE, context.getPackageName());
		b.putInt(RESPONSE_CODE, RESULT_OK);
		b.putParcelable(BUY_INTENT, intent);
		return b;
	}

	public synchronized int consumePurchase(String packageName, String token) {
		for (Map.Entry<String, String> e : mOwned.entrySet()) {
			try {
				if (new JSONObject(e.getValue()).getString("purchaseToken").equals(token)) {
					mOwned.remove(e.getKey());
					return RESULT_OK;
				}
			} catch (JSONException ex) {
				throw new RuntimeException(ex);
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	/** The purchase screen's answer: the result Intent, with the purchase when paying. */
	synchronized Intent answerPurchase(String sku, String packageName) {
		Intent data = new Intent();
		if (!mPaying) {
			data.putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
			return data;
		}
		String json = newPurchase(sku, packageName);
		mOwned.put(sku, json);
		data.putExtra(RESPONSE_CODE, RESULT_OK);
		data.putExtra(PURCHASE_DATA, json);
		data.putExtra(DATA_SIGNATURE, "");
		return data;
	}

	synchronized boolean isPaying() {
		return mPaying;
	}

	private String newPurchase(String sku, String packageName) {
		int n = ++mOrders;
		try {
			return new JSONObject().put("orderId", "order." + n).put("packageName", packageName)
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis())
					.put("purchaseState", 0).put("purchaseToken", "token." + sku + "." + n).toString();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
