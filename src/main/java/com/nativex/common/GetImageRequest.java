package com.nativex.common;

/**
 * This request can be used to get an image using HTTPServiceManager.
 */
public class GetImageRequest extends Request
{
    /**
     * The URL is encoded once here. The GET sends no body, and shouldExecute always passes.
     */
    public GetImageRequest(String url)
    {
        super();
        setUrl(Utilities.encodeUrl(url));
        setRequestType("GetImage");
        setHttpAction(HTTP_ACTION.GET);
    }
    
    @Override
    public void generateRequest()
    {
        // As this request will hold just one string (the URL), there is
        // no need to implement the additional real request formating function.
    }

    @Override
    public Response generateResponse()
    {
        return new GetImageResponse();
    }

    @Override
    public boolean shouldExecute()
    {
        return true;
    }    
}
