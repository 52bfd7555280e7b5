/*
 * Decides whether the client can reach a usable datacenter and broadcasts changes to that state. A
 * network change or startMonitoring runs checkConnectivity on the main thread, which starts
 * CheckConnectivityTask. The task calls the API init (its test machines are cached for five
 * minutes), copies server flags into VoxelSDK, passes initial campaigns to the AdManager and keeps
 * the test machines. startLatencyTest then starts one native latency test per machine and
 * schedules a timeout. onLatencyTestComplete gathers the results, ranks datacenters by average
 * latency, sets the connectable state and reports the averages to the server; isChecking marks a
 * round in progress.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.api.model.InitResponse;
import com.belriza.api.model.InitResponse.TestMachine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.FROYO)
public class ConnectionMonitor {
	private static final String TAG = ConnectionMonitor.class.getSimpleName();
	/**
	 * Within this window, checks reuse the cached test machines instead of calling init again.
	 */
	private static final int TEST_MACHINES_CACHE_TIME = 1000 * 60 * 5; // 5 minutes, in milliseconds
	/**
	 * Results arriving before 250 ms wait for all tests to finish; the timeout at twice this (500
	 * ms) forces a ranking.
	 */
	private static final int MIN_TEST_TIME = 250;
	/**
	 * Datacenters whose average is above this are left out of the ranking.
	 */
	private static final int MAX_ALLOWED_LATENCY = 150;
	
	/**
	 * Bound to the main looper, so every posted runnable runs on the main thread.
	 */
	private Handler handler;
	private int numTestsCompleted;
	private int numTestsTotal; 
	private long startTime;
	
	protected boolean isChecking;
	protected int minimumLatency;
	
	protected List<String> bestDatacenters;
	protected List<TestMachine> testMachines;
	
	protected boolean isConnectable;
	protected boolean firstOnline;
	protected long testMachinesFetchTime;
	protected boolean isRunningBackgroundTask;
	
	/**
	 * Ids of running native tests. They are added on the background thread and destroyed in a
	 * main-thread runnable, hence the lock on the list.
	 */
	private List<Integer> latencyTesters; 
	
	/**
	 * On a connected network this checks now and also schedules a check 100 ms later, replacing
	 * any pending one; startLatencyTest ignores the extra call while a round runs. On a disconnect
	 * the state becomes not connectable at once.
	 */
	private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cm.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					Log.i(TAG, "Network changed, connectable");
					
					handler.removeCallbacks(checkConnectivityRunnable);
					handler.postDelayed(checkConnectivityRunnable, 100);
					checkConnectivity();
				} else {
					Log.i(TAG, "Network disconnected");
					setConnectable(false);
				}
			}
		}
	};
	
	private Runnable checkConnectivityRunnable = new Runnable() {
		@Override
		public void run() {
			checkConnectivity();
		}
	};
	
	public ConnectionMonitor() {
		bestDatacenters = new ArrayList<String>();
		latencyTesters = new ArrayList<Integer>();
		isConnectable = false;
		isChecking = false;
		handler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * Reposts itself to the main thread, where AsyncTask.execute must be called.
	 */
	protected void checkConnectivity() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// Perform this on the main thread only
			handler.post(new Runnable() {
				@Override
				public void run() {
					checkConnectivity();
				}
			});
			return;
		}
		
		isRunningBackgroundTask = true;
		CheckConnectivityTask task = new CheckConnectivityTask();
		task.execute();
		
		Context context = VoxelSDK.getAppContext();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				// Reports the network type in lowercase, e.g. "WIFI" becomes "wifi". A
				// SecurityException from a missing network-state permission is swallowed so the
				// check still runs.
				VoxelSDK.getApiClient().setConnectivity(info.getTypeName().toLowerCase(Locale.ENGLISH));
			}
		} catch (SecurityException e) {
			// ignored
		}
	}
	
	public List<String> getBestDatacenters() {
		return bestDatacenters;
	}
	
	public int getMinimumLatency() {
		return minimumLatency;
	}
	
	public boolean isConnectable() {
		return isConnectable;
	}
	
	/**
	 * Reports the result of a single TCP latency test. Called with a null host
	 * once the test time has run out.
	 * @param datacenter datacenter of the tested machine
	 * @param host host of the tested machine
	 * @param result measured latency
	 */
	public void onLatencyTestComplete(String datacenter, String host, int result) {
		// Results arriving after a round has ended are ignored.
		if (!isChecking) {
			return;
		}
		
		TestMachine machine = null;
		// Matches by host only; the timeout call passes a null host and so leaves machine null.
		for (TestMachine candidate : testMachines) {
			if (candidate.getHost().equals(host)) {
				machine = candidate;
				break;
			}
		}
		
		if (machine != null) {
			++numTestsCompleted;
			machine.setLatency(result);
		} else if (host != null) {
			Log.e(TAG, "Could not find machine for host: " + host + ", dc: " + datacenter);
			Log.i(TAG, "All machines: " + testMachines);
			return;
		}
		
		// Past 250 ms, any single result triggers the ranking even with tests still outstanding.
		if (System.currentTimeMillis() - startTime < MIN_TEST_TIME && numTestsCompleted < numTestsTotal) {
			return;
		}
		
		Set<String> rawDcList = new HashSet<String>();
		for (TestMachine m : testMachines) {
			rawDcList.add(m.getDatacenter());
		}
		List<String> dcList = new ArrayList<String>(rawDcList);
		
		int lowestLatency = Integer.MAX_VALUE;
		int[] values = new int[dcList.size()];
		int[] counts = new int[dcList.size()];
		
		for (TestMachine m : testMachines) {
			// Zero means no result, since startLatencyTest resets every latency to 0.
			if (m.getLatency() == 0) {
				continue;
			}
			
			int index = dcList.indexOf(m.getDatacenter());
			values[index] += m.getLatency();
			counts[index]++;
			
			if (m.getLatency() < lowestLatency) {
				lowestLatency = m.getLatency();
			}
		}
		
		List<LatencyEntry> entries = new ArrayList<LatencyEntry>();
		for (int i = 0; i < dcList.size(); ++i) {
			// Averages use integer division: 90 and 120 ms in one datacenter give 210 / 2 = 105,
			// which is kept, while a lone 200 ms is dropped.
			if (counts[i] == 0 || values[i] == 0) {
				continue;
			}
			
			int average = values[i] / counts[i];
			if (average > MAX_ALLOWED_LATENCY) {
				continue;
			}
			
			LatencyEntry e = new LatencyEntry();
			e.datacenter = dcList.get(i);
			e.latency = average;
			entries.add(e);
		}
		
		// Sorts by ascending latency, with ties broken by datacenter name.
		Collections.sort(entries);
		
		bestDatacenters.clear();
		Map<String, Integer> datacenterLatencies = new HashMap<String, Integer>();
		for (LatencyEntry e : entries) {
			bestDatacenters.add(e.datacenter);
			datacenterLatencies.put(e.datacenter, e.latency);
		}
		
		// This is the lowest single machine latency, even from a dropped datacenter; it stays
		// Integer.MAX_VALUE when no machine reported.
		minimumLatency = lowestLatency;
		
		Log.v(TAG, "preferred datacenters: " + bestDatacenters);
		// setConnectable also clears isChecking, so the timeout and late results return early.
		setConnectable(!bestDatacenters.isEmpty());
		
		if (!isConnectable) {
			// Zeroing the fetch time makes the next check call init again instead of reusing these
			// machines.
			testMachinesFetchTime = 0;
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (latencyTesters) {
					for (int tester : latencyTesters) {
						native_cm_latency_destroy(tester);
					}
					latencyTesters.clear();
				}
			}
		});
		
		// The per-datacenter averages are sent to the server off the main thread.
		new PostTestCompletionTask().execute(datacenterLatencies);
	}
	
	/**
	 * Broadcasts only when the state changes, but always ends the current round. It is called from
	 * background threads too.
	 */
	protected void setConnectable(boolean connectable) {
		boolean isNew = connectable != isConnectable;
		
		isConnectable = connectable;
		isChecking = false;
		
		if (isNew) {
			Intent intent = new Intent();
			intent.setAction(VoxelSDK.ACTION_CONNECTIVITY_CHANGED);
			VoxelSDK.getAppContext().sendBroadcast(intent);
		}
	}
	
	/**
	 * Does nothing during a round or before any machines are loaded. A zero id from the native
	 * start is not kept for destroy.
	 */
	protected void startLatencyTest() {
		if (isChecking || testMachines == null) {
			return;
		}
		
		isChecking = true;
		startTime = System.currentTimeMillis();
		numTestsCompleted = 0;
		numTestsTotal = testMachines.size(); 
		
		synchronized (latencyTesters) {
			latencyTesters.clear();
			for (TestMachine machine : testMachines) {
				machine.setLatency(0);
				int latencyId = native_cm_latency_test(machine.getDatacenter(), machine.getHost(), machine.getPort());
				if (latencyId != 0) {
					latencyTesters.add(latencyId);
				}
			}
			
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onLatencyTestComplete(null, null, 0);
				}
			}, MIN_TEST_TIME * 2);
		}
	}
	
	public void startMonitoring(Context c) {
		c.registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		checkConnectivity();
	}
	
	public void stopMonitoring() {
		VoxelSDK.getAppContext().unregisterReceiver(networkChangeReceiver);
	}
	
	private class CheckConnectivityTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Calls init again when there are no machines or the cache has expired; otherwise it
			// goes straight to a latency test with the cached machines.
			if (testMachines == null ||
					System.currentTimeMillis() - testMachinesFetchTime > TEST_MACHINES_CACHE_TIME) {
				InitResponse init = null;
				try {
					Context context = VoxelSDK.getAppContext();
					init = VoxelSDK.getApiClient().init(DeviceInfo.getCurrentDevice(context),
							VoxelSDK.VERSION, DeviceInfo.getCurrentOrientation(context));
				} catch (IOException e) {
					setConnectable(false);
					Log.v(TAG, "Could not initialize");
					return null;
				} catch (Exception e) {
					setConnectable(false);
					Log.v(TAG, "Could not initialize", e);
					return null;
				}
				
				// On a server failure, another check is scheduled 10 seconds later.
				if (!init.isSuccess()) {
					handler.postDelayed(checkConnectivityRunnable, 10000);
					setConnectable(false);
					Log.v(TAG, "Server failed, checking later");
					return null;
				}
				
				// The flags are stored before the enabled check, so a disabled response still
				// updates serverEnabled and fetchAds.
				VoxelSDK.blurEnabled = init.isBlurEnabled();
				VoxelSDK.serverEnabled = init.isEnabled();
				VoxelSDK.fetchAds = init.isAdFetchingEnabled();
				
				if (!init.isEnabled()) {
					setConnectable(false);
					Log.v(TAG, "Server disabled client");
					return null;
				}
				
				VoxelSDK.getAdManager().setDisabledCampaigns(init.getDisabledCampaigns());
				Iterator<CampaignInfo> it = init.getCampaigns().iterator();
				while (it.hasNext()) {
					VoxelSDK.getAdManager().addCampaign(it.next());
				}
				
				List<TestMachine> machines = init.getTestMachines();
				testMachinesFetchTime = System.currentTimeMillis();
				
				// When the server skips the test, the client is connectable at once and the cached
				// machines are left unchanged.
				if (!init.shouldTestLatency()) {
					setConnectable(true);
					Log.d(TAG, "Server indicates latency test should be skipped");
					return null;
				}
				
				if (machines == null || machines.size() == 0) {
					setConnectable(false);
					Log.d(TAG, "Server did not return any test machines");
					return null;
				}
				
				testMachines = machines;
			}
			
			// The flag is cleared here and again in onPostExecute.
			if (testMachines != null) {
				startLatencyTest();
				isRunningBackgroundTask = false;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			isRunningBackgroundTask = false;
		}
	}
	
	// Latency test native methods
	private native int native_cm_latency_test(String datacenter, String host, int port);
	private native void native_cm_latency_destroy(int id);
	
	static class LatencyEntry implements Comparable<LatencyEntry> {
		String datacenter;
		int latency;
		
		@Override
		public int compareTo(LatencyEntry other) {
			return latency == other.latency ?
					datacenter.compareTo(other.datacenter) :
						latency < other.latency ? -1 : 1; 
		}
	}
	
	/**
	 * Sends the connectable state and the per-datacenter averages; IO errors are dropped.
	 */
	private class PostTestCompletionTask extends AsyncTask<Map<String,Integer>, Void, Void> {
		@Override
		protected Void doInBackground(Map<String, Integer>... params) {
			if (params[0] != null) {
				try {
					VoxelSDK.getApiClient().latencyComplete(isConnectable, params[0]);
				} catch (IOException e) {
					// ignored
				}
			}
			return null;
		}
	}
}
