package com.dalbelio.inappimpl.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of an inventory query: the owned purchases and the details of the SKUs that were asked
 * for, each kept in the order the service gave them.
 */
public class Inventory {
	private final Map<String, SkuDetails> mSkuDetails = new LinkedHashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchases = new LinkedHashMap<String, Purchase>();

	/** SKUs that have details. */
	public List<String> getAllSkus() {
		return new ArrayList<String>(mSkuDetails.keySet());
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuDetails.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases.values());
	}

	Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	void addSkuDetails(SkuDetails d) {
		mSkuDetails.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		mPurchases.put(p.getSku(), p);
	}
}
