/*
 * Builds the POST call that reports an app run for an app id: setAppId stores the id and arms the
 * request, and generateRequest asks AdvertiserJsonRequestManager for the JSON body, using the
 * static testAJRM when it is set and otherwise one built from the current device. Until setAppId
 * is called, shouldExecute stays false and AsyncRequestExecutor reports failure without sending.
 */
package com.nativex.advertiser.communication;

import com.nativex.advertiser.AdvertiserJsonRequestManager;
import com.nativex.advertiser.AdvertiserSharedData;
import com.nativex.advertiser.Device;
import com.nativex.advertiser.DeviceManager;
import com.nativex.common.Request;
import com.nativex.common.Response;
import com.nativex.common.ServerConfig;

public class AppWasRunV2Request extends Request
{
	private int appId;
    private boolean shouldExecute = false;
    /**
     * Kept after generateRequest; holds whichever manager built the last body.
     */
    private AdvertiserJsonRequestManager advertiserJsonRequestManager;
    public static AdvertiserJsonRequestManager testAJRM = null;

	public AppWasRunV2Request()
	{
		super();
        setUrl(ServerConfig.applyConfiguration("PublicServices/MobileTrackingApiRestV1.svc/AppWasRunV2/Put"));
		setHttpAction(HTTP_ACTION.POST);
		setRequestType("AppWasRunV2");
	}
	
	public void generateRequest() 
	{
	    if (testAJRM == null)
	    {
    		Device device = DeviceManager.getDeviceInstance(AdvertiserSharedData.getContext());
    		advertiserJsonRequestManager = new AdvertiserJsonRequestManager(device);
	    }
	    else 
	    {
	        advertiserJsonRequestManager = testAJRM;
	    }
	    String requestBody = advertiserJsonRequestManager.getAppWasRunV2RequestBody(appId);
	    setRequest(requestBody);
	}

	public Response generateResponse() 
	{
		return new AppWasRunV2Response();
	}
	
	public void setAppId(int appId)
	{
		this.appId = appId;
        shouldExecute = true;
    }

    @Override
    public boolean shouldExecute()
    {
        return shouldExecute;
    }
}
