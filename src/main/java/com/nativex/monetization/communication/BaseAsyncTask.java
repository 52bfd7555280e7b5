package com.nativex.monetization.communication;

import android.os.AsyncTask;

import com.nativex.common.IHTTPServiceManager;
import com.nativex.common.Log;
import com.nativex.common.OnBaseTaskCompletedListener;
import com.nativex.common.Request;
import com.nativex.common.Response;
import com.nativex.monetization.communication.requests.EndSessionRequest;

/**
 * This class executes the request sequentially on the AsyncTask's thread
 */
public class BaseAsyncTask extends AsyncTask<Request, BaseAsyncTask.PostProgressHolder, Integer>
{
	/**
	 * Helper class used to pass back data to the UI thread
	 */
	public class PostProgressHolder
	{
		Request request;
		Response response;
		boolean success = false;
	}
	
	/**
	 * enum representing different states of this object
	 */
	public enum STATUS
	{
		PENDING,RUNNING
	};
	
	/**
	 * Current status
	 */
	public static STATUS status = STATUS.PENDING;
	
	private IHTTPServiceManager restServiceManager = null;
	/**
	 * Static, so cancelling affects whichever task is running, and any new task clears it.
	 */
	private static volatile boolean cancel = false;
	/**
	 * One listener for all tasks; the last setter wins.
	 */
	private static OnBaseTaskCompletedListener listener = null;
	
	public BaseAsyncTask(IHTTPServiceManager serviceManager)
	{
		// Resets shared state for every task, not just this one.
		status = STATUS.PENDING;
		restServiceManager = serviceManager;
		cancel = false;
	}
	
	/*
	 * Skips the remaining requests of the running task, except end-session requests. The flag is
	 * reset when a new task is created. It is best to call AsyncTaskManager#cancelRequests rather
	 * than calling this directly.
	 */
	public static void cancelTask() {
		cancel = true;
	}
	
	public static void setOnTaskCompletedListener(OnBaseTaskCompletedListener listener) {
		BaseAsyncTask.listener = listener;
	}
	
	@Override
	protected Integer doInBackground(Request... requests)
	{
		// Set on the background thread; onPostExecute sets PENDING again on the UI thread.
		status = STATUS.RUNNING;
		
		int successCount = 0;
		
		try
		{
			if (requests==null)
			{
				return successCount;
			}
			
			for (Request request : requests)
			{
				Response response = null;
				
				// End-session requests are still sent after a cancel; every other remaining
				// request is skipped without a callback.
				if(cancel && !(request instanceof EndSessionRequest))
				{
					continue;
				}
				
				try
				{
					// A request that declines to run still gets its listener called, with success
					// false and no response.
					if (!request.shouldExecute()) {
						// need to call the listener, but we don't have a response, so just pass null
						PostProgressHolder holder = new PostProgressHolder();
						holder.request = request;
						holder.response = null;
						holder.success = false;
						publishProgress(holder);
						continue;
					}
					
					/*
					 * generate request JSON
					 */
					request.generateRequest();
					Log.d(request.getRequestType() + " request URL -> " + request.getUrl());
					Log.d(request.getRequestType() + " request body -> " + request.getRequest());
					
					request.preExecute();
					response = restServiceManager.execute(request);
					// Not reached if execute throws, so postExecute runs only after a returned
					// response.
					request.postExecute();
					
					if(response != null) {
						Log.d(request.getRequestType() + " response body -> " + response.getResponse());
					} else{
						Log.d("Response is null.");
					}

					PostProgressHolder holder = new PostProgressHolder();
					holder.request = request;
					holder.response = response;
					
					int resStatus = response.getStatusCode();
					Log.d(request.getRequestType() + " request status -> " + response.getStatus());
					// 2xx and 3xx count as success: 302 succeeds, 404 fails.
					if (resStatus>=200 && resStatus<400)
					{
						successCount++;
						holder.success = true;
					}
					else
					{
						holder.success = false;
					}
					
					// report this request's result to onProgressUpdate on the UI thread
					publishProgress(holder);
				}
				catch(Exception ex)
				{
					// A failure here is reported to that request's listener and the loop moves on
					// to the next request.
					Log.d("BaseAsyncTask.doInBackground: " + request.getRequestType() + " request failed. IOException.");
					String responseData = (response!=null) ? response.getResponse() : "null";
					Log.d("BaseAsyncTask.doInBackground: response body ->" + responseData);
                    ex.printStackTrace();
					PostProgressHolder holder = new PostProgressHolder();
					holder.request = request;
					holder.success = false;
					holder.response = null;
					publishProgress(holder);
				}
			}
		}
		catch(Exception ex)
		{
			// an unexpected failure stops processing of the remaining requests
			Log.e("BaseAsyncTask: Unexpected exception caught in doInBackground()", ex);
		}
		finally
		{
			// Runs even on the early return for null input.
			try {
				// OK - we've finished, make sure all native resources are released before returning 
				restServiceManager.release();
			} catch(Exception ex) {
				Log.w("BaseAsyncTask: Unexpected exception caught while releasing RestServiceManager.", ex);
			}
		}
		
		restServiceManager = null;
		
		return successCount;
	}

	@Override
	protected void onPostExecute(Integer tasksExecuted) {
		// Set before the listener runs so that its executeTasks() call can start the next batch.
		status = STATUS.PENDING;
		
		// notify the listener of the number of successful requests
		try 
		{
			Log.d("BaseAsyncTask.onPostExecute(): " + tasksExecuted + " tasks executed successfully.");
			
			if (listener!=null) {
				listener.taskCompleted(tasksExecuted);
			}
		} catch(Exception ex) {
			Log.d("BaseAsyncTask: Unexpected exception caught in onPostExecute()");
			ex.printStackTrace();
		}
	}

	@Override
	protected void onProgressUpdate(PostProgressHolder... postHolder) {
		try
		{
			// Each publishProgress call passes one holder, so only the first is read.
			if (postHolder.length>0)
			{
				// call the callback listener that initiated the request
				postHolder[0].request.executeListener(postHolder[0].success, postHolder[0].response);
			}
		} catch(Exception ex) {
			Log.d("BaseAsyncTask: Unexpected exception caught in onProgressUpdate()");
			ex.printStackTrace();
		}
	}
	
}
