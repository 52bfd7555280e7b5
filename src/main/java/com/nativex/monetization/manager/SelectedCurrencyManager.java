/*
 * Holds the list of virtual currencies and the index the user selected, in one instance stored in
 * ManagementService. The default lookups return the first currency whose getIsDefault is true, and
 * fall back to position 0 when none is.
 */
package com.nativex.monetization.manager;

import com.nativex.monetization.business.VirtualCurrency;

import java.util.ArrayList;
import java.util.List;

public class SelectedCurrencyManager {
    /**
     * Never checked against the list size; setCurrencies does not reset it, so getSelectedCurrency
     * throws when a shorter list is stored.
     */
    private int selectedIndex = 0;
    private List<VirtualCurrency> currencies = new ArrayList<VirtualCurrency>();

    private SelectedCurrencyManager() {
    }

    public static synchronized SelectedCurrencyManager getInstance() {
        SelectedCurrencyManager ret = ManagementService.getInstance().getSelectedCurrencyManager();
        if (ret == null) {
            ret = new SelectedCurrencyManager();
            ManagementService.getInstance().setSelectedCurrencyManager(ret);
        }
        return ret;
    }

    public List<VirtualCurrency> getCurrencies() {
        // Returns a copy, so callers cannot change the stored list through it.
        return new ArrayList<VirtualCurrency>(currencies);
    }

    public VirtualCurrency getCurrencyAt(int index) {
        return currencies.get(index);
    }

    /**
     * Returns the default currency. The first currency if none are default
     */
    public VirtualCurrency getDefaultCurrency() {
        for (VirtualCurrency currency : currencies) {
            if (currency.getIsDefault()) {
                return currency;
            }
        }
        // Throws IndexOutOfBoundsException when the list is empty.
        return currencies.get(0);
    }

    public int getDefaultCurrencyIndex() {
        // Example: with default flags [false, true, true], the result is 1, the first match.
        for (int i = 0; i < currencies.size(); i++) {
            if (currencies.get(i).getIsDefault()) {
                return i;
            }
        }
        return 0;
    }

    public VirtualCurrency getSelectedCurrency() {
        return currencies.get(selectedIndex);
    }

    public int getSelectedCurrencyIndex() {
        return selectedIndex;
    }

    public void release() {
        // Clears in place. setCurrencies keeps the caller's list itself, so this also empties that
        // caller's list.
        currencies.clear();
    }

    public void setCurrencies(List<VirtualCurrency> currencies) {
        this.currencies = currencies;
    }

    public void setSelectedCurrencyIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
}
