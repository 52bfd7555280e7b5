package com.dalbelio.inappimpl.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.BillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play billing service for InAppImpl. Every call is made on the UI thread and the
 * service answers in-process, so the listeners are called back before the call returns; only a
 * purchase finishes later, when its screen's result comes back through handleActivityResult.
 * Operations other than setup throw IllegalStateException until setup has succeeded or after
 * dispose.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private BillingService mService = null;

	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	/** The key would check purchase signatures; the billing service here signs nothing. */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		BillingService service = BillingService.get();
		int response = service.isBillingSupported(mContext.getPackageName());
		if (response == BILLING_RESPONSE_RESULT_OK) {
			mService = service;
			listener.onIabSetupFinished(new IabResult(response, "Setup successful"));
		} else {
			listener.onIabSetupFinished(new IabResult(response, "Billing is not supported"));
		}
	}

	public void dispose() {
		mService = null;
		mPurchaseListener = null;
	}

	private BillingService service() {
		if (mService == null) {
			throw new IllegalStateException("Billing helper is not set up");
		}
		return mService;
	}

	/** Throws IllegalStateException while an earlier purchase is still waiting for its screen. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		if (mPurchaseListener != null) {
			throw new IllegalStateException("Another purchase is in progress");
		}
		Bundle buy = service().getBuyIntent(mContext, sku);
		int response = buy.getInt(BillingService.RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
			return;
		}
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		act.startActivityForResult((Intent) buy.getParcelable(BillingService.BUY_INTENT), requestCode);
	}

	/**
	 * Finishes the pending purchase. Returns false, doing nothing, for any other request code or
	 * when no purchase is pending.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		int response = data != null ? data.getIntExtra(BillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK)
				: IABHELPER_BAD_RESPONSE;
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			try {
				Purchase purchase = new Purchase(data.getStringExtra(BillingService.PURCHASE_DATA),
						data.getStringExtra(BillingService.DATA_SIGNATURE));
				listener.onIabPurchaseFinished(new IabResult(response, "Success"), purchase);
			} catch (Exception e) {
				Log.e(TAG, "Bad purchase data", e);
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data"), null);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(
					response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_USER_CANCELLED : response, "Purchase cancelled"), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(
					response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_UNKNOWN_PURCHASE_RESPONSE : response,
					"Unknown purchase response"), null);
		}
		return true;
	}

	/** Consumes the owned purchase of the SKU; fails with "not owned" when there is none. */
	public void consumeAsync(String sku, OnConsumeFinishedListener listener) {
		Inventory inv = new Inventory();
		IabResult result = queryPurchases(inv);
		Purchase purchase = inv.getPurchase(sku);
		if (result.isSuccess()) {
			if (purchase == null) {
				result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + sku);
			} else {
				int response = mService.consumePurchase(mContext.getPackageName(), purchase.getToken());
				result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Consumed " + sku : "Error consuming " + sku);
			}
		}
		listener.onConsumeFinished(purchase, result);
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	/** The owned purchases, and when querySkuDetails is set the details of moreSkus. */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		Inventory inv = new Inventory();
		IabResult result = queryPurchases(inv);
		if (result.isSuccess() && querySkuDetails && moreSkus != null) {
			result = querySkuDetails(moreSkus, inv);
		}
		listener.onQueryInventoryFinished(result, inv);
	}

	private IabResult queryPurchases(Inventory inv) {
		Bundle b = service().getPurchases(mContext.getPackageName());
		int response = b.getInt(BillingService.RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error querying purchases");
		}
		ArrayList<String> data = b.getStringArrayList(BillingService.PURCHASE_DATA_LIST);
		ArrayList<String> signatures = b.getStringArrayList(BillingService.SIGNATURE_LIST);
		try {
			for (int i = 0; i < data.size(); i++) {
				inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
			}
		} catch (JSONException e) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data");
		}
		return new IabResult(response, "Inventory refreshed");
	}

	private IabResult querySkuDetails(List<String> skus, Inventory inv) {
		Bundle b = mService.getSkuDetails(mContext.getPackageName(), new ArrayList<String>(skus));
		int response = b.getInt(BillingService.RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error querying SKU details");
		}
		try {
			for (String json : b.getStringArrayList(BillingService.DETAILS_LIST)) {
				inv.addSkuDetails(new SkuDetails(json));
			}
		} catch (JSONException e) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Bad SKU details");
		}
		return new IabResult(response, "SKU details refreshed");
	}
}
