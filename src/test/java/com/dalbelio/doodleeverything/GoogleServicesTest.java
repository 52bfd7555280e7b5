/*
 * Exercises the game service's Google+ and game-services sign-in, sharing, leaderboards and
 * achievements under Robolectric. Each test starts from a freshly launched game with the recorded
 * engine calls cleared. It drives the service either directly or by reflection, the way native
 * code would, then reads the last recorded engine callback of a given name and checks its text.
 * Screens started for a result are answered through the device helper, and stop/restart cycles
 * check which connections survive. The sign-in failure switches are static, so they are reset
 * after every test.
 */
package com.dalbelio.doodleeverything;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ResolutionActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.PlusClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;

import stubs.device.Device;
import stubs.engine.EngineCalls;

@RunWith(RobolectricTestRunner.class)
public class GoogleServicesTest {
	private Device device;
	private GameActivity game;
	private GameService service;

	@Before
	public void start() {
		// The engine call log is static and shared across tests, so it is cleared before launch;
		// otherwise last() could return a callback left by an earlier test.
		EngineCalls.clear();
		device = new Device();
		game = device.launch();
		service = device.service();
	}

	@After
	public void signInWorksAgain() {
		// The failure switches live in static state on the client classes, so leaving one set
		// would make sign-in fail in every later test.
		PlusClient.setSignInFails(false);
		GoogleApiClient.setSignInFails(false);
	}

