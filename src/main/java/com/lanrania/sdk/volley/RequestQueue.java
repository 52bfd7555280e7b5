/*
 * Runs each added request on a fixed pool of two threads shared by all queues, then posts its
 * outcome to a main-thread Handler. add records the request in mCurrentRequests and the worker
 * calls perform, which opens the connection through the HttpStack, turns statuses outside 200–299
 * into errors and hands the body to the request's parseNetworkResponse. The main-thread step
 * removes the request from the set and calls deliverResponse or deliverError unless the request
 * was cancelled meanwhile. Cancelling only sets a flag, so a request already on the network still
 * finishes but is not delivered.
 */
package com.lanrania.sdk.volley;

import android.os.Handler;
import android.os.Looper;

import com.lanrania.sdk.volley.toolbox.HttpStack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests on worker threads shared by every queue, and delivers their outcome on the main
 * thread.
 */
public class RequestQueue {

    /**
     * Static, so every queue shares the same two threads; a third concurrent request waits until
     * one is free.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    private final HttpStack mStack;
    private final boolean mUseCaches;
    private final Handler mDelivery = new Handler(Looper.getMainLooper());
    private final Set<Request<?>> mCurrentRequests = new HashSet<Request<?>>();

    public RequestQueue(HttpStack stack, boolean useCaches) {
        mStack = stack;
        mUseCaches = useCaches;
    }

    public <T> Request<T> add(final Request<T> request) {
        synchronized (mCurrentRequests) {
            mCurrentRequests.add(request);
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A request cancelled before its turn skips the network, but the null response is
                // still posted so the request leaves mCurrentRequests.
                final Response<T> response = request.isCanceled() ? null : perform(request);
                mDelivery.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mCurrentRequests) {
                            mCurrentRequests.remove(request);
                        }
                        // Checked again on the main thread because cancel may have been called
                        // while the request was running.
                        if (response == null || request.isCanceled()) {
                            return;
                        }
                        if (response.isSuccess()) {
                            request.deliverResponse(response.result);
                        } else {
                            request.deliverError(response.error);
                        }
                    }
                });
            }
        });
        return request;
    }

    /** Cancels every request of this queue whose tag is the given object. */
    public void cancelAll(Object tag) {
        synchronized (mCurrentRequests) {
            for (Request<?> request : mCurrentRequests) {
                // Compares by identity, so only the very same tag object matches, not an equal
                // one.
                if (request.getTag() == tag) {
                    request.cancel();
                }
            }
        }
    }

    private <T> Response<T> perform(Request<T> request) {
        HttpURLConnection connection = null;
        try {
            connection = mStack.performRequest(request, mUseCaches);
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                return Response.error(new VolleyError(status));
            }
            return request.parseNetworkResponse(readAll(connection.getInputStream()));
        } catch (IOException e) {
            return Response.error(new VolleyError(e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
