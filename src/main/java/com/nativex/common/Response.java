package com.nativex.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The result of a Request: status code and text, and the body read as UTF-8 text. Negative status
 * codes are local failures set by HTTPServiceManager.
 */
public class Response
{
    /**
     * TEXT bodies are read into the raw response; OTHER lets a subclass keep binary data out of it.
     */
    public enum TYPE
    {
        TEXT, OTHER
    }

    private String url;
    private int statusCode;
    private String status;
    private String response;
    private TYPE responseType = TYPE.TEXT;

    public Response()
    {
    }

    public Response(int statusCode, String status, String response)
    {
        this.statusCode = statusCode;
        this.status = status;
        this.response = response;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getStatus()
    {
        return status;
    }

    /**
     * Reads the whole stream as UTF-8 text; a null stream leaves a null body and an empty one "".
     */
    public void setResponse(InputStream in)
    {
        if (in == null)
        {
            response = null;
            return;
        }
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
            response = out.toString("UTF-8");
        }
        catch (IOException e)
        {
            Log.e("Response: failed to read the response body", e);
            response = null;
        }
    }

    protected void setRawResponse(String response)
    {
        this.response = response;
    }

    public String getResponse()
    {
        return response;
    }

    public void setResponseType(TYPE responseType)
    {
        this.responseType = responseType;
    }

    public TYPE getResponseType()
    {
        return responseType;
    }
}
