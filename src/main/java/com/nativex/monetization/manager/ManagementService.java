/*
 * Holds one shared reference each to the history, offer and selected-currency managers in a lazily
 * created singleton. Other code stores them with the setters and reads them back. release() nulls
 * all three, and every getter then returns null until its setter runs again.
 */
package com.nativex.monetization.manager;

/**
 * Keeps the offer, history and currency managers, so release() can drop them together.
 */
public class ManagementService {
	private static ManagementService instance = null;

	private HistoryManager historyManager;
	private OfferManager offerManager;
	private SelectedCurrencyManager selectedCurrencyManager;

	private ManagementService() {
	}

	/**
	 * Synchronized so that two threads calling it first at the same moment still get a single
	 * instance.
	 */
	public static synchronized ManagementService getInstance() {
		if (instance == null) {
			instance = new ManagementService();
		}
		return instance;
	}

	public HistoryManager getHistoryManager() {
		return historyManager;
	}

	public void setHistoryManager(HistoryManager historyManager) {
		this.historyManager = historyManager;
	}

	public OfferManager getOfferManager() {
		return offerManager;
	}

	public void setOfferManager(OfferManager offerManager) {
		this.offerManager = offerManager;
	}

	public SelectedCurrencyManager getSelectedCurrencyManager() {
		return selectedCurrencyManager;
	}

	public void setSelectedCurrencyManager(SelectedCurrencyManager selectedCurrencyManager) {
		this.selectedCurrencyManager = selectedCurrencyManager;
	}

	public void release() {
		historyManager = null;
		offerManager = null;
		selectedCurrencyManager = null;
	}
}
