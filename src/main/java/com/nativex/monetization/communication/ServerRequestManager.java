/*
 * Sends the SDK's server requests and routes each reply, through one shared manager that
 * getInstance creates on first use. Each request method builds a request object and attaches a
 * callback. On success the callback passes the Response to ServerResponseHandler and notifies the
 * caller; on failure it usually reports an action result to SDKResultManager under a numeric
 * action type. Most methods call createSession first, so a session request is submitted ahead of
 * their own. End-session requests wait END_SESSION_DELAY on a static Handler, so repeated calls
 * collapse into one and createSession can cancel one still waiting. A static flag turns away
 * balance requests until the current balance or redeem reply ends, and release works with
 * handleEndSession so teardown waits for any pending end session.
 */
package com.nativex.monetization.communication;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.nativex.advertiser.NetworkConnectionManager;
import com.nativex.common.Log;
import com.nativex.common.OnRequestCompletedListener;
import com.nativex.common.OnTaskCompletedListener;
import com.nativex.common.Response;
import com.nativex.monetization.Constants;
import com.nativex.monetization.business.Balance;
import com.nativex.monetization.business.CTAOffer;
import com.nativex.monetization.business.GetDeviceBalanceResponseData;
import com.nativex.monetization.business.OfferBasic;
import com.nativex.monetization.communication.requests.ActionTakenRequest;
import com.nativex.monetization.communication.requests.CTAOfferClickRequest;
import com.nativex.monetization.communication.requests.CreateSessionRequest;
import com.nativex.monetization.communication.requests.EndSessionRequest;
import com.nativex.monetization.communication.requests.GetCTAOffersRequest;
import com.nativex.monetization.communication.requests.GetDeviceBalanceRequest;
import com.nativex.monetization.communication.requests.GetFeaturedOfferRequest;
import com.nativex.monetization.communication.requests.GetHistoryRequest;
import com.nativex.monetization.communication.requests.GetQualifiedOffersRequest;
import com.nativex.monetization.communication.requests.RedeemCurrencyRequest;
import com.nativex.monetization.communication.requests.SaveOfferClickRequest;
import com.nativex.monetization.enums.SDKResult;
import com.nativex.monetization.interfaces.IServerRequestManager;
import com.nativex.monetization.interfaces.IServerResponseHandler;
import com.nativex.monetization.listeners.CurrencyListenerBase;
import com.nativex.monetization.listeners.OnGetCTAOffersCompletedListener;
import com.nativex.monetization.listeners.ProcessCompleteListener;
import com.nativex.monetization.listeners.ResponseListener;
import com.nativex.monetization.manager.HistoryManager;
import com.nativex.monetization.manager.JsonParserFactory;
import com.nativex.monetization.manager.MonetizationSharedDataManager;
import com.nativex.monetization.manager.OfferDownloadParams;
import com.nativex.monetization.manager.SDKResultManager;
import com.nativex.monetization.manager.SharedPreferenceManager;
import com.nativex.monetization.nonreward.NonRewardFeaturedOfferRequest;
import com.nativex.monetization.nonreward.NonRewardSaveOfferClickRequest;

import java.util.List;

/**
 * <p/>
 * responsible for executing server requests.
 */
public class ServerRequestManager implements IServerRequestManager {

    /**
     * End session message id
     */
    private static final int MSG_END_SESSION = 1000;

    /**
     * Minimum delay between multiple End Session calls in milliseconds
     */
    private static final long END_SESSION_DELAY = 2000;

    /**
     * Flag that indicates that a getDeviceBalance request is currently executing
     */
    private static boolean deviceBalanceExecuting = false;

    /**
     * Read by the static handler, which calls handleEndSession on it. Both release and
     * handleEndSession set it back to null, so the next getInstance call builds a fresh manager
     * with released false and a new response handler.
     */
    private static ServerRequestManager instance = null;

