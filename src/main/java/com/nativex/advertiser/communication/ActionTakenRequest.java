/*
 * Builds the POST call that reports a taken action: the constructor fixes the address, method and
 * request type, setActionId stores the action and arms the request, and generateRequest turns the
 * id into a JSON body through AdvertiserJsonRequestManager. AsyncRequestExecutor checks
 * shouldExecute first, so setActionId must be called before execution or the call is reported as
 * failed without being sent.
 */
package com.nativex.advertiser.communication;

import com.nativex.advertiser.AdvertiserJsonRequestManager;
import com.nativex.advertiser.AdvertiserSharedData;
import com.nativex.advertiser.Device;
import com.nativex.advertiser.DeviceManager;
import com.nativex.common.Request;
import com.nativex.common.Response;
import com.nativex.common.ServerConfig;

public class ActionTakenRequest extends Request
{
    private boolean shouldExecute = false;
    private int actionId;
    /**
     * Because the field is static, setting it makes every instance build its body with this shared
     * manager instead of one built from the current device.
     */
    public static AdvertiserJsonRequestManager testAJRM = null;

    public ActionTakenRequest()
    {
        super();
        setUrl(ServerConfig.applyConfiguration("PublicServices/MobileTrackingApiRestV1.svc/ActionTaken/Put"));
        setHttpAction(HTTP_ACTION.POST);
        setRequestType("ActionTaken");
    }

    @Override
    public void generateRequest()
    {
        AdvertiserJsonRequestManager ajrm;
        String requestBody = "";
        if (testAJRM != null)
        {
            ajrm = testAJRM;
            requestBody = ajrm.getActionTakenRequestBody(actionId);
        }
        else
        {
            Device device = DeviceManager.getDeviceInstance(AdvertiserSharedData.getContext());
            ajrm = new AdvertiserJsonRequestManager(device);
            requestBody = ajrm.getActionTakenRequestBody(actionId);
        }
        setRequest(requestBody);
    }

    @Override
    public Response generateResponse()
    {
        return new ActionTakenResponse();
    }

    public void setActionId(int actionId)
    {
        this.actionId = actionId;
        shouldExecute = true;
    }

    @Override
    public boolean shouldExecute()
    {
        return shouldExecute;
    }
}
