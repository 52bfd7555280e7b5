package com.nativex.monetization.manager;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items downloaded page by page. The server tells how many items it has in all
 * (setMaxItemsAvailable); the next page starts after the items already held.
 */
public abstract class ItemManager<T> {
	private final List<T> items = new ArrayList<T>();
	private int batchSize = 20;
	private int originalMax = 20;
	private int maxItemsAvailable = 20;

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	/**
	 * The number of items assumed available before the server told the real one; clear() goes
	 * back to it.
	 */
	public void setOriginalMax(int originalMax) {
		this.originalMax = originalMax;
	}

	public void setMaxItemsAvailable(int maxItemsAvailable) {
		this.maxItemsAvailable = maxItemsAvailable;
	}

	/**
	 * @return the held items themselves, so callers may sort them
	 */
	public List<T> getItems() {
		return items;
	}

	public void add(T item) {
		items.add(item);
	}

	public int size() {
		return items.size();
	}

	public void clear() {
		items.clear();
		maxItemsAvailable = originalMax;
	}

	/**
	 * @return the next page: from the number of items held to at most one batch more, never past
	 * the items available
	 */
	public DownloadParams getDownloadParams() {
		int start = items.size();
		int stop = Math.min(start + batchSize, maxItemsAvailable);
		return new DownloadParams(start, Math.max(start, stop));
	}
}