    /**
     * A handler for messages sent to itself. Currently, only END_SESSION is used
     */
    private static final Handler handler = new Handler()
    {
        // The no-argument Handler constructor binds to the Looper of the thread on which this
        // class was first initialized, so a delayed end session runs on that thread, not on the
        // thread that called endSession.
        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                // A message whose what is not MSG_END_SESSION, or whose obj is not an
                // EndSessionRequest, is ignored without logging.
                switch (msg.what)
                {
                    case MSG_END_SESSION:
                        // Execute the end session request
                        if ((msg.obj instanceof EndSessionRequest))
                        {
                            Log.d("ServerRequestManager: Executing EndSession");
                            // Goes through the current singleton, so if release was called while
                            // this message was pending, handleEndSession also releases the network
                            // and task managers after sending the request.
                            instance.handleEndSession((EndSessionRequest)msg.obj);
                        }
                        break;
                }
            }
            catch (Exception e)
            {
                // Any exception from sending the end session, or from the release it may trigger,
                // is logged here and not passed on to the Looper.
                Log.e("ServerRequestManager: Unexpected exception while ending session");
                e.printStackTrace();
            }
        }
    };

    /**
     * Holds only the listener of the latest endSession call. Each call overwrites it, so when
     * several calls merge into one request only the last caller is notified, and the listeners of
     * earlier callers are dropped.
     */
    private OnTaskCompletedListener endSessionListener = null;

    /**
     * Receives every successful Response for parsing and side effects; each manager instance gets
     * its own from the constructor.
     */
    private IServerResponseHandler responseHandler = null;

    /**
     * Set by release and read by handleEndSession, which finishes the release once a pending end
     * session has been sent.
     */
    private boolean released = false;

    /**
     * Singleton constructor
     */
    protected ServerRequestManager()
    {
        responseHandler = new ServerResponseHandler();
    }

    /**
     * Synchronized, so two threads calling this at once cannot both see null and create two
     * managers.
     */
    public static synchronized ServerRequestManager getInstance()
    {
        if (instance == null)
            instance = new ServerRequestManager();

        return instance;
    }

    /* (non-Javadoc)
     * @see com.nativex.monetization.interfaces.IServerRequestManager#actionTaken(java.lang.String, android.content.Context)
     */
    @Override
    public void actionTaken(String url, final Context context)
    {
        // Delegates with no completion listener; a successful reply still goes to the response
        // handler.
        actionTaken(url, context, null);
    }

    /* (non-Javadoc)
     * @see com.nativex.monetization.interfaces.IServerRequestManager#actionTaken(java.lang.String, android.content.Context, com.nativex.common.OnTaskCompletedListener)
     */
    @Override
    public void actionTaken(String url, final Context context, final OnTaskCompletedListener listener)
    {
        // Unlike most requests here, no session is created first; the request only gets the URL
        // and is queued.
        try
        {
            // Create a new ActionsTaken request
            ActionTakenRequest request = new ActionTakenRequest();
            request.setUrl(url);
            request.setListener(new OnRequestCompletedListener() {
                @Override
                public void requestCompleted(boolean success, Response response)
                {
                    try
                    {
                        if (success)
                        {
                            responseHandler.handleActionTaken(response, context);
                            if (listener != null)
                            {
                                // A successful reply gives the listener the body, or an empty
                                // string when the Response or its body is null. A failed one gives
                                // null, so a non-null argument always means success.
                                listener.onTaskCompleted((response != null && response.getResponse() != null) ? response.getResponse() : "");
                            }
                        }
                        else
                        {
                            if (listener != null)
                            {
                                listener.onTaskCompleted(null);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // If handleActionTaken throws, the exception is logged here and the
                        // listener is never notified.
                        Log.d("ServerRequestManager: Unexpected exception caught while finalizing ActionTaken request.", e);
                    }
                }
            });

            // Execute request
            AsyncTaskManager.getInstance().executeRequest(request);
        }
        catch (Exception e)
        {
            Log.d("ServerRequestManager: Unexpected exception caught while executing ActionTaken request.", e);
        }
    }

    /* (non-Javadoc)
     * @see com.nativex.monetization.interfaces.IServerRequestManager#createSession()
     */
    @Override
    public void createSession()
    {
        // No listener and no action type, so a failure to build or queue the session request is
        // only logged.
        createSession(null, null, null);
    }

    /* (non-Javadoc)
     * @see com.nativex.monetization.interfaces.IServerRequestManager#createSession(com.nativex.common.OnTaskCompletedListener, com.nativex.monetization.enums.SDKResult, java.lang.Integer)
     */
    @Override
    public void createSession(final OnTaskCompletedListener listener, final SDKResult sdkResult, final Integer actionType)
    {
        // Removing the pending MSG_END_SESSION cancels a delayed end session. Example:
        // endSession() at t=0 schedules a send for t=2000 ms, and a createSession at t=1200 ms
        // removes it, so no end session is sent.
        try
        {
            // Cancel all pending end session messages
            handler.removeMessages(MSG_END_SESSION);

            // Create a new CreateSession request
            CreateSessionRequest request = new CreateSessionRequest();
            request.setListener(new OnRequestCompletedListener() {
                @Override
                public void requestCompleted(boolean success, Response response)
                {
                    // Stays null on a failed request. The body is read before handleCreateSession
                    // runs, so if the handler throws, the listener still gets the body.
                    String responseString = null;
                    if (success)
                    {
                        try
                        {
                            // Get the response
                            responseString = response.getResponse();

                            // Finalize the request
                            responseHandler.handleCreateSession(response);
                        }
                        catch (Exception e)
                        {
                            // Logged only; the listener below is still called.
                            Log.d("ServerRequestManager: Unexpected exception caught while finalizing CreateSession request.", e);
                        }
                    }

                    // Runs on every outcome of the request, success or failure.
                    if (listener != null)
                    {
                        // Notify the listener
                        listener.onTaskCompleted(responseString);
                    }
                }
            });

            // Execute request
            AsyncTaskManager.getInstance().executeRequest(request);
        }
        catch (Exception e)
        {
            Log.d("ServerRequestManager: Unexpected exception caught while executing CreateSession request.", e);
            // Only failures to build or queue the request get here; failures reported by the
            // request's own callback are not sent to SDKResultManager. With a null actionType
            // nothing is sent, even when sdkResult is set.
            if (actionType != null)
            {
                SDKResultManager.sendResult(sdkResult, actionType);
            }
        }
    }

    @Override
    public void createSession(final SDKResult sdkResult, final Integer actionType)
    {
        // Used by request methods whose own action should be reported if the session cannot be
        // queued; no listener is attached.
        createSession(null, sdkResult, actionType);
    }

    /**
     * Marks a CTA offer as clicked on the server.
     *
     * @param listener Listener to notify when the request has finished.
     */
    public void ctaOfferClick(final CTAOffer ctaOffer, final OnTaskCompletedListener listener)
    {
        // The callback is attached before createSession is called. That call has no action type,
        // so a session that cannot be queued reports nothing to SDKResultManager.
        try
        {
            // Create a new CTAOfferClick request
            CTAOfferClickRequest request = new CTAOfferClickRequest();
            request.setCTAOffer(ctaOffer);
            request.setListener(new OnRequestCompletedListener()
            {
                @Override
                public void requestCompleted(boolean success, Response response)
                {
                    String responseString = null;

                    if (success)
                    {
                        try
                        {
                            // The listener is passed to handleCTAOfferClick and is also notified
                            // below with the body.
                            responseHandler.handleCTAOfferClick(response, listener);
                            // Read only after the handler returns, so if the handler throws,
                            // responseString stays null and the listener gets null.
                            responseString = response.getResponse();
                        }
                        catch (Exception e)
                        {
                            Log.e("ServerRequestManager: Exception caught in ctaOfferClick listener", e);
                        }
                    }

                    if (listener != null)
                    {
                        // Notify the listener
                        listener.onTaskCompleted(responseString);
                    }
                }
            });

            // Execute the request
            createSession();
            // createSession runs first, so the session request reaches AsyncTaskManager before
            // this one.
            AsyncTaskManager.getInstance().executeRequest(request);
        }
        catch (Exception e)
        {
            Log.e("ServerRequestManager: Exception caught in ctaOfferClick", e);
        }
    }

    /* (non-Javadoc)
     * @see com.nativex.monetization.interfaces.IServerRequestManager#endSession()
     */
    @Override
    public void endSession()
    {
        // Not immediate and with no listener, so the request waits END_SESSION_DELAY and can be
        // replaced by a later call.
        endSession(null, false);
    }

    /* (non-Javadoc)
     * @see com.nativex.monetization.interfaces.IServerRequestManager#endSession(com.nativex.common.OnTaskCompletedListener, boolean)
     */
    @Override
    public void endSession(OnTaskCompletedListener listener, boolean immediate)
    {
        try
        {
            // Set before the request is built. This overwrites any listener left by an earlier
            // call that is still pending.
            endSessionListener = listener;

            // Create a new endSession request
            EndSessionRequest request = new EndSessionRequest();
            request.setListener(new OnRequestCompletedListener()
            {
                @Override
                public void requestCompleted(boolean success, Response response)
                {
                    String responseString = null;

                    if (success)
                    {
                        try
                        {
                            // Finalize the request
                            responseHandler.handleEndSession(response);

                            // Get the response
                            responseString = response.getResponse();
                        }
                        catch (Exception e)
                        {
                            Log.d("ServerRequestManager: Unexpected exception caught while finalizing EndSession request.");
                            e.printStackTrace();
                        }
                    }

                    // Reads the field when the request completes, not the listener given to this
                    // call, so a newer endSession call made before this reply arrived decides who
                    // is notified.
                    if (endSessionListener != null)
                    {
                        // Notify the listener
                        endSessionListener.onTaskCompleted(responseString);
                    }

                    // Example: call endSession(A, true), then endSession(B, false) before the
                    // first reply. The first reply notifies B and clears the field, so the reply
                    // to the delayed request notifies no one.
                    endSessionListener = null;
                }
            });

            // Pregenerate the request
            request.preGenerateRequest();

            // If the request should be executed immediately, then do it. Otherwise delay it for
            // some time. This is done so that multiple end session calls can be consolidated in
            // one request
            if (immediate)
            {
                // Execute the request immediately, without any delay; a delayed one still pending
                // is dropped, since this request ends the same session
                handler.removeMessages(MSG_END_SESSION);
                // handleEndSession sends the request with executeImmediate and, if release was
                // already called, releases the managers right after.
                handleEndSession(request);
            }
            else
            {
                // Delay the request execution for some time
                handler.removeMessages(MSG_END_SESSION);
                // The request travels as msg.obj; handleMessage checks it with instanceof before
                // sending it.
                Message msg = handler.obtainMessage(MSG_END_SESSION, request);
                // Example: calls at t=0 and t=1500 ms each remove the earlier message, so only the
                // second request is sent, at t=3500 ms. The first request object is discarded
                // unsent, though it was already pregenerated.
                handler.sendMessageDelayed(msg, END_SESSION_DELAY);
            }
        }
        catch (Exception e)
        {
            // An exception while building or scheduling is only logged; the listener stored above
            // stays set and is not called.
            Log.d("ServerRequestManager: Unexpected exception caught while executing EndSession request.");
            e.printStackTrace();
        }
    }

    /* (non-Javadoc)
     * @see com.nativex.monetization.interfaces.IServerRequestManager#executePendingRequests()
     */
    @Override
    public void executePendingRequests()
    {
        // Delegates to AsyncTaskManager.executeTasks, which decides what is pending and in what
        // order it runs.
        AsyncTaskManager.getInstance().executeTasks();
    }

    /**
     * Queries the server for available CTA offers on a specific offer
     *
     * @param offerId  The offer id of the offer to retrieve CTA offers for
     */
    public void getCTAOffers(long offerId, final OnGetCTAOffersCompletedListener listener)
    {
        try
        {
            GetCTAOffersRequest request = new GetCTAOffersRequest();
            request.setOfferId(offerId);
            request.setListener(new OnRequestCompletedListener() {
                @Override
                public void requestCompleted(boolean success, Response response) {
                    if(success)
                    {
                        try
                        {
                            // On success the listener goes to handleGetCTAOffers and the method
                            // returns without calling it, so the handler reports the result. Only
                            // a failed request or a handler exception reaches onCompletion(false,
                            // null) below.
                            responseHandler.handleGetCTAOffers(response, listener);
                            return;
                        }
                        catch (Exception e)
                        {
                            Log.d("ServerRequestManager.getCTAOffers: Unexpected exception caught in getCTAOffers() OnRequestCompletedListener.", e);
                        }
                    }
                    if(listener != null)
                    {
                        listener.onCompletion(false, null);
                    }
                }
            });

            createSession();
            AsyncTaskManager.getInstance().executeRequest(request);
        }
        catch(Exception e)
        {
            // createSession gets no action type here, so a failure to build or queue is only
            // logged and the listener is not called.
            Log.d("ServerRequestManager: Unexpected exception caught in getCTAOffers().", e);
        }
    }

    /* (non-Javadoc)
     * @see com.nativex.monetization.interfaces.IServerRequestManager#getDeviceBalance(android.content.Context, com.nativex.monetization.listeners.CurrencyListenerBase, com.nativex.common.OnTaskCompletedListener, boolean)
     */
    @Override
    public void getDeviceBalance(final Context context, final CurrencyListenerBase currencyListener, final OnTaskCompletedListener onTaskCompletedListener, final boolean openActivity)
    {
        try
        {
            // While the flag is set, a call returns without queuing anything or calling any
            // listener. For example, two quick calls send one balance request, and only the first
            // caller's listeners are used.
            if(!deviceBalanceExecuting)
            {
                // Set before the request is queued. In this class it is cleared by the failure
                // branch below, after an unreadable reply and by the redeem callbacks.
                deviceBalanceExecuting = true;

                // Create a new getDeviceBalance request
                GetDeviceBalanceRequest request = new GetDeviceBalanceRequest();
                request.setListener(new OnRequestCompletedListener()
                {
                    @Override
                    public void requestCompleted(boolean success, Response response)
                    {
                        if(success)
                        {
                            try
                            {
                                // An unreadable reply starts no redeem, so nothing else would clear the guard.
                                if (!responseHandler.handleGetDeviceBalance(response, context, currencyListener, openActivity))
                                    deviceBalanceExecuting = false;
                                if (onTaskCompletedListener != null)
                                {
                                    // Called with the raw body even when the handler could not
                                    // read the reply, so a non-null argument means the server
                                    // answered, not that the balance was applied.
                                    onTaskCompletedListener.onTaskCompleted(response.getResponse());
                                }
                                return;
                            }
                            catch (Exception e)
                            {
                                Log.d("ServerRequestManager: Unexpected exception caught while finalizing GetDeviceBalance request.", e);
                            }
                        }
                        // Reached on a failed request or when the handler or listener throws.
                        // Action 9 is reported failed, the listener gets null and the guard is
                        // cleared, so the next call can run.
                        SDKResultManager.actionFailed(9);

                        if (onTaskCompletedListener != null)
                        {
                            onTaskCompletedListener.onTaskCompleted(null);
                        }

                        deviceBalanceExecuting = false;
                    }
                });

                // Action type 9 matches the failure the balance callback reports, so a session
                // that cannot be queued counts as the same failed action.
                createSession(SDKResult.ACTION_FAILED, 9);

                // Execute the request
                AsyncTaskManager.getInstance().executeRequest(request);
            }
        }
        catch(Exception e)
        {
            // Only failures to build or queue land here; action 9 is reported failed and no
            // listener is called.
            Log.d("ServerRequestManager: Unexpected exception caught while executing GetDeviceBalance request.", e);
            SDKResultManager.actionFailed(9);
        }
    }

    @Override
    public void getDeviceBalance(final Context context, final CurrencyListenerBase currencyListener, final boolean openActivity)
    {
        // Passes no task listener; the currency listener and openActivity still reach the response
        // handler.
        getDeviceBalance(context, currencyListener, null, openActivity);
    }

    public void getDeviceBalanceAndCache(final Context context, final ResponseListener listener)
    {
        // Uses the same guard as getDeviceBalance, but parses the reply here. A non-empty balance
        // list is cached and redeemed through redeemCurrencyAndCache; any other outcome ends the
        // chain with false.
        try
        {
            if(!deviceBalanceExecuting)
            {
                deviceBalanceExecuting = true;

                // Create a new getDeviceBalance request
                GetDeviceBalanceRequest request = new GetDeviceBalanceRequest();
                request.setListener(new OnRequestCompletedListener()
                {
                    @Override
                    public void requestCompleted(boolean success, Response response)
                    {
                        // Never set to true in this callback; true can only come from the callback
                        // of redeemCurrencyAndCache.
                        Boolean retVal = false;

                        try
                        {
                            if(success)
                            {
                                GetDeviceBalanceResponseData balance = JsonParserFactory.getAvailableDeviceBalance(response.getResponse());
                                if (balance != null)
                                {
                                    List<Balance> balances = balance.getBalances();

                                    // A parsed reply with a null or empty balance list counts as
                                    // failure: nothing is stored and the listener gets false.
                                    if (balances != null && balances.size() > 0)
                                    {
                                        SharedPreferenceManager spm = new SharedPreferenceManager(context);
                                        // Stores the raw response string, not the parsed object.
                                        spm.storeBalances(response.getResponse());
                                        // Returns with the guard still set. redeemCurrencyAndCache
                                        // clears it as the first step of its callback, and that
                                        // callback, not this one, calls the listener.
                                        ServerRequestManager.getInstance().redeemCurrencyAndCache(context, balance, listener);
                                        return;
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            Log.d("ServerRequestManager: Unexpected exception caught while finalizing GetDeviceBalance request.", e);
                        }

                        // Cleared before the listener runs, so a listener that starts a new
                        // balance request is not turned away by the guard.
                        deviceBalanceExecuting = false;

                        if (listener != null)
                        {
                            listener.onComplete(retVal);
                        }

                        // Reported after the listener is notified, while getDeviceBalance reports
                        // before notifying.
                        SDKResultManager.actionFailed(9);
                    }
                });

                createSession(SDKResult.ACTION_FAILED, 9);

                // Execute the request
                AsyncTaskManager.getInstance().executeRequest(request);
            }
        }
        catch(Exception e)
        {
            Log.d("ServerRequestManager: Unexpected exception caught while executing GetDeviceBalance request.", e);
            SDKResultManager.actionFailed(9);
        }
    }

    /* (non-Javadoc)
     * @see com.nativex.monetization.interfaces.IServerRequestManager#getFeaturedOffer(android.content.Context)
     */
    @Override
    public void getFeaturedOffer(final Context context)
    {
        getFeaturedOffer(context, null);
    }

    /* (non-Javadoc)
     * @see com.nativex.monetization.interfaces.IServerRequestManager#getFeaturedOffer(android.content.Context, com.nativex.common.OnTaskCompletedListener)
     */
    @Override
    public void getFeaturedOffer(final Context context, final OnTaskCompletedListener listener)
    {
        // Determine the action type
        final int actionType;
        // Picks the action type used by every failure report below: 12 when the shared data
        // manager gives the interstitial featured-offer type, 3 for any other value.
        switch(MonetizationSharedDataManager.getFeaturedOfferType())
        {
            case Constants.FEATURED_OFFER_TYPE_INTERSTITIAL:
                actionType = 12;
                break;
            default:
                actionType = 3;
        }

        try
        {
            // Create a new GetFeaturedOffer request
            GetFeaturedOfferRequest request = new GetFeaturedOfferRequest();
            request.setListener(new OnRequestCompletedListener()
            {
                @Override
                public void requestCompleted(boolean success, Response response)
                {
                    // Fetched when the reply arrives, not when the request was made, so it is
                    // whichever alert listener is registered at that moment.
                    ResponseListener alertListener = MonetizationSharedDataManager.getFeaturedAlertListener();

                    if (success)
                    {
                        try
                        {
                            // A handler or listener exception falls through to the failure path
                            // below, which reports actionType as failed.
                            responseHandler.handleGetFeaturedOffer(response, context);
                            if (listener != null)
                            {
                                listener.onTaskCompleted(response.getResponse());
                            }
                            return;
                        } catch (Exception e)
                        {
                            Log.e("ServerRequestManager: Unexpected exception caught while finalizing GetFeaturedOffer request.", e);
                        }
                    }

                    // On failure: report the failed action, give the task listener null, then give
                    // the alert listener false. On success the alert listener is not touched here.
                    SDKResultManager.actionFailed(actionType);

                    if (listener != null)
                    {
                        listener.onTaskCompleted(null);
                    }

                    if (alertListener != null)
                    {
                        alertListener.onComplete(false);
                    }
                }
            });

            // Uses the callback's action type, so a session that cannot be queued is reported as
            // the same failed action.
            createSession(SDKResult.ACTION_FAILED, actionType);

            // Execute the request
            AsyncTaskManager.getInstance().executeRequest(request);
        } catch (Exception e)
        {
            Log.d("ServerRequestManager: Unexpected exception caught while executing GetFeaturedOffer request.", e);
            // actionType is already set here, because the switch runs before the try.
            SDKResultManager.actionFailed(actionType);
        }
    }

    /**
     * Gets the featured offer banner
     */
    public void getFeaturedOfferBanner()
    {
        // Delegates with no listener.
        getFeaturedOfferBanner(null);
    }

    /**
     * Gets the featured offer banner
     */
    public void getFeaturedOfferBanner(final OnTaskCompletedListener listener)
    {
        // Sends the same GetFeaturedOfferRequest type as getFeaturedOffer, but routes the reply to
        // handleGetFeaturedOfferBanner and reports failures under action type 4.
        try
        {
            // Create a new GetFeaturedOfferBanner request
            GetFeaturedOfferRequest request = new GetFeaturedOfferRequest();
            request.setListener(new OnRequestCompletedListener()
            {
                @Override
                public void requestCompleted(boolean success, Response response)
                {
                    if(success)
                    {
                        try
                        {
                            responseHandler.handleGetFeaturedOfferBanner(response);
                            if (listener != null)
                            {
                                listener.onTaskCompleted(response.getResponse());
                            }
                            return;
                        }
                        catch (Exception e)
                        {
                            Log.e("ServerRequestManager: Unexpected exception caught while finalizing GetFeaturedOfferBanner request.", e);
                        }
                    }
                    // Action 4 is reported failed before the listener gets null.
                    SDKResultManager.actionFailed(4);

                    if (listener != null)
                    {
                        listener.onTaskCompleted(null);
                    }
                }
            });

            createSession(SDKResult.ACTION_FAILED, 4);

            // Execute the request
            AsyncTaskManager.getInstance().executeRequest(request);
        }
        catch(Exception e)
        {
            Log.e("ServerRequestManager: Unexpected exception caught while executing GetFeaturedOfferBanner request.", e);
            SDKResultManager.actionFailed(4);
        }
    }

    /**
     * Gets download history
     * @param context
     * @param onTaskCompletedListener Listener to be notified when the result is retrieved
     */
    @Override
    public void getHistory(final Context context, final OnTaskCompletedListener onTaskCompletedListener)
    {
        try
        {
            // Create a new GetHistory request
            GetHistoryRequest request = new GetHistoryRequest();
            // The download parameters are read from HistoryManager when the request is built, not
            // when it runs.
            request.setParams(HistoryManager.getInstance().getDownloadParams());
            request.setListener(new OnRequestCompletedListener()
            {
                @Override
                public void requestCompleted(boolean success, Response response)
                {
                    if(success)
                    {
                        try
                        {
                            responseHandler.handleGetHistory(response);
                            if (onTaskCompletedListener != null)
                                onTaskCompletedListener.onTaskCompleted(response.getResponse());
                            return;
                        }
                        catch (Exception e)
                        {
                            Log.d("ServerRequestManager: Unexpected exception caught while finalizing GetHistory request.");
                            e.printStackTrace();
                        }
                    }
                    // On failure the listener gets null; no action result is sent to
                    // SDKResultManager for history.
                    if (onTaskCompletedListener != null)
                        onTaskCompletedListener.onTaskCompleted(null);
                }
            });

            // createSession has no action type here, so a session that cannot be queued is only
            // logged.
            createSession();
            AsyncTaskManager.getInstance().executeRequest(request);
        }
        catch(Exception e)
        {
            Log.d("ServerRequestManager: Unexpected exception caught while executing GetHistory request.");
            e.printStackTrace();
        }
    }

    /**
     * Get non reward featured offer request from server.
     * @param context.
     * @param listener
     */
    public void getNonRewardFeatuedOffer(final Context context, final OnTaskCompletedListener listener)
    {
        try {
            // Failures of this request are reported under action type 8.
            NonRewardFeaturedOfferRequest request = new NonRewardFeaturedOfferRequest();
            request.setListener(new OnRequestCompletedListener()
            {
                @Override
                public void requestCompleted(boolean success, Response response)
                {
                    if(success)
                    {
                        try
                        {
                            // The handler runs before the body is read and before the listener is
                            // called; if any of these throws, the failure path below runs.
                            responseHandler.handleNonRewardFeaturedOfferResponse(context, response);
                            String ret = response.getResponse();
                            if (listener != null)
                            {
                                listener.onTaskCompleted(ret);
                            }
                            return;
                        }
                        catch (Exception e)
                        {
                            Log.e("ServerRequestManager: Exception caught in listener of getMAAPFeaturedOffer", e);
                        }
                    }

                    // The listener is notified before action 8 is reported failed.
                    if (listener != null)
                    {
                        listener.onTaskCompleted(null);
                    }

                    SDKResultManager.actionFailed(8);
                }
            });


            createSession(SDKResult.ACTION_FAILED, 8);
            AsyncTaskManager.getInstance().executeRequest(request);
        }
        catch(Exception e)
        {
            Log.e("ServerRequestManager: Exception caught in getMAAPFeaturedOffer", e);
            SDKResultManager.actionFailed(8);
        }
    }

    /**
     * Get non reward featured offer request from server.
     * @param context.
     */
    public void getNonRewardFeaturedOffer(final Context context)
    {
        // Forwards with no listener.
        getNonRewardFeatuedOffer(context, null);
    }

    /* (non-Javadoc)
     * @see com.nativex.monetization.interfaces.IServerRequestManager#getQualifiedOffers(android.content.Context, com.nativex.monetization.manager.OfferDownloadParams, com.nativex.monetization.listeners.ProcessCompleteListener)
     */
    @Override
    public void getQualifiedOffers(final Context context, OfferDownloadParams params, final ProcessCompleteListener listener)
    {
        try
        {
            // Create a new GetQualifiedOffers request
            GetQualifiedOffersRequest request = new GetQualifiedOffersRequest();
            request.setDownloadParams(params);
            request.setListener(new OnRequestCompletedListener()
            {
                @Override
                public void requestCompleted(boolean success, Response response)
                {
                    if(success)
                    {
                        try
                        {
                            // The ProcessCompleteListener gets onSuccess or onFailure with no
                            // data; only handleGetQualifiedOffers reads the reply.
                            responseHandler.handleGetQualifiedOffers(response, context);
                            if (listener != null)
                                listener.onSuccess();
                            return;
                        }
                        catch (Exception e)
                        {
                            Log.d("ServerRequestManager: Unexpected exception caught while finalizing GetQualifiedOffers request.");
                            e.printStackTrace();
                        }
                    }
                    if (listener != null)
                        listener.onFailure();
                }
            });

            // createSession gets no action type, so a session that cannot be queued is only logged
            // and the listener is not called.
            createSession();
            AsyncTaskManager.getInstance().executeRequest(request);
        }
        catch(Exception e)
        {
            Log.d("ServerRequestManager: Unexpected exception caught while executing GetQualifiedOffers request.");
            e.printStackTrace();
        }
    }

    /**
     * Executes an EndSession request
     * @param request request to execute
     */
    protected void handleEndSession(EndSessionRequest request)
    {
        // A null request skips sending but still lets a released manager finish releasing.
        if (request != null)
            AsyncTaskManager.getInstance().executeImmediate(request);

        // If the manager has been released, then release the network manager and async task manager as well
        if (released) {

            // Release the network manager
            NetworkConnectionManager.release();

            // Release the async task manager
            AsyncTaskManager.getInstance().release(false);
            // Clearing instance lets the next getInstance call build a new manager with released
            // false.
            instance = null;
        }
    }

    /**
     * Marks a non reward offer as clicked on the server.
     *
     * @param offer
     */
     public void nonRewardSaveOfferClick(final Context context, final OfferBasic offer, Integer actionType)
     {
         // Delegates with no listener.
         nonRewardSaveOfferClick(context, offer, actionType, null);
     }

    /**
     * Marks a non reward offer as clicked on the server.
     *
     * @param listener Listener to notify when the request has finished
     * @param offer
     * @param actionType
     */
    public void nonRewardSaveOfferClick(final Context context, final OfferBasic offer, final Integer actionType, final OnTaskCompletedListener listener)
    {
        try
        {
            // Create a new SaveOfferClick request
            NonRewardSaveOfferClickRequest request = new NonRewardSaveOfferClickRequest();
            request.setOffer(offer);
            request.setListener(new OnRequestCompletedListener()
            {
                @Override
                public void requestCompleted(boolean success, Response response)
                {
                    String responseString = null;
                    // A null Response is handled like a failed request.
                    if(success && response != null)
                    {
                        try
                        {
                            responseHandler.handleNonRewardSaveOfferClick(context, response, actionType, offer);
                            responseString = response.getResponse();
                            if (listener != null)
                            {
                                listener.onTaskCompleted(responseString);
                            }
                            return;
                        }
                        catch (Exception e)
                        {
                            Log.d("ServerRequestManager: Unexpected exception caught while finalizing SaveOfferClick request.", e);
                        }
                    }
                    // Reached on failure, on a null Response or on a handler exception, and
                    // reports actionType as complete. createSession below is also given
                    // ACTION_COMPLETE.
                    SDKResultManager.actionComplete(actionType);
                    if (listener != null)
                    {
                        listener.onTaskCompleted(responseString);
                    }
                }
            });

            // With a null actionType, createSession reports nothing if the session cannot be
            // queued.
            createSession(SDKResult.ACTION_COMPLETE, actionType);
            AsyncTaskManager.getInstance().executeRequest(request);
        }
        catch(Exception e)
        {
            Log.d("ServerRequestManager: Unexpected exception caught while executing SaveOfferClick request.", e);
            // Failures to build or queue are also reported as complete, not failed.
            SDKResultManager.actionComplete(actionType);
        }
    }

    /* (non-Javadoc)
     * @see com.nativex.monetization.interfaces.IServerRequestManager#redeemCurrency(com.nativex.monetization.business.GetDeviceBalanceResponseData, com.nativex.monetization.listeners.CurrencyListenerBase, android.content.Context, com.nativex.common.OnTaskCompletedListener, boolean)
     */
    @Override
    public void redeemCurrency(final GetDeviceBalanceResponseData deviceBalance, final CurrencyListenerBase currencyListener, final Context context, final OnTaskCompletedListener listener, final boolean openActivity)
    {
        try
        {
            // Create a new redeemCurrency request
            RedeemCurrencyRequest request = new RedeemCurrencyRequest();
            // The given balance data is attached to the request before it is queued.
            request.setDeviceBalance(deviceBalance);
            request.setListener(new OnRequestCompletedListener()
            {
                @Override
                public void requestCompleted(boolean success, Response response)
                {
                    if(success)
                    {
                        try
                        {
                            // This method does not check deviceBalanceExecuting, but both the
                            // success and the failure path clear it, which ends the chain that
                            // getDeviceBalance started.
                            responseHandler.handleRedeemCurrency(response, context, currencyListener, deviceBalance, openActivity);
                            if (listener != null)
                            {
                                listener.onTaskCompleted(response.getResponse());
                            }
                            // Cleared only after the handler and listener have returned; if either
                            // throws, the failure path below clears it instead.
                            deviceBalanceExecuting = false;
                            return;
                        }
                        catch (Exception e)
                        {
                            Log.d("ServerRequestManager: Unexpected exception caught while finalizing RedeemCurrency request.");
                            e.printStackTrace();
                        }
                    }

                    // Action 9 is reported failed and the listener gets null.
                    SDKResultManager.actionFailed(9);
                    if (listener != null)
                    {
                        listener.onTaskCompleted(null);
                    }

                    deviceBalanceExecuting = false;
                }
            });

            // Redeem failures share action type 9 with the balance request.
            createSession(SDKResult.ACTION_FAILED, 9);

            // Execute the request
            AsyncTaskManager.getInstance().executeRequest(request);
        }
        catch(Exception e)
        {
            Log.d("ServerRequestManager: Unexpected exception caught while executing RedeemCurrency request.", e);
            SDKResultManager.actionFailed(9);
        }
    }

    @Override
    public void redeemCurrency(final GetDeviceBalanceResponseData deviceBalance, final CurrencyListenerBase currencyListener, final Context context, final boolean openActivityPicker)
    {
        // Delegates with no task listener.
        redeemCurrency(deviceBalance, currencyListener, context, null, openActivityPicker);
    }

    public void redeemCurrencyAndCache(final Context context, final GetDeviceBalanceResponseData deviceBalance, final ResponseListener listener)
    {
        // Unlike redeemCurrency, no session is created before this request, and the outcome
        // reaches the ResponseListener as a single boolean.
        try
        {
            // Create a new redeemCurrency request
            RedeemCurrencyRequest request = new RedeemCurrencyRequest();
            request.setDeviceBalance(deviceBalance);
            request.setListener(new OnRequestCompletedListener()
            {
                @Override
                public void requestCompleted(boolean success, Response response)
                {
                    boolean retVal = false;

                    // Cleared first, before success is checked, so the guard set by
                    // getDeviceBalanceAndCache is released on every reply, including failures and
                    // parse exceptions.
                    deviceBalanceExecuting = false;

                    if(success)
                    {
                        try
                        {
                            // Success needs the body to parse into a redeem result. A request that
                            // succeeds but returns a body that does not parse ends as false, with
                            // action 9 reported failed.
                            if (JsonParserFactory.getRedeemDeviceBalance(response.getResponse()) != null)
                            {
                                SharedPreferenceManager spm = new SharedPreferenceManager(context);
                                // Stores the raw body, as getDeviceBalanceAndCache does for
                                // balances.
                                spm.storeRedeemBalance(response.getResponse());
                                retVal = true;
                                // Action 9 is reported complete only after the body parsed and was
                                // stored; otherwise the check below reports it failed.
                                SDKResultManager.actionComplete(9);
                            }
                        }
                        catch (Exception e)
                        {
                            Log.d("ServerRequestManager: Unexpected exception caught while finalizing RedeemCurrency request.");
                            e.printStackTrace();
                        }
                    }

                    if (!retVal)
                        SDKResultManager.actionFailed(9);
                    if (listener != null)
                    {
                        // The listener gets true only when the redeem body parsed and was stored.
                        listener.onComplete(retVal);
                    }
                }
            });

            // Execute the request
            AsyncTaskManager.getInstance().executeRequest(request);
        }
        catch(Exception e)
        {
            Log.d("ServerRequestManager: Unexpected exception caught while executing RedeemCurrency request.");
            e.printStackTrace();
            // Only failures to build or queue land here; action 9 is reported failed and the
            // listener is not called.
            SDKResultManager.actionFailed(9);
        }
    }

    /* (non-Javadoc)
     * @see com.nativex.monetization.interfaces.IServerRequestManager#release()
     */
    @Override
    public void release()
    {
        try
        {
            // Set first, so that if an end session is still pending, handleEndSession finishes the
            // release after sending it.
            released = true;

            // Example: endSession() at t=0, then release() at t=500 ms. The message is still
            // pending, so queued requests are cancelled. At t=2000 ms handleEndSession sends the
            // end session, releases NetworkConnectionManager and AsyncTaskManager, and clears
            // instance.
            if (handler.hasMessages(MSG_END_SESSION))
            {
                // There is still a pending end session request, so cancel all requests and don't release the manager, since we still need to execute the end session request
                AsyncTaskManager.cancelRequests();
            }
            else
            {
                // Release the async task manager
                AsyncTaskManager.getInstance().release();
                // With no pending end session, clearing instance here lets the next getInstance
                // call create a new manager.
                instance = null;
            }
        }
        catch(Exception e)
        {
            Log.d("ServerRequestManager: Unexpected exception caught while releasing the manager.");
            e.printStackTrace();
        }
    }

    /* (non-Javadoc)
     * @see com.nativex.monetization.interfaces.IServerRequestManager#saveOfferClick(android.content.Context, com.nativex.monetization.business.OfferBasic, java.lang.Integer)
     */
    @Override
    public void saveOfferClick(final Context context, final OfferBasic offer, final Integer actionType)
    {
        // Delegates with no listener.
        saveOfferClick(context, offer, actionType, null);
    }

    /* (non-Javadoc)
     * @see com.nativex.monetization.interfaces.IServerRequestManager#saveOfferClick(android.content.Context, com.nativex.monetization.business.OfferBasic, java.lang.Integer, com.nativex.common.OnTaskCompletedListener)
     */
    @Override
    public void saveOfferClick(final Context context, final OfferBasic offer, final Integer actionType, final OnTaskCompletedListener onTaskCompletedListener)
    {
        try
        {
            // Create a new SaveOfferClick request
            SaveOfferClickRequest request = new SaveOfferClickRequest();
            request.setOffer(offer);
            request.setListener(new OnRequestCompletedListener()
            {
                @Override
                public void requestCompleted(boolean success, Response response)
                {
                    // A null Response is handled like a failed request.
                    if(success && response != null)
                    {
                        try
                        {
                            responseHandler.handleSaveOfferClick(context, response, offer, actionType);
                            if (onTaskCompletedListener != null)
                                onTaskCompletedListener.onTaskCompleted(response.getResponse());
                            return;
                        }
                        catch (Exception e)
                        {
                            Log.d("ServerRequestManager: Unexpected exception caught while finalizing SaveOfferClick request.");
                            e.printStackTrace();
                        }
                    }
                    // A failed request, a null Response or a handler exception each report
                    // actionType as complete, and the listener gets null.
                    SDKResultManager.actionComplete(actionType);
                    if (onTaskCompletedListener != null)
                        onTaskCompletedListener.onTaskCompleted(null);
                }
            });

            // As in nonRewardSaveOfferClick, a null actionType means createSession reports nothing
            // if the session cannot be queued.
            createSession(SDKResult.ACTION_COMPLETE, actionType);
            AsyncTaskManager.getInstance().executeRequest(request);
        }
        catch(Exception e)
        {
            Log.d("ServerRequestManager: Unexpected exception caught while executing SaveOfferClick request.", e);
            // Failures to build or queue are also reported as complete; the listener is not
            // called.
            SDKResultManager.actionComplete(actionType);
        }
    }


}
