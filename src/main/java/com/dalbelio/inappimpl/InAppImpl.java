/*
 * Adapts an IabHelper billing helper to the IInApp interface and returns every result as a map
 * through InAppCallback. onCreate builds the helper and starts its setup, which marks billing
 * available on success; onDestroy disposes of it. Each buy, consume, price or purchase request
 * runs on the UI thread and wraps the caller's opaque value and callback in an OperationInfo. It
 * then hands the helper a listener that turns the helper's result into a map. OperationInfo adds
 * the opaque value before calling back, and an exception thrown while starting a request comes
 * back as a failure map.
 */
package com.dalbelio.inappimpl;

import android.app.Activity;
import android.content.Intent;

import com.dalbelio.inappimpl.util.IabException;
import com.dalbelio.inappimpl.util.IabHelper;
import com.dalbelio.inappimpl.util.IabResult;
import com.dalbelio.inappimpl.util.Inventory;
import com.dalbelio.inappimpl.util.Purchase;
import com.dalbelio.inappsystem.IInApp;
import com.dalbelio.inappsystem.InAppCallback;
import com.dalbelio.inappsystem.InAppCallbackBool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/** Google Play In-App current implementation */
public class InAppImpl implements IInApp {
	private static final String TAG = InAppImpl.class.getSimpleName();

	/**
	 * Created in onCreate and cleared in onDestroy. Every operation dereferences it, so calls
	 * outside that window throw. Each call reports the exception through doFail.
	 */
	IabHelper mHelper;

	private Activity mMainActivity = null;

	/**
	 * Set true only by a successful setup and false by onDestroy; requests do not check it.
	 */
	private boolean mAvailable = false;

	private int mActivityCode = 10002;

	private final String mPublicKey;

	/**
	 * The helper is not created here, so onCreate must run before any request.
	 */
	public InAppImpl(Activity mainActivity, String publicKey, int reqCode) {
		super();
		mMainActivity = mainActivity;
		mPublicKey = publicKey;
		mActivityCode = reqCode;
	}

	// IN APP INTERFACE