	/** Calls a GameService method as the engine does (JNI ignores access). */
	private Object engineCalls(String name, Object... args) throws Exception {
		// Matches on name and argument count only, so the first declared method with that name and
		// arity is invoked, and the arguments must already box to its parameter types. Throws
		// NoSuchMethodException when nothing matches.
		for (Method m : GameService.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				// Needed for methods that are not public; without it invoke throws
				// IllegalAccessException.
				m.setAccessible(true);
				Object result = m.invoke(service, args);
				// Pumping after the call lets work the service posted run before the caller checks
				// the log.
				device.pump();
				return result;
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Returns the most recent recorded call of that name; with none recorded, get(-1) throws, so a
	 * missing callback fails the test.
	 */
	private static String last(String name) {
		return EngineCalls.named(name).get(EngineCalls.named(name).size() - 1);
	}

	/** Opens the screen the game started for a result and hands its answer back to the game. */
	private void answerScreen(int requestCode, Class<? extends Activity> screenClass) {
		ShadowActivity.IntentForResult started = device.answerScreen();
		// Checking both the request code and the target class keeps a screen started for another
		// request from passing as the expected one.
		assertEquals(requestCode, started.requestCode);
		assertEquals(screenClass.getName(), started.intent.getComponent().getClassName());
	}

	/**
	 * Pumping after the stop and after the resume lets the service's lifecycle work, including any
	 * reconnect on start, finish before the caller asserts.
	 */
	private void stopAndRestart() {
		device.activity().pause().stop();
		device.pump();
		device.activity().restart().resume();
		device.pump();
	}

	@Test
	public void googlePlusConnectReconnectsOnStartUntilDisconnect() throws Exception {
		assertEquals(false, engineCalls("isConnectToGooglePlus"));
		engineCalls("connectToGooglePlus", 3L);
		assertEquals("connectToGooglePlusCallback opaque=3 connected=true id=" + PlusClient.LOCAL_PERSON_ID,
				last("connectToGooglePlusCallback"));
		// A successful connect must survive a stop and be restored on start.
		stopAndRestart();
		assertEquals(true, engineCalls("isConnectToGooglePlus"));

		engineCalls("disconnectToGooglePlus");
		assertEquals(false, engineCalls("isConnectToGooglePlus"));
		// After a disconnect the restart must not bring the connection back.
		stopAndRestart();
		assertEquals(false, engineCalls("isConnectToGooglePlus"));
	}

	@Test
	public void googlePlusConnectIsAnsweredWhenAlreadyConnectedOrAutoConnectFailed() throws Exception {
		engineCalls("connectToGooglePlus", 3L);
		// A second connect while already connected is still answered, with its own opaque 4 rather
		// than 3.
		engineCalls("connectToGooglePlus", 4L);
		assertEquals("connectToGooglePlusCallback opaque=4 connected=true id=" + PlusClient.LOCAL_PERSON_ID,
				last("connectToGooglePlusCallback"));

		// With sign-in failing, the restart's automatic reconnect fails, so the next connect goes
		// through the resolution screen and ends with connected=false and an empty id.
		PlusClient.setSignInFails(true);
		stopAndRestart();
		engineCalls("connectToGooglePlus", 5L);
		answerScreen(11001, ResolutionActivity.class);
		assertEquals("connectToGooglePlusCallback opaque=5 connected=false id=", last("connectToGooglePlusCallback"));
	}

	@Test
	public void googlePlusShareCarriesMessageAndReviewLink() throws Exception {
		// The JSON's link field is expected to be dropped: the shared text is the message, a
		// newline, then the service's review URL.
		engineCalls("shareToGooglePlus", "{\"message\":\"I found a dragon\",\"link\":\"ignored\"}", 4L);
		ShadowActivity.IntentForResult share = shadowOf(game).peekNextStartedActivityForResult();
		assertEquals(Intent.ACTION_SEND, share.intent.getAction());
		assertEquals("I found a dragon\n" + service.getReviewUrl(), share.intent.getStringExtra(Intent.EXTRA_TEXT));
		// The peek left the started activity queued; this get removes it, receiveResult delivers
		// RESULT_OK for that intent, and the pump lets the callback reach the log.
		shadowOf(game).getNextStartedActivityForResult();
		shadowOf(game).receiveResult(share.intent, Activity.RESULT_OK, null);
		device.pump();
		assertEquals("shareToGooglePlusCallback opaque=4 shared=true", last("shareToGooglePlusCallback"));
	}

	@Test
	public void googlePlusFailedSignInEndsWhenTheUserCancels() throws Exception {
		PlusClient.setSignInFails(true);
		engineCalls("connectToGooglePlus", 5L);
		answerScreen(11001, ResolutionActivity.class);
		assertEquals("connectToGooglePlusCallback opaque=5 connected=false id=", last("connectToGooglePlusCallback"));
	}

	@Test
	public void gameServicesSignInIsAnsweredEveryTimeAndDroppedAtStop() {
		assertTrue(service.hasGameSocialNetwork());
		assertFalse(service.isConnectToGSN());
		service.connectToGameCenter(1);
		assertEquals("connectToSocialNetworkCallback opaque=1 success=true", last("connectToSocialNetworkCallback"));
		assertTrue(service.isConnectToGSN());
		// Unlike Google+, every game-services connect is answered even when already connected, and
		// the connection is not kept over a stop.
		service.connectToGameCenter(2);
		assertEquals("connectToSocialNetworkCallback opaque=2 success=true", last("connectToSocialNetworkCallback"));

		stopAndRestart();
		assertFalse(service.isConnectToGSN());
		service.connectToGameCenter(3);
		assertEquals("connectToSocialNetworkCallback opaque=3 success=true", last("connectToSocialNetworkCallback"));
	}

	@Test
	public void gameServicesFailedSignInReportsFailure() {
		GoogleApiClient.setSignInFails(true);
		service.connectToGameCenter(4);
		// Failing sign-in opens the resolution screen with request code 5000; answering it must
		// report success=false and leave the service disconnected.
		answerScreen(5000, ResolutionActivity.class);
		assertEquals("connectToSocialNetworkCallback opaque=4 success=false", last("connectToSocialNetworkCallback"));
		assertFalse(service.isConnectToGSN());
	}

	@Test
	public void scoresAndAchievementsReachTheScreensAfterSignIn() {
		// Before any score is reported the leaderboard screen still opens with the leaderboards
		// action.
		service.showLeaderboard("creatures");
		Intent first = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", first.getAction());

		service.reportScore("creatures", 120);
		service.reportAchievement("first_creature", 100f);
		service.showLeaderboard("creatures");
		// The reported score and achievement appear in the extras of screens opened later, under
		// upper-cased keys with LB_ and ACH_ prefixes.
		assertEquals(120, shadowOf(game).getNextStartedActivityForResult().intent
				.getBundleExtra(Games.EXTRA_SCORES).getLong("LB_CREATURES"));
		service.showAchievements();
		assertTrue(shadowOf(game).getNextStartedActivityForResult().intent
				.getStringArrayListExtra(Games.EXTRA_UNLOCKED).contains("ACH_FIRST_CREATURE"));
	}
}
