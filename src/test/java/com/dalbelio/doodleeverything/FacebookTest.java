/*
 * Tests GameService's Facebook calls on a Device whose answerScreen plays the login screen, with
 * each answer to the engine read back from EngineCalls by its text prefix. GameService keeps its
 * FacebookImpl in a static field and Session keeps an active session, so start() clears both,
 * along with recorded engine calls, before launching the device; the after step turns login
 * failure off again. Await.engineCall pumps the device until a call with the wanted prefix arrives
 * and returns the last one.
 */
package com.dalbelio.doodleeverything;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalbelio.Await;
import com.facebook.AppEventsLogger;
import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;

import stubs.device.Device;
import stubs.engine.EngineCalls;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	/**
	 * Has a picture; the share at opaque 3 drops it and is answered shared=false.
	 */
	private static final String POST = "{\"message\":\"Found a dragon\",\"picture\":\"http://img.example/d.png\",\"link\":\"http://game.example\"}";

	private Device device;
	private GameService service;

	@Before
	public void start() throws Exception {
		EngineCalls.clear();
		// A new process: no session and no FacebookImpl left from an earlier test.
		Session.setActiveSession(null);
		// Reflection nulls the static FacebookImpl so the new device builds its own.
		Field impl = GameService.class.getDeclaredField("mFacebookImpl");
		impl.setAccessible(true);
		impl.set(null, null);
		device = new Device();
		device.launch();
		service = device.service();
	}

	@After
	public void loginWorksAgain() {
		Session.setLoginFails(false);
	}

	/** Connects through the login screen, where the user signs in. */
	private String connect(long opaque) throws InterruptedException {
		service.connectFacebook(opaque);
		// The screen answered must be the login one; only then is the connect callback awaited.
		assertEquals(Session.LOGIN_REQUEST_CODE, device.answerScreen().requestCode);
		return Await.engineCall(device, "connectFacebookCallback opaque=" + opaque);
	}

	@Test
	public void connectAnswersUserAndTokenAndStoresThem() throws Exception {
		String call = connect(1);
		String token = service.getSharedPreferences("facebookAccessToken");
		// The callback must carry the very id and token that were stored in preferences.
		assertEquals("connectFacebookCallback opaque=1 connected=true id=" + service.getSharedPreferences("facebookUserId")
				+ " token=" + token, call);
		assertFalse(token.isEmpty());
		assertTrue(service.isConnectedFacebook());
	}

	@Test
	public void shareNeedsPictureAndConnectAndShareConnectsFirst() throws Exception {
		// The user id comes back before the wall post's answer.
		Deque<Runnable> requests = new ArrayDeque<Runnable>();
		// push makes the queue last-in first-out, so popping runs the later request first and the
		// user id answers before the wall post.
		ShadowPausedAsyncTask.overrideExecutor(requests::push);
		service.connectAndShareFacebook(POST, 2);
		device.answerScreen();
		assertEquals(2, requests.size());
		while (!requests.isEmpty()) {
			// The held requests run here on the test thread; the executor is reset afterwards so
			// later tasks run normally.
			requests.pop().run();
		}
		ShadowPausedAsyncTask.overrideExecutor(null);
		assertEquals("shareFacebookCallback opaque=2 shared=true", Await.engineCall(device, "shareFacebookCallback opaque=2"));
		String connected = Await.engineCall(device, "connectFacebookCallback opaque=2");
		assertEquals("connectFacebookCallback opaque=2 connected=true id=" + service.getSharedPreferences("facebookUserId")
				+ " token=" + service.getSharedPreferences("facebookAccessToken"), connected);
		assertTrue(service.isConnectedFacebook());
		service.shareFacebook("{\"message\":\"m\",\"link\":\"http://game.example\"}", 3);
		assertEquals("shareFacebookCallback opaque=3 shared=false", Await.engineCall(device, "shareFacebookCallback opaque=3"));
		service.shareFacebook(POST, 4);
		assertEquals("shareFacebookCallback opaque=4 shared=true", Await.engineCall(device, "shareFacebookCallback opaque=4"));
	}

	@Test
	public void likeCheckFollowsTheUsersLikes() throws Exception {
		connect(5);
		Session.setLikedPage("http://facebook.example/doodlegame");
		service.checkLikeFacebook("http://facebook.example/doodlegame", 6);
		// Liked is true only for the page set as liked; "where" stays empty.
		assertEquals("checkLikeFacebookCallback opaque=6 liked=true where=", Await.engineCall(device, "checkLikeFacebookCallback opaque=6"));
		service.checkLikeFacebook("http://facebook.example/other", 7);
		assertEquals("checkLikeFacebookCallback opaque=7 liked=false where=", Await.engineCall(device, "checkLikeFacebookCallback opaque=7"));
	}

	@Test
	public void cancelledLoginComesBackThroughTheActivityResult() throws Exception {
		connect(8);
		service.disconnectFacebook();
		assertFalse(service.isConnectedFacebook());

		Session.setLoginFails(true);
		service.connectFacebook(9);
		device.answerScreen();
		// A failed login still answers, with connected=false and empty id and token.
		assertEquals("connectFacebookCallback opaque=9 connected=false id= token=", Await.engineCall(device, "connectFacebookCallback opaque=9"));
		assertFalse(service.isConnectedFacebook());
	}

	@Test
	public void gameEventsAreLogged() throws Exception {
		Object[][] calls = {
				{ "launchApplicationEvent" }, { "tutorialCompleteEvent" }, { "socialNetConnectionSuccessEvent" },
				{ "fullMarketLinkClickedEvent" }, { "sendUDIDEvent", "udid_event", "device-1" },
				{ "inappClickEvent", "gems", 0.99f }, { "inappBuyEvent", "gems", 0.99f },
				{ "shopItemBuyEvent", "hat", 5f }, { "adManaCostEvent", "tapjoy", "video", 3 },
				{ "elementDiscoveredEvent", 42 } };
		for (Object[] call : calls) {
			// Each row names a GameService method and its arguments; every declared method of that
			// name is invoked with the rest of the row.
			for (Method m : GameService.class.getDeclaredMethods()) {
				if (m.getName().equals(call[0])) {
					m.setAccessible(true);
					Object[] args = new Object[call.length - 1];
					System.arraycopy(call, 1, args, 0, args.length);
					m.invoke(service, args);
				}
			}
		}
		String events = AppEventsLogger.events().toString();
		for (String expected : new String[] { "fb_mobile_activate_app", "fb_mobile_tutorial_completion",
				"fb_mobile_complete_registration", "fb_mobile_search", "udid_event 0.0 Bundle[{user=device-1}]",
				"fb_mobile_add_to_wishlist 0.99", "fb_mobile_purchase 0.99", "fb_mobile_add_to_cart 5.0",
				"fb_mobile_content_view 3.0 Bundle[{fb_content_id=tapjoy:video}]",
				"fb_mobile_level_achieved 10.0 Bundle[{fb_content_id=42 elements}]" }) {
			// Each expected event need only appear somewhere in the logger's text, in any order.
			assertTrue(expected + " in " + events, events.contains(expected));
		}
	}
}