	@Override
	public void buyInApp(final String name, final long opaque, final InAppCallback callback) {
		// The work is posted to the UI thread, so the caller never sees an exception; failures
		// arrive through the callback instead.
		mMainActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				OperationInfo info = new OperationInfo(opaque, callback);
				try {
					// Uses the code getRequestCode reports, so the activity can route the matching
					// result to handleActivityResult.
					mHelper.launchPurchaseFlow(mMainActivity, name, getRequestCode(), new PurchaseFinished(info) );

				} catch (Exception e) {
					e.printStackTrace();
					info.doFail(e);
				}
			}
		});
	}

	@Override
	public void consumeInApp(final String name, final long requestNumber, final InAppCallback callback) {
		mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				OperationInfo info = new OperationInfo(requestNumber, callback);
				try {
					mHelper.consumeAsync(name, new ConsumeFinished(info));
				} catch (Exception e) {
					e.printStackTrace();
					info.doFail(e);
				}
			}
		});
	}

	@Override
	public int getRequestCode() {
		return mActivityCode;
	}

	@Override
	public boolean handleActivityResult(int requestCode, int responseCode, Intent data) {
		return mHelper.handleActivityResult(requestCode, responseCode, data);
	}

	@Override
	public boolean isInAppEnabled() {
		return mAvailable;
	}

	@Override
	public void onCreate() {
		mHelper = new IabHelper(mMainActivity, mPublicKey);

		// Setup is asynchronous. isInAppEnabled stays false until it succeeds, and stays false if
		// it fails.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					mAvailable = true;
				}
			}
		});

	}

	@Override
	public void onDestroy() {
		mAvailable = false;
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	@Override
	public void onRegister() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void retrievePriceList(final List<String> names, final long opaque, final InAppCallback callback) {
		mMainActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				OperationInfo info = new OperationInfo(opaque, callback);
				try {
					// Prices are fetched in batches; GetInventory chains the batches itself.
					new GetInventory(names, info).performRequest();
				} catch ( Exception e ) {
					e.printStackTrace();
					info.doFail(e);
				}
			}
		});
	}

	@Override
	public void retrievePurchases(final long opaque, final InAppCallback callback) {
		mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				OperationInfo info = new OperationInfo(opaque, callback);
				try {
					// No SKU list is given, so the result covers all owned purchases.
					mHelper.queryInventoryAsync(new InventoryFinished(info));
				} catch ( Exception e ) {
					e.printStackTrace();
					info.doFail(e);
				}
			}
		});
	}

	@Override
	public void setDefaultBuyInAppCallback(InAppCallback callback) {
	}

	@Override
	public void setSplashCallback(InAppCallbackBool callback) {
	}

	/**
	 * Builds a map with success, errorMsg (empty on success) and the opaque value added by
	 * doCallback.
	 */
	private class ConsumeFinished implements IabHelper.OnConsumeFinishedListener {
		private final OperationInfo info;

		public ConsumeFinished(OperationInfo info) {
			super();
			this.info = info;
		}

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			boolean success = true;
			String errorMsg = "";

			if (result.isFailure()) {
				success = false;
				errorMsg = result.getMessage();
			}

			HashMap<String, Object> consumeResult = new HashMap<String, Object>();
			consumeResult.put("success", success);
			consumeResult.put("errorMsg", errorMsg);

			info.doCallback(consumeResult);
		}
	}
	
	/**
	 * The same instance is the listener for every batch, so offset and the growing JSON text
	 * persist between queries. For example, 45 names are queried as 0–19, 20–39 and 40–44, and the
	 * third batch is final.
	 */
	private class GetInventory implements IabHelper.QueryInventoryFinishedListener {
		private final StringBuffer result = new StringBuffer();
		private int offset = 0;
		private boolean isFinal = false;
		private final List<String> data;
		private final OperationInfo info;

		public GetInventory(List<String> names, OperationInfo info) {
			super();
			this.data = names;
			this.info = info;
			// The opening brace makes the length above 1 once any entry has been written, which is
			// the test used for commas.
			result.append("{");
		}


		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// A failed batch stops the chain and reports the failure.
			if (result.isFailure()) {
				// Entries gathered from earlier batches are discarded with the failure.
				info.doFail(new IabException(result));
				return;
			}

			Iterator<String> it = inventory.getAllSkus().iterator();
			while (it.hasNext()) {
				String sku = (String) it.next();
				String price = inventory.getSkuDetails(sku).getPrice();
				if (this.result.length() > 1) {
					this.result.append(",");
				}
				// Two SKUs give text such as {"gem":"0.99","pack":"1.99"}.
				this.result.append("\"" + sku + "\":\"" + price +"\"");
			}
			// The callback fires once, after the final batch, under the key "prices".
			if (isFinal) {
				this.result.append("}");
				HashMap<String, Object> output = new HashMap<String, Object>();
				output.put("prices", this.result.toString());
				info.doCallback(output);
			} else {
				performRequest();
			}
		}
		
		/** Queries the next batch of at most MAX_SKU_LIST_SIZE SKUs. */
		public void performRequest() {
			// An empty name list is final at once: it queries an empty sublist and reports "{}".
			isFinal = (data.size() - offset <=  MAX_SKU_LIST_SIZE);			
			List<String> cData;
			if (isFinal) {
				cData = data.subList(offset, data.size());
			} else {
				cData = data.subList(offset, offset + MAX_SKU_LIST_SIZE);
			}
			// Can pass data.size() after the final batch; it is not read again.
			offset += MAX_SKU_LIST_SIZE;
			mHelper.queryInventoryAsync(true, cData, this);			
		}
	}
	/**
	 * Upper bound on SKUs per inventory query.
	 */
	private static final int MAX_SKU_LIST_SIZE = 20;

	private class InventoryFinished implements IabHelper.QueryInventoryFinishedListener {
		private final OperationInfo info;

		public InventoryFinished(OperationInfo info) {
			super();
			this.info = info;
		}

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (!result.isFailure()) {
				// Builds "[ {...}, {...} ]" with the order id as receipt; no purchases gives "[
				// ]". A failed query reports the failure.
				List<com.dalbelio.inappimpl.util.Purchase> items = inventory.getAllPurchases();
				String mTest = "";
				for (com.dalbelio.inappimpl.util.Purchase purchase : items) {
					if (mTest.length() > 0) {
						mTest += ", ";
					}
					// One object per purchase with its SKU as name and its order id as receipt.
					mTest += "{ \"name\": \"" + purchase.getSku() + "\"" + ", \"receipt\":" + "\"" + purchase.getOrderId() + "\" }";
				}
				mTest = "[ " + mTest + " ]";
				HashMap<String, Object> receipts = new HashMap<String, Object>();
				receipts.put("items", mTest);
				info.doCallback(receipts);
			} else {
				info.doFail(new IabException(result));
			}
		}

	}

	private class PurchaseFinished implements IabHelper.OnIabPurchaseFinishedListener {
		private final OperationInfo info;

		public PurchaseFinished(OperationInfo info) {
			super();
			this.info = info;
		}

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			boolean success = true;
			String errorMsg = "";

			if (result.isFailure()) {
				success = false;

				// 7: item already owned; 1 and -1005: user cancelled
				if (result.getResponse() == 7) {
					errorMsg = "already_owned";
				} else 
				if (result.getResponse() == 1 
					|| result.getResponse() == -1005) {
					errorMsg = "inapp_user_cancelled";
				} else {
					errorMsg = result.getMessage();
				}
			}

			// The receipt is JSON holding the original purchase JSON under Data and the signature
			// under Sig. If building it throws, for example on a null purchase, it stays empty.
			String receiptString = "";
			try {

				JSONObject receipt = new JSONObject();
				receipt.put("Data", purchase.getOriginalJson().toString());
				receipt.put("Sig", purchase.getSignature().toString());

				receiptString = receipt.toString();
			} catch (Exception e) {
			}

			// A failed purchase reports an empty receipt even when a purchase object came back.
			if (!success) {
				receiptString = "";
			}

			HashMap<String, Object> receipts = new HashMap<String, Object>();
			receipts.put("receiptString", receiptString);
			receipts.put("success", success);
			receipts.put("errorMsg", errorMsg);

			info.doCallback(receipts);
		}

	}

	/**
	 * Pairs the caller's opaque value with its callback so an asynchronous result can be matched
	 * to its request.
	 */
	private final class OperationInfo {

		public final long mOpaque;
		public final InAppCallback mCallback;

		public OperationInfo(long opaque, InAppCallback callback) {
			super();
			mOpaque = opaque;
			mCallback = callback;
		}

		/**
		 * Exceptions thrown by the callback are printed and swallowed, so they do not escape into
		 * the helper's listener.
		 */
		public void doCallback(HashMap<String, Object> data) {
			try {
				data.put("opaque", mOpaque);
				mCallback.callback(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * The failure map holds success, errorMsg and the opaque value.
		 */
		public void doFail(Exception e) {
			try {
				HashMap<String, Object> receipts = new HashMap<String, Object>();
				receipts.put("opaque", mOpaque);
				receipts.put("success", false);
				// Can be null when the exception has no message.
				receipts.put("errorMsg", e.getLocalizedMessage());
				mCallback.callback(receipts);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

	}

}
