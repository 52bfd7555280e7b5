package com.nativex.monetization.manager;

import com.nativex.common.Log;
import com.nativex.monetization.business.GetDeviceBalanceResponseData;

/**
 * Keeps an in-memory balance response alongside the copy persisted in shared preferences.
 */
public class CurrencyRedemptionManager {

    private GetDeviceBalanceResponseData deviceBalance = null;
    private SharedPreferenceManager spm = new SharedPreferenceManager();

    /**
     * Clears the stored device balance response
     */
    public void clearStoredDeviceBalance() {
        spm.clearStoredDeviceBalance();
    }

    /**
     * Retrieves the date-time of the current device balance, falling back to the stored one.
     *
     * @return Date in string format or null if no data was found
     */
    public String getBalanceDateTime() {
        // The in-memory response wins. The stored one is parsed only when nothing was set.
        GetDeviceBalanceResponseData deviceBalanceData = getDeviceBalance();
        if (deviceBalanceData == null)
            deviceBalanceData = getDeviceBalanceObject();
        return (deviceBalanceData != null) ? deviceBalanceData.getBalanceDateTime() : null;
    }

    public GetDeviceBalanceResponseData getDeviceBalance() {
        return deviceBalance;
    }
    
    /**
     * Retrieves the stored device balance response object if it exists.
     *
     * @return The Object or null if no data was found
     */
    public GetDeviceBalanceResponseData getDeviceBalanceObject() {
        GetDeviceBalanceResponseData deviceBalanceResponseData = null;
		// Read and parsed again on every call, with nothing cached.
		String jsonString = spm.getAvailableBalanceResponse();
		Log.d("Stored Response: " + jsonString);

		if (jsonString != null)
			deviceBalanceResponseData = JsonParserFactory
					.getAvailableDeviceBalance(jsonString);

		return deviceBalanceResponseData;
    }

    /**
     * Checks if a device balance response is stored.
     *
     * @return true if available or false
     */
    public boolean hasStoredDeviceBalance() {
        // Parses the whole stored response, so stored data that fails to parse counts as absent.
        return (getDeviceBalanceObject() != null);
    }

    public void setDeviceBalance(GetDeviceBalanceResponseData deviceBalance) {
        // Memory only. It is not persisted, and clearStoredDeviceBalance does not reset it.
        this.deviceBalance = deviceBalance;
    }
}
