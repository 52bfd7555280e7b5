package com.nativex.advertiser.communication;

import android.os.Looper;

import com.nativex.common.HTTPServiceManager;
import com.nativex.common.Log;
import com.nativex.common.OnTaskCompletedListener;
import com.nativex.common.Request;
import com.nativex.common.Response;

/**
 * The {@link AsyncRequestExecutor} allows you to easily perform server calls through the {@link Request} class.
 * <p>First, create a {@link Request} and configure it as needed. Then call the {@link #execute(Request)} or the 
 * {@link #execute(Request, OnTaskCompletedListener)} method to perform the actual call.
 * <p>If the method is being called from the UI thread, this class will create a new one to perform the actual job. If it's 
 * being called from a child thread, this will be performed in that thread.
 * <p>To receive a callback when the call has completed use the {@link #execute(Request, OnTaskCompletedListener)}.
 *  
 * <p>If you want a synchronous call, you can simply call {@link #run()}.
 * 
 */
public class AsyncRequestExecutor implements Runnable
{
    /**
     * run() reads these fields only when it starts, so calling execute again on the same instance
     * before a spawned thread runs replaces what it sends.
     */
    private Request request;
    private OnTaskCompletedListener listener;

    public AsyncRequestExecutor()
    {
    }

    /**
     * Executes a {@link Request}.
     * 
     * @param request - the {@link Request} to use.
     */
    public AsyncRequestExecutor(Request request)
    {
        // The request starts at once; no separate execute call is needed.
        execute(request);
    }

    /**
     * Executes a {@link Request} and get a callback when the task has been performed.
     * 
     * @param request - {@link Request} to use.
     * @param listener - the listener to be called on completion. This can be null if a callback is not needed.
     */
    public AsyncRequestExecutor(Request request, OnTaskCompletedListener listener)
    {
        execute(request, listener);
    }

    /**
     * Executes a {@link Request} without a completion callback.
     * 
     * @param request - {@link Request} to use.
     */
    public void execute(Request request)
    {
        execute(request, null);
    }

    /**
     * Executes a {@link Request} and get a callback when the task has been performed.
     * 
     * @param request - {@link Request} to use.
     * @param listener - the listener to be called on completion. This can be null if a callback is not needed.
     */
    public void execute(Request request, OnTaskCompletedListener listener)
    {
        this.request = request;
        this.listener = listener;

        if (isOnMainThread())
        {
            Log.d("AsyncRequestExecutor: Currently on main thread. Creating new thread to execute the request.");
            new Thread(this).start();
        }
        else
        {
            Log.d("AsyncRequestExecutor: Currently on child thread. Executing the request in the current thread.");
            run();
        }
    }

    /**
     * @return true if the current thread is the application main thread.
     */
    protected boolean isOnMainThread()
    {
        // A worker thread without a Looper has a null myLooper(), so it counts as not main and the
        // request runs inline.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public void run()
    {
        if (request != null)
        {
            try
            {
                // A request that fails its own precondition is reported as failed with no network
                // call, and the completion listener is not called.
                if (!request.shouldExecute())
                {
                    Log.e("AsyncRequest: " + request.getRequestType() + " did not met the initial requirements");
                    request.executeListener(false, null);
                }
                else
                {
                    // The body is built before preExecute, so both see the values set on the
                    // request at run time.
                    request.generateRequest();
                    request.preExecute();
                    Log.d(request.getRequestType() + " request URL -> " + request.getUrl());
                    Log.d(request.getRequestType() + " request body -> " + request.getRequest());

                    HTTPServiceManager serviceManager = new HTTPServiceManager();
                    Response response = serviceManager.execute(request);

                    Log.d(request.getRequestType() + " response body -> " + response.getResponse());
                    int statusCode = response.getStatusCode();
                    Log.d(request.getRequestType() + " request status -> " + response.getStatus());
                    // Any 2xx or 3xx code counts as success; the local failure codes from
                    // HTTPServiceManager are negative and so fail here.
                    if (statusCode >= 200 && statusCode < 400)
                    {
                        request.executeListener(true, response);
                    }
                    else
                    {
                        request.executeListener(false, null);
                    }

                    // The listener gets the raw body for both success and failure status codes,
                    // but is skipped when an exception is thrown.
                    if (listener != null)
                    {
                        listener.onTaskCompleted(response.getResponse());
                    }
                }
            }
            catch (Exception ex)
            {
                Log.e("AsyncRequestExecutor.run() " + request.getRequestType()
                        + " request failed. Unexpected exception.", ex);
                request.executeListener(false, null);
            }
        }
    }
}
