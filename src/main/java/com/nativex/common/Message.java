package com.nativex.common;

import com.google.gson.annotations.SerializedName;

/**
 * A message the server sends with a reply, shown to the user.
 */
public class Message
{
    @SerializedName("Text")
    private String text;

    public String getText()
    {
        return text;
    }
}
