/*
 * Response that decodes an image download into a Bitmap when its type is OTHER, which the
 * constructor sets, and keeps only a short text summary as the raw response.
 */
package com.nativex.common;

import android.graphics.Bitmap;

import java.io.InputStream;

public class GetImageResponse extends Response
{
    private volatile Bitmap bitmapResponse = null;
    
    public GetImageResponse()
    {
        setResponseType(TYPE.OTHER);
    }
    
    public Bitmap getBitmapResponse()
    {
        return bitmapResponse;
    }
    
    @Override
    public void setResponse(InputStream response)
    {
        if (getResponseType() == TYPE.OTHER)
        {
            bitmapResponse = Utilities.decodeStream(response);
            if (bitmapResponse != null)
            {
                // Example: a 320 by 240 image leaves "Image(320x240)" as raw text, so logging the
                // body never prints image bytes.
                super.setRawResponse("Image(" + bitmapResponse.getWidth() + "x" + bitmapResponse.getHeight() + ")");
            }
            else 
            {
                super.setRawResponse("Downloading image failed");
            }
        }
        else
        {
            super.setResponse(response);
        }
    }
}
