package com.nativex.monetization.manager;

import android.content.Context;

import com.nativex.common.Log;
import com.nativex.common.OnTaskCompletedListener;
import com.nativex.monetization.business.GetOfferHistoryResponseData;
import com.nativex.monetization.communication.ServerRequestManager;
import com.nativex.monetization.enums.ConversionStatus;
import com.nativex.monetization.listeners.ResponseListener;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/** The item manager to manage the offer history. */
public class HistoryManager extends ItemManager<GetOfferHistoryResponseData> {
	/** Indicates the download state. */
	private boolean downloading;
	/** Listener for the download complete state. */
	private ResponseListener onDownloadCompleteListener;

	/** Intentionally Hidden */
	private HistoryManager() {
		// Batch size and both maximums all start at 20 items.
		super.setBatchSize(20);
		super.setOriginalMax(20);
		super.setMaxItemsAvailable(20);
		downloading = false;
		onDownloadCompleteListener = null;
	}

	/** Returns a pretty printed date string to use as the history header. */
	public static String calculateDate(String rawDate) {
		String niceDate = "Unknown";
		// Any failure, whether null, too short or non-numeric, leaves the result as "Unknown".
		try {
			// The millisecond timestamp is taken from characters 6 to 19 of the raw string.
			Long date = Long.parseLong(rawDate.substring(6, 19));
			// The output is two-digit month, day and year separated by slashes.
			niceDate = String.format("%1$tm/%1$td/%1$ty", new Date(date));
		} catch (Exception e) {
			Log.d("Problem parsing the date: " + e.getMessage());
		}
		return niceDate;
	}

	/** Returns true if the newItem is already contained in the history list. */
	private boolean contains(GetOfferHistoryResponseData newItem) {
		// Duplicates are matched by id only, with a linear scan over every item.
		for (GetOfferHistoryResponseData item : this.getItems()) {
			if (item.getId() == newItem.getId())
				return true;
		}
		return false;
	}

	/** Downloads the history. */
	public static void downloadHistory(Context context, ResponseListener callback) {
		// This replaces any listener set earlier, and the listener is read again at completion.
		getInstance().onDownloadCompleteListener = callback;
		getInstance().downloading = true;
		ServerRequestManager.getInstance().getHistory(context, new OnTaskCompletedListener() {
			@Override
			public void onTaskCompleted(String result) {
				// The flag is cleared before any listener runs, so listeners see the download as
				// finished.
				getInstance().downloading = false;
				if (result != null) {
					// The result body is not parsed here; any non-null result counts as success.
					try {
						if (getInstance().onDownloadCompleteListener != null)
							getInstance().onDownloadCompleteListener.onComplete(true);
						return;
					} catch (Exception e) {
						// If the listener throws after success, control falls through and it is
						// called again with false.
						Log.d("HistoryLayout: Unexpected exception caught in getHistoy() onTaskCompleted().");
						e.printStackTrace();
					}
				}
				if (getInstance().onDownloadCompleteListener != null)
					getInstance().onDownloadCompleteListener.onComplete(false);
			}
		});
	}
	
	/** Returns the singleton instance. */
	public synchronized static HistoryManager getInstance() {
		// The instance lives in ManagementService, so a cleared slot makes a new one with the
		// defaults.
		HistoryManager instance = ManagementService.getInstance().getHistoryManager();
		if (instance == null) {
			instance = new HistoryManager();
			ManagementService.getInstance().setHistoryManager(instance);
		}
		return instance;
	}
	
	/** Returns true if the item manager is currently downloading. */
	public static boolean isDownloading() {
		return getInstance().downloading;
	}
	
	/** Sets the on history download complete listener. */
	public static void setOnHistoryDownloadComplete(
			ResponseListener onHistoryDownloadCompleteListener) {
		getInstance().onDownloadCompleteListener = onHistoryDownloadCompleteListener;
	}

	/** Sorts the history items by status. */
	public static void sortByStatus() {
		if (getInstance().size() > 0) {
			Collections.sort(getInstance().getItems(), new Comparator<GetOfferHistoryResponseData>() {
						@Override
						public int compare(GetOfferHistoryResponseData item1,
								GetOfferHistoryResponseData item2) {
							// Pending items with a redirect URL sort before pending items without
							// one.
							if (item1.getStatus() == ConversionStatus.PENDING && item2.getStatus() == ConversionStatus.PENDING) {
								// If they're both pending, sort by whether or not they have a redirect URL.
								if (item1.hasRedirectUrl() && !item2.hasRedirectUrl())
									return -1;
								else if (!item1.hasRedirectUrl() && item2.hasRedirectUrl())
									return 1;
								return 0;
							} else if (item1.getStatus().getPriority() > item2.getStatus().getPriority()) {
								return 1;
							} else if (item1.getStatus().getPriority() < item2.getStatus().getPriority()) {
								return -1;
							} else {
								return 0;
							}
						}
					});
		}
	}
	
	/** Adds an item unless an item with the same id is already present. */
	@Override
	public void add(GetOfferHistoryResponseData newItem) {
		// The first item with a given id is kept, and later ones are dropped.
		if (!contains(newItem))
			super.add(newItem);
	}
	
	/** The current number of items in this manager. */
	public int count() {
		return super.size();
	}
	
	/** Returns the download parameters for this item manager. */
	@Override
	public HistoryDownloadParams getDownloadParams() {
		// The base range is rewrapped so the fixed history sort settings come with it.
		return new HistoryDownloadParams(super.getDownloadParams());
	}
	
}
