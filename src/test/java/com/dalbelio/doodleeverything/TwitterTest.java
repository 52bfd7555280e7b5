package com.dalbelio.doodleeverything;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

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
import java.util.List;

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
		service.disconnectTwitter();
		EngineCalls.clear();
	}

	@After
	public void serverAnswersAgain() {
		server.setFailPosts(false);
	}

	/** Waits for the engine call that starts with the given text (worker threads answer). */
	private String await(String prefix) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			device.pump();
			List<String> calls = EngineCalls.named(prefix);
			if (!calls.isEmpty()) {
				return calls.get(calls.size() - 1);
			}
			Thread.sleep(20);
		}
		fail("the engine got no " + prefix);
		return null;
	}

	/** Waits for the authorisation page that the game opens in the browser. */
	private Intent awaitBrowser() throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			device.pump();
			Intent started = shadowOf(game).getNextStartedActivity();
			if (started != null) {
				return started;
			}
			Thread.sleep(20);
		}
		fail("no browser was opened");
		return null;
	}

	/** Plays the browser and the user: the user allows the game, and the page sends them back. */
	private void allowInBrowser() throws Exception {
		Intent browser = awaitBrowser();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		page.setInstanceFollowRedirects(false);
		Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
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
				await("connectTwitterCallback opaque=1"));
		assertTrue(service.isConnectedTwitter());

		service.shareTwitter("Found a dragon", 2);
		assertEquals("shareTwitterCallback opaque=2 shared=true", await("shareTwitterCallback opaque=2"));
		assertTrue(server.statuses().contains("Found a dragon"));
	}

	@Test
	public void connectAndShareTweetsOnceSignedIn() throws Exception {
		service.connectAndShareTwitter("Found a unicorn", 3);
		allowInBrowser();
		assertEquals("shareTwitterCallback opaque=3 shared=true", await("shareTwitterCallback opaque=3"));
		assertTrue(server.statuses().contains("Found a unicorn"));
		assertTrue(EngineCalls.named("connectTwitterCallback").isEmpty());
	}

	@Test
	public void leavingTheBrowserWithoutAllowingFailsTheConnect() throws Exception {
		service.connectTwitter(4);
		awaitBrowser();
		device.activity().pause().resume();
		device.pump();
		assertEquals("connectTwitterCallback opaque=4 connected=false id=null", await("connectTwitterCallback opaque=4"));
		assertFalse(service.isConnectedTwitter());
	}

	@Test
	public void followCheckAnswersSignedInAndOut() throws Exception {
		service.connectTwitter(5);
		allowInBrowser();
		await("connectTwitterCallback opaque=5");
		service.checkFollowTwitter("doodlegame", 6);
		assertEquals("checkFollowTwitterCallback opaque=6 follows=true where=", await("checkFollowTwitterCallback opaque=6"));
		server.setNotFollowing("doodlegame", true);
		service.checkFollowTwitter("doodlegame", 7);
		assertEquals("checkFollowTwitterCallback opaque=7 follows=false where=user not follow",
				await("checkFollowTwitterCallback opaque=7"));

		service.disconnectTwitter();
		assertFalse(service.isConnectedTwitter());
		service.checkFollowTwitter("doodlegame", 8);
		assertEquals("checkFollowTwitterCallback opaque=8 follows=false where=invalid request",
				await("checkFollowTwitterCallback opaque=8"));
	}

	@Test
	public void connectAfterAFailedTweetIsAnsweredAsConnect() throws Exception {
		service.connectTwitter(9);
		allowInBrowser();
		await("connectTwitterCallback opaque=9");
		server.setFailPosts(true);
		service.shareTwitter("Rejected", 10);
		assertEquals("shareTwitterCallback opaque=10 shared=false", await("shareTwitterCallback opaque=10"));
		service.connectTwitter(11);
		allowInBrowser();
		assertEquals("connectTwitterCallback opaque=11 connected=true id=" + TwitterApiServer.USER_ID,
				await("connectTwitterCallback opaque=11"));
	}
}
