package com.nativex.advertiser;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to AppWasRunV2/Put. Both values may be missing (null).
 */
public class AppWasRunV2ResponseData
{
    @SerializedName("IsNewDevice")
    private Boolean isNewDevice;

    /**
     * In days.
     */
    @SerializedName("ExternalTrackingTimeout")
    private Long externalTrackingTimeout;

    public Boolean isNewDevice()
    {
        return isNewDevice;
    }

    public Long getExternalTrackingTimeout()
    {
        return externalTrackingTimeout;
    }
}
