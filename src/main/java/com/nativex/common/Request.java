package com.nativex.common;

import org.apache.http.client.HttpClient;

/**
 * A server call: URL, HTTP action, body and the listener told of the result. Subclasses build the
 * body in generateRequest(), give the matching Response in generateResponse() and decide in
 * shouldExecute() whether the call may be sent now.
 */
public abstract class Request
{
    public enum HTTP_ACTION
    {
        GET, POST
    }

    private String url;
    private HTTP_ACTION httpAction = HTTP_ACTION.GET;
    private String requestType;
    private String request;
    private OnRequestCompletedListener listener;

    public Request()
    {
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getUrl()
    {
        return url;
    }

    public void setHttpAction(HTTP_ACTION httpAction)
    {
        this.httpAction = httpAction;
    }

    public HTTP_ACTION getHttpAction()
    {
        return httpAction;
    }

    public void setRequestType(String requestType)
    {
        this.requestType = requestType;
    }

    public String getRequestType()
    {
        return requestType;
    }

    /**
     * Sets the body sent with a POST.
     */
    public void setRequest(String request)
    {
        this.request = request;
    }

    public String getRequest()
    {
        return request;
    }

    /**
     * A client of the request's own; null (the default) means the sender uses its client.
     */
    public HttpClient getHttpClient()
    {
        return null;
    }

    public void setListener(OnRequestCompletedListener listener)
    {
        this.listener = listener;
    }

    /**
     * Tells the listener, if one is set, how the call ended.
     */
    public void executeListener(boolean success, Response response)
    {
        if (listener != null)
        {
            listener.requestCompleted(success, response);
        }
    }

    public abstract void generateRequest();

    public abstract Response generateResponse();

    public abstract boolean shouldExecute();

    /**
     * Called by the senders before the request goes out.
     */
    public void preExecute()
    {
    }

    /**
     * Called by the senders after the response came back.
     */
    public void postExecute()
    {
    }

    /**
     * Called by HTTPServiceManager right before the network call.
     */
    protected void preExecuteJustBefore()
    {
    }

    /**
     * Called by HTTPServiceManager right after the network call.
     */
    protected void postExecuteImmediatelyAfter()
    {
    }
}
