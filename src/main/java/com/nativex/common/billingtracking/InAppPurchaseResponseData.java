package com.nativex.common.billingtracking;

import com.google.gson.annotations.SerializedName;
import com.nativex.common.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to InAppPurchase/Put.
 */
public class InAppPurchaseResponseData
{
    @SerializedName("Messages")
    private List<Message> messages;

    public List<Message> getMessages()
    {
        return messages != null ? messages : new ArrayList<Message>();
    }
}
