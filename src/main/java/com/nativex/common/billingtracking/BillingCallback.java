/*
 * Turns one purchase into a JSON body whose keys the tracking service expects and hands it to
 * AsyncRequestExecutor inside an InAppBillingRequest. The context comes from the advertiser shared
 * data first and from the monetization shared data second. When neither has a context, the device
 * id and UDIDs are left out and the rest is still sent. Every exception is logged and swallowed,
 * so the caller is never interrupted.
 */
package com.nativex.common.billingtracking;

import android.content.Context;

import com.google.gson.Gson;
import com.nativex.advertiser.AdvertiserSharedData;
import com.nativex.advertiser.Device;
import com.nativex.advertiser.DeviceManager;
import com.nativex.advertiser.communication.AsyncRequestExecutor;
import com.nativex.common.Log;
import com.nativex.monetization.manager.MonetizationSharedDataManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reports in-app purchases to the tracking service (InAppPurchase/Put). It needs a context from
 * either SDK half, but not MonetizationManager.initialize().
 */
public class BillingCallback
{
    private BillingCallback()
    {
    }

    /**
     * Nothing is returned to the caller; the outcome of the request is not reported here.
     */
    public static void trackPurchase(String productId, String transactionId, String transactionTimeUtc, float cost,
            String currencyCode, int quantity, String title)
    {
        try
        {
            Context context = AdvertiserSharedData.getContext();
            if (context == null)
            {
                context = MonetizationSharedDataManager.getContext();
            }
            // A LinkedHashMap keeps insertion order, so Gson writes the fields in the order they
            // are put below.
            Map<String, Object> body = new LinkedHashMap<String, Object>();
            body.put("AppId", MonetizationSharedDataManager.getAppId());
            // Device identifiers can be read only with a context; this is why both context sources
            // are tried above.
            if (context != null)
            {
                Device device = DeviceManager.getDeviceInstance(context);
                body.put("DeviceId", device.getDeviceId());
                body.put("UDIDs", device.getUDIDs());
            }
            body.put("StoreProductId", productId);
            body.put("StoreTransactionId", transactionId);
            body.put("StoreTransactionTimeUTC", transactionTimeUtc);
            body.put("CostPerItem", cost);
            body.put("CurrencyLocale", currencyCode);
            body.put("Quantity", quantity);
            body.put("ProductTitle", title);

            InAppBillingRequest request = new InAppBillingRequest();
            request.setJsonData(new Gson().toJson(body));
            // Constructing the executor is all the sending code does here; no reference to it is
            // kept.
            new AsyncRequestExecutor(request);
        }
        catch (Exception e)
        {
            Log.e("BillingCallback: Exception caught while tracking an in-app purchase", e);
        }
    }
}
