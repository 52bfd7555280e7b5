package com.nativex.monetization.communication;

import android.app.ActivityManager;
import android.content.Context;

import com.nativex.advertiser.NetworkConnectionManager;
import com.nativex.common.HTTPServiceManager;
import com.nativex.common.Log;
import com.nativex.common.OnBaseTaskCompletedListener;
import com.nativex.common.Request;
import com.nativex.monetization.interfaces.IAsyncTaskManager;
import com.nativex.monetization.manager.MonetizationSharedDataManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class manages a single thread for all requests made through the SDK. 
 * It checks network connection before executing tasks, and buffers requests 
 * until the network is connected. Once network is connected and application
 * is in foreground all buffered requests are sent to the Restful API service
 */
public class AsyncTaskManager implements IAsyncTaskManager
{
	/**
	 * The only instance of this class
	 */
	private static AsyncTaskManager instance = null;
	/**
	 * A new BaseAsyncTask is created with each task submitted to this class
	 */
	private BaseAsyncTask task = null;
	/**
	 * List of requests that are to be executed
	 */
	private List<Request> requests = null;
	/**
	 * Listener that executes any requests buffered while the previous task was running
	 */
	private OnBaseTaskCompletedListener onTaskCompleted = new OnBaseTaskCompletedListener() {
		
		@Override
		public void taskCompleted(int tasksExecuted) {
			// requests is null after release(), so this check keeps a late completion from
			// touching the list; an empty buffer ends the chain of batches.
			if (requests!=null && requests.size()>0)
			{
				executeTasks();
			}
		}
	};
	
	/**
	 * Protected so getInstance() creates the shared instance; the buffer starts empty, not null.
	 */
	protected AsyncTaskManager() {
		requests = new ArrayList<Request>();
	}
	
	/**
	 * Cancels all current and pending server requests.
	 */
	public static void cancelRequests() {
		cancelRequests(true);
	}
	
	/**
	 * Cancels all pending requests, if cancelTask=true it cancels the running request, otherwise
	 * it keeps the running request for processing.
	 * 
	 * @param cancelTask
	 */
	public static void cancelRequests(boolean cancelTask) {
		// instance is null before getInstance() or after release(), so there may be nothing to
		// clear.
		if (instance != null && instance.requests != null) {
			instance.requests.clear();
		}
		// With false the running batch keeps its listener, but the buffer was just cleared, so
		// completion only resubmits requests added afterwards.
		if (cancelTask) {
			// Prevents the remaining requests of the running task from being executed.
			BaseAsyncTask.cancelTask();
			// Don't send results to the listener that enqueued the task.
			BaseAsyncTask.setOnTaskCompletedListener(null);
		}
	}

	/**
	 * Singleton 
	 * @return instance
	 */
	public synchronized static AsyncTaskManager getInstance()
	{
		if (instance==null)
		{
			instance = new AsyncTaskManager();
		}
		
		return instance;
	}

	/**
	 * Executes the request immediately
	 * @param request Request to be executed
	 * @return true if the request was submitted for execution, false otherwise
	 */
	@Override
	public boolean executeImmediate(Request request) {
		return executeImmediate(request, onTaskCompleted);
	}
	
    /**
	 * Executes the request immediately
	 * @param request Request to be executed
	 * @return true if the request was submitted for execution, false otherwise
	 */
	public boolean executeImmediate(Request request, OnBaseTaskCompletedListener listener) {
		try
		{
			HTTPServiceManager restServiceManager;
			
			// A request carrying its own HTTP client is sent with it; all others use a default
			// manager.
			if (request.getHttpClient() != null)
			{
				restServiceManager = new HTTPServiceManager(request.getHttpClient());
			}
			else
			{
				restServiceManager = new HTTPServiceManager();
			}
			
			task = new BaseAsyncTask(restServiceManager);
			// The listener is static and shared by every task, so a null here leaves whatever
			// listener was last set in place.
			if (listener != null) {
				BaseAsyncTask.setOnTaskCompletedListener(listener);
			}
			// Unlike executeTasks(), this skips the network, foreground and status checks.
			// Creating the task above also resets the shared status to PENDING and clears the
			// cancel flag for every task, including one already running.
			task.execute(request);
			task = null;
		}
		catch(Exception ex)
		{
			Log.e("AsyncTaskManager: Unexpected exception while executing immediate task");
			ex.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Executes a single request. If the network is not connected, or the application is not in the foreground
	 * it buffers the request until both conditions are met
	 * @param request Request to execute
	 * @return true if the buffered requests were submitted for execution, false otherwise
	 */
	@Override
	public boolean executeRequest(Request request) {
		
		if (request==null)
		{
			return false;
		}
		
		// Added before the checks, so the request stays buffered if they fail.
		requests.add(request);
		
		return executeTasks();
	}
	
	/**
	 * Checks current state of network and application. If both the network is connected and the 
	 * application is in the foreground, executes all requests in the requests list. Otherwise, 
	 * requests are buffered onto the requests list
	 *
	 * @return true if tasks were executed, false otherwise
	 */ 
	@Override
	public boolean executeTasks()
	{
		
		// status is shared by all tasks; while a batch runs, new requests stay buffered and
		// onTaskCompleted sends them once onPostExecute sets PENDING again.
		if (NetworkConnectionManager.getInstance().isConnected() && isApplicationInForeground() &&
			BaseAsyncTask.status==BaseAsyncTask.STATUS.PENDING)
		{
			task = new BaseAsyncTask(new HTTPServiceManager());
			// The array is a copy, so clearing the list below does not alter the arguments handed
			// to the task.
			Request[] reqs = new Request[requests.size()];
			for(int i=0; i<requests.size(); i++)
			{
				reqs[i] = requests.get(i);
				
			}
			
			BaseAsyncTask.setOnTaskCompletedListener(onTaskCompleted);
			task.execute(reqs);				
			task = null;
			
			// Cleared only after hand-off; anything added later goes to the next batch.
			requests.clear();
			
			return true;
		}
	
		return false;
	}
	
	/**
	 * Checks current importance of the application to determine whether the application
	 * is in the foreground
	 * @return true if a foreground process of this package is running, false otherwise
	 */
	protected boolean isApplicationInForeground() 
	{
		try {
			Context context = MonetizationSharedDataManager.getContext();
			// A null context or service throws here and is caught below, giving false.
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
			if (appProcesses == null) {
				return false;
			}
			final String packageName = context.getPackageName();
			Iterator<ActivityManager.RunningAppProcessInfo> iterator = appProcesses.iterator();
			while (iterator.hasNext()) {
				ActivityManager.RunningAppProcessInfo appProcess = iterator.next();
				// Only a process named exactly like the package counts; other processes of the app
				// do not.
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
					appProcess.processName.equals(packageName)) {
					return true;
				}
			}
		} catch (Exception e) {
			Log.e("AsyncTaskManager: Unexpected exception while checking if the application is in foreground");
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Releases this manager and cancels the running task
	 */
	@Override
	public void release() {
		this.release(true);
	}
	
	/**
	 * Release will:
	 * 1) Cancel all pending tasks, and optionally cancel any running task.
	 * 2) Release the NetworkConnectionManager's instance.
	 * 3) Release the AsyncTaskManager's instance.
	 * 
	 * @param cancelTask
	 */
	public void release(boolean cancelTask) {
		cancelRequests(cancelTask);
		NetworkConnectionManager.release();
		// After this, getInstance() builds a fresh manager; this object's buffer is gone.
		this.requests = null;
		instance = null;
	}
}
