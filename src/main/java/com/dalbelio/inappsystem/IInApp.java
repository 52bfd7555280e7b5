/*
 * Defines the contract for an in-app billing backend. It covers lifecycle hooks forwarded from the
 * host, handling of activity results for its own request code, and asynchronous price, purchase,
 * buy and consume operations that report back through an InAppCallback along with the caller's
 * opaque value.
 */
package com.dalbelio.inappsystem;

import android.content.Intent;

import java.util.List;

public interface IInApp {
	
	/**
	 * Pairs an operation's opaque caller value with the callback that should receive its result.
	 */
	public class OperatinInfo
	{
		private final long mOpaque;
		private final InAppCallback mCallback;

		public OperatinInfo(long mOpaque, InAppCallback mCallback) {
			super();
			this.mOpaque = mOpaque;
			this.mCallback = mCallback;
		}

		public InAppCallback getCallback() {
			return mCallback;
		}

		public long getOpaque() {
			return mOpaque;
		}
	}
	
    public void onCreate();
	public void onRegister();
	public void onDestroy();
	public void onResume();
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data);
	
	public void retrievePriceList(List<String> productIds, long opaque, InAppCallback callback);
	public boolean isInAppEnabled();
	public int getRequestCode();
	public void buyInApp(String productId, long opaque, InAppCallback callback);
	public void retrievePurchases(long opaque, InAppCallback callback);
	public void consumeInApp(String itemSku, long opaque, InAppCallback callback);
	public void setSplashCallback(InAppCallbackBool callback);
	public void setDefaultBuyInAppCallback(InAppCallback callback);
}
