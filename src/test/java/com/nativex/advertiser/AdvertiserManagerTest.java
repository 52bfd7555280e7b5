/*
 * Checks that AdvertiserManager.appWasRun posts the app id and device ids to the server and that
 * ExternalTrackingManager is enabled or disabled from the device's stored first-run date. Each
 * test gets a fresh NativeXServer and releases AdvertiserManager afterwards, and the first test
 * shows that release turns tracking off. Because appWasRun returns before its request completes,
 * progress is watched in the "com.nativex.advertiser" preferences or through the tracking debug
 * listener.
 */
package com.nativex.advertiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dalbelio.Await;
import com.nativex.common.ExternalTrackingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.nativex.NativeXServer;

@RunWith(RobolectricTestRunner.class)
public class AdvertiserManagerTest {
	private NativeXServer server;

	@Before
	public void startServer() {
		// The SDK keeps its preferences statically; an earlier test's application must not linger.
		com.nativex.monetization.manager.SharedPreferenceManager.release();
		// A new server per test, so request lists such as "AppWasRunV2/Put" start empty.
		server = NativeXServer.start();
	}

	@After
	public void stop() {
		// Release also disables external tracking, so an enabled state cannot carry into the next
		// test.
		AdvertiserManager.release();
		server.stop();
	}

	@Test
	public void appWasRunReachesTheServerAndStartsTracking() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdvertiserManager.initialize(activity, true);
		AdvertiserManager.appWasRun(4711);

		final SharedPreferences prefs = activity.getSharedPreferences("com.nativex.advertiser", Context.MODE_PRIVATE);
		// The last-track time is written only once tracking has run, so it serves as the signal
		// that the whole appWasRun round trip has finished.
		Await.until(() -> prefs.getLong("ExternalTrackingLastTrackTime", -1) > 0);

		// The first recorded call to that endpoint, the only one this test makes.
		NativeXServer.Call call = server.requests("AppWasRunV2/Put").get(0);
		assertEquals("POST", call.method);
		assertEquals(4711, call.json().get("AppId").getAsInt());
		// At least one device identifier must be sent.
		assertTrue(call.json().getAsJsonArray("UDIDs").size() > 0);
		// A new device: its first run is stored as the start of the tracking window.
		assertTrue(prefs.getLong("ExternalTrackingDeviceDate", -1) > 0);
		assertTrue(ExternalTrackingManager.isEnabled());
		AdvertiserManager.release();
		assertFalse(ExternalTrackingManager.isEnabled());
	}

	@Test
	public void aKnownDeviceOutsideItsTrackingWindowIsNotTracked() throws Exception {
		final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
		// Every tracking decision reaches the listener as one message, so the message count shows
		// how many appWasRun calls have completed.
		ExternalTrackingManager.setDebugListener(messages::add);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdvertiserManager.initialize(activity, true);
		AdvertiserManager.appWasRun(4711);
		Await.until(() -> messages.size() == 1);
		assertTrue(ExternalTrackingManager.isEnabled());

		// The first run was 8 days ago; the server allows 7.
		SharedPreferences prefs = activity.getSharedPreferences("com.nativex.advertiser", Context.MODE_PRIVATE);
		// Eight DAY_MILLIS before now moves the first-run date one day past the seven-day window;
		// commit writes it synchronously, before the next run reads it.
		prefs.edit().putLong("ExternalTrackingDeviceDate", System.currentTimeMillis() - 8 * ExternalTrackingManager.DAY_MILLIS).commit();
		AdvertiserManager.appWasRun(4711);
		Await.until(() -> messages.size() == 2);
		// The second run's decision, at index 1, must be "Disabled".
		assertEquals("Disabled", messages.get(1));
		assertFalse(ExternalTrackingManager.isEnabled());
		// The listener is static; clearing it keeps later tests from writing into this list.
		ExternalTrackingManager.setDebugListener(null);
	}
}
