/*
 * Builds the JSON bodies of the advertiser calls. Both bodies start from the same device fields
 * and add one id before Gson serializes the map.
 */
package com.nativex.advertiser;

import com.google.gson.Gson;
import com.nativex.common.Version;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the JSON bodies of the advertiser calls from the device data.
 */
public class AdvertiserJsonRequestManager
{
    private final Device device;

    public AdvertiserJsonRequestManager(Device device)
    {
        this.device = device;
    }

    private Map<String, Object> deviceFields()
    {
        // LinkedHashMap keeps insertion order, so the JSON lists the device fields first and the
        // call-specific id last.
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("DeviceId", device.getDeviceId());
        body.put("UDIDs", device.getUDIDs());
        // Read at each call, so the body carries whatever session id AdvertiserSessionManager
        // holds at that moment, possibly null.
        body.put("PublisherSessionId", AdvertiserSessionManager.getPublisherSession());
        body.put("OSVersion", device.getOsVersion());
        body.put("DeviceModel", device.getModel());
        body.put("SdkVersion", Version.ADVERTISER);
        return body;
    }

    public String getActionTakenRequestBody(int actionId)
    {
        Map<String, Object> body = deviceFields();
        body.put("ActionId", actionId);
        return new Gson().toJson(body);
    }

    public String getAppWasRunV2RequestBody(int appId)
    {
        Map<String, Object> body = deviceFields();
        body.put("AppId", appId);
        return new Gson().toJson(body);
    }
}
