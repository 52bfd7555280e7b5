package com.nativex.common;

import com.google.gson.annotations.SerializedName;

/**
 * A message the server sends with a reply, shown to the user. A name of "PaymentSuccess" marks a
 * currency award.
 */
public class Message
{
    @SerializedName("Name")
    private String name;

    @SerializedName("Text")
    private String text;

    public String getName()
    {
        return name;
    }

    public String getText()
    {
        return text;
    }
}
