/*
 * Runs the game's Twitter sign-in and posting against a local API server. A connect opens the
 * authorisation page as a browser intent. The test fetches that page without following redirects
 * and passes its Location header to the callback activity, which completes the sign-in. Engine
 * callbacks arrive asynchronously, so results are awaited by prefix. Each test starts signed out
 * with a cleared call log, and the server's post-failure switch is reset afterwards.
 */
package com.dalbelio.doodleeverything;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.dalbelio.Await;
import com.dalbelio.twitter.CallbackActivity;
import com.twitter.api.TwitterApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import stubs.device.Device;
import stubs.engine.EngineCalls;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
	private Device device;
	private GameActivity game;
	private GameService service;
	private TwitterApiServer server;

	@Before
	public void start() throws Exception {
		device = new Device();
		game = device.launch();
		service = device.service();
		server = TwitterApiServer.start();
		// Signs out any session a previous test left; the log is cleared after this call so
		// anything it records is not read as a test's callback.
		service.disconnectTwitter();
		EngineCalls.clear();
	}

	@After
	public void serverAnswersAgain() {
		server.setFailPosts(false);
	}

	/** Waits for the authorisation page that the game opens in the browser. */
	private Intent awaitBrowser() throws InterruptedException {
		// Pumps the device until the browser intent is queued, since the service opens it only
		// after asynchronous work; get then removes it from the queue.
		Await.until(device::pump, () -> shadowOf(game).peekNextStartedActivity() != null);
		return shadowOf(game).getNextStartedActivity();
	}

	/** Plays the browser and the user: the user allows the game, and the page sends them back. */
	private void allowInBrowser() throws Exception {
		Intent browser = awaitBrowser();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// The redirect target is what the browser would open next, so it is read from the header
		// instead of being followed.
		page.setInstanceFollowRedirects(false);
		Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
		// The redirect must resolve to the callback activity through the app's intent filters, or
		// the user could not come back to the game.
		assertEquals(CallbackActivity.class.getName(),
				game.getPackageManager().resolveActivity(back, 0).activityInfo.name);
		// Only created: the activity finishes in onCreate (a device does not resume it then).
		Robolectric.buildActivity(CallbackActivity.class, back).create();
	}

	@Test
	public void connectThenTweet() throws Exception {
		service.connectTwitter(1);
		allowInBrowser();
		assertEquals("connectTwitterCallback opaque=1 connected=true id=" + TwitterApiServer.USER_ID,
				Await.engineCall(device, "connectTwitterCallback opaque=1"));
		assertTrue(service.isConnectedTwitter());

		service.shareTwitter("Found a dragon", 2);
		assertEquals("shareTwitterCallback opaque=2 shared=true", Await.engineCall(device, "shareTwitterCallback opaque=2"));
		// The server records the statuses posted to it, which shows the text was really sent.
		assertTrue(server.statuses().contains("Found a dragon"));
	}

	@Test
	public void connectAndShareTweetsOnceSignedIn() throws Exception {
		service.connectAndShareTwitter("Found a unicorn", 3);
		allowInBrowser();
		assertEquals("shareTwitterCallback opaque=3 shared=true", Await.engineCall(device, "shareTwitterCallback opaque=3"));
		assertTrue(server.statuses().contains("Found a unicorn"));
		// A combined connect-and-share answers only with the share callback and sends no connect
		// callback.
		assertTrue(EngineCalls.named("connectTwitterCallback").isEmpty());
	}

	@Test
	public void leavingTheBrowserWithoutAllowingFailsTheConnect() throws Exception {
		service.connectTwitter(4);
		awaitBrowser();
		// Coming back to the game without going through the callback activity makes the pending
		// connect fail with a null id.
		device.activity().pause().resume();
		device.pump();
		assertEquals("connectTwitterCallback opaque=4 connected=false id=null", Await.engineCall(device, "connectTwitterCallback opaque=4"));
		assertFalse(service.isConnectedTwitter());
	}

	@Test
	public void followCheckAnswersSignedInAndOut() throws Exception {
		service.connectTwitter(5);
		allowInBrowser();
		Await.engineCall(device, "connectTwitterCallback opaque=5");
		service.checkFollowTwitter("doodlegame", 6);
		assertEquals("checkFollowTwitterCallback opaque=6 follows=true where=", Await.engineCall(device, "checkFollowTwitterCallback opaque=6"));
		// With the server reporting no follow, the reason appears in where=; once signed out, the
		// same check answers invalid request.
		server.setNotFollowing("doodlegame", true);
		service.checkFollowTwitter("doodlegame", 7);
		assertEquals("checkFollowTwitterCallback opaque=7 follows=false where=user not follow",
				Await.engineCall(device, "checkFollowTwitterCallback opaque=7"));

		service.disconnectTwitter();
		assertFalse(service.isConnectedTwitter());
		service.checkFollowTwitter("doodlegame", 8);
		assertEquals("checkFollowTwitterCallback opaque=8 follows=false where=invalid request",
				Await.engineCall(device, "checkFollowTwitterCallback opaque=8"));
	}

	@Test
	public void connectAfterAFailedTweetIsAnsweredAsConnect() throws Exception {
		service.connectTwitter(9);
		allowInBrowser();
		Await.engineCall(device, "connectTwitterCallback opaque=9");
		// After a post fails, a new connect still reports through the connect callback, not as a
		// retry of the failed share.
		server.setFailPosts(true);
		service.shareTwitter("Rejected", 10);
		assertEquals("shareTwitterCallback opaque=10 shared=false", Await.engineCall(device, "shareTwitterCallback opaque=10"));
		service.connectTwitter(11);
		allowInBrowser();
		assertEquals("connectTwitterCallback opaque=11 connected=true id=" + TwitterApiServer.USER_ID,
				Await.engineCall(device, "connectTwitterCallback opaque=11"));
	}
}
