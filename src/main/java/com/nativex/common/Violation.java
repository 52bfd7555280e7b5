package com.nativex.common;

import com.google.gson.annotations.SerializedName;

/**
 * A rule the device broke, sent by the server with a reply and shown to the user.
 */
public class Violation
{
    @SerializedName("Text")
    private String text;

    public String getText()
    {
        return text;
    }
}
