package com.nativex.advertiser;

import com.nativex.common.UDIDs;

/**
 * What the advertiser calls send about the device: its identifiers, the id the server gave it,
 * model and OS version.
 */
public class Device
{
    private final UDIDs udids;
    private String deviceId;
    private final String model;
    private final String osVersion;

    Device(UDIDs udids, String deviceId, String model, String osVersion)
    {
        this.udids = udids;
        this.deviceId = deviceId;
        this.model = model;
        this.osVersion = osVersion;
    }

    public UDIDs getUDIDs()
    {
        return udids;
    }

    /**
     * @return the device id the server gave, or null before the first session
     */
    public String getDeviceId()
    {
        return deviceId;
    }

    void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public String getModel()
    {
        return model;
    }

    public String getOsVersion()
    {
        return osVersion;
    }
}
