/*
 * Tests HTTPServiceManager's local status codes, AsyncRequestExecutor's callbacks, the offline
 * buffering of ServerRequestManager and session creation. Setup clears the static preferences,
 * network manager and batch status, starts a NativeXServer and initializes MonetizationManager
 * without the advertiser context. Request listeners write "success body" strings into delivered,
 * so the outcomes can be compared as one list.
 */
package com.nativex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dalbelio.Await;
import com.nativex.advertiser.AdvertiserSharedData;
import com.nativex.advertiser.NetworkConnectionManager;
import com.nativex.advertiser.communication.AsyncRequestExecutor;
import com.nativex.common.billingtracking.InAppBillingRequest;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.communication.BaseAsyncTask;
import com.nativex.monetization.communication.ServerRequestManager;
import com.nativex.monetization.communication.requests.ActionTakenRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.nativex.NativeXServer;

/** The shared HTTP path: HTTPServiceManager, AsyncRequestExecutor and the monetization queue. */
@RunWith(RobolectricTestRunner.class)
public class HttpPathTest {
	NativeXServer server;
	Activity activity;
	/**
	 * Synchronized because the listeners may run on background threads while the test thread reads
	 * the list.
	 */
	final List<String> delivered = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void start() {
		com.nativex.monetization.manager.SharedPreferenceManager.release();
		// Static connectivity state is dropped so that this test's shadowed network is the one
		// consulted.
		NetworkConnectionManager.release();
		// A batch whose completion went with an earlier test's looper must not hold this one back.
		BaseAsyncTask.status = BaseAsyncTask.STATUS.PENDING;
		server = NativeXServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Only the monetization half, so its queue must not depend on the advertiser's context.
		AdvertiserSharedData.setContext(null);
		// "user-1" and 4711 are fixed ids that also appear in the other NativeX tests.
		MonetizationManager.initialize(activity, "Doodle", 4711, "user-1", activity.getPackageName());
	}

	@After
	public void stop() {
		MonetizationManager.release();
		server.stop();
	}

	/**
	 * Appends "success body"; a null response prints as "null", so an unsent request shows as
	 * "false null".
	 */
	Request listened(Request request) {
		request.setListener((success, response) -> delivered.add(success + " " + (response == null ? null : response.getResponse())));
		return request;
	}

	@Test
	public void localFailuresAreStatusCodesAndServerStatusesPassThrough() throws Exception {
		HTTPServiceManager http = new HTTPServiceManager();
		// Local failures come back as negative status codes: -10 for a null request, -11 for no
		// URL, -12 for a non-http scheme and -2 for a request without a body.
		assertEquals(-10, http.execute(null).getStatusCode());
		ActionTakenRequest request = new ActionTakenRequest();
		assertEquals(-11, http.execute(request).getStatusCode());
		request.setUrl("ftp://127.0.0.1/x");
		assertEquals(-12, http.execute(request).getStatusCode());
		InAppBillingRequest noBody = new InAppBillingRequest();
		assertEquals(-2, http.execute(noBody).getStatusCode());

		// The server answers this path with "{}" and status 200 by default.
		request.setUrl(server.baseUrl() + "action/1");
		Response ok = http.execute(request);
		assertEquals(200, ok.getStatusCode());
		assertEquals("{}", ok.getResponse());
		// replyOnce affects only the next call; the 404 status and the body "gone" reach the
		// caller unchanged.
		server.replyOnce("action/1", 404, "gone");
		Response missing = http.execute(request);
		assertEquals(404, missing.getStatusCode());
		assertEquals("gone", missing.getResponse());
		http.release();
	}

	@Test
	public void executorReportsPreconditionsStatusAndBody() throws Exception {
		final List<String> completed = Collections.synchronizedList(new ArrayList<String>());
		// Not armed: failed at once, nothing sent, no completion callback.
		new AsyncRequestExecutor(listened(new InAppBillingRequest()), completed::add);
		// This request is armed with a URL, while the server is set to refuse its next call with
		// 500.
		ActionTakenRequest rejected = new ActionTakenRequest();
		rejected.setUrl(server.baseUrl() + "action/2");
		server.replyOnce("action/2", 500, "busy");
		new AsyncRequestExecutor(listened(rejected), completed::add);
		// Only the rejected request reaches the completion callback, so the wait is for one entry.
		Await.until(() -> completed.size() == 1);

		// Both listeners report failure with no response; the 500 body "busy" goes only to the
		// completion callback.
		assertEquals("[false null, false null]", delivered.toString());
		assertEquals("[busy]", completed.toString());
		// The unarmed billing request must never have been sent.
		assertTrue(server.requests("InAppPurchase").isEmpty());
	}

	@Test
	public void actionTakenWaitsForTheNetworkThenDeliversTheBody() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network makes the SDK treat the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		final List<String> results = Collections.synchronizedList(new ArrayList<String>());
		ServerRequestManager.getInstance().actionTaken(server.baseUrl() + "action/1000", activity, results::add);
		// Running the main looper's queued work proves that the request was held back and not just
		// slow.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.requests("action/").isEmpty());

		// Back online: the buffered request goes out with the next batch.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Connectivity alone does not send it; the pending batch goes out when
		// executePendingRequests is called.
		ServerRequestManager.getInstance().executePendingRequests();
		Await.until(() -> !results.isEmpty());
		assertEquals("[{}]", results.toString());
		// Action requests are sent as GET.
		assertEquals("GET", server.requests("action/1000").get(0).method);
	}

	@Test
	public void monetizationAloneOpensASession() throws Exception {
		final List<Boolean> sessions = Collections.synchronizedList(new ArrayList<Boolean>());
		// Only the success flag is recorded; one entry is expected per session attempt.
		MonetizationManager.createSession((success, offerWallEnabled, error) -> sessions.add(success));
		Await.until(() -> !sessions.isEmpty());
		assertEquals("[true]", sessions.toString());
	}
}
