/*
 * Launches GameActivity through Device under Robolectric and checks, by the recorded engine calls,
 * how lifecycle steps, touches, the back key, an engine exit and an uncaught exception reach the
 * engine and end the game. The call record is emptied before each test, and calls filters it by
 * call name while keeping the recorded order. Device drives the activity and its service, and pump
 * lets their queued work run, so each assertion on engine calls comes after a pump or a flush.
 */
package com.dalbelio.doodleeverything;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

import stubs.device.Device;
import stubs.engine.EngineCalls;

@RunWith(RobolectricTestRunner.class)
public class GameLifecycleTest {

	/**
	 * JUnit makes a new test instance per test method, so each test gets its own Device and
	 * launch.
	 */
	private final Device device = new Device();

	@Before
	public void clearCalls() {
		// EngineCalls is reached through static methods, so its record outlives test instances and
		// must be emptied before each test.
		EngineCalls.clear();
	}

	/** The engine calls of these names, in order. */
	private static List<String> calls(String... names) {
		// A call matches a name exactly or as that name followed by a space and its arguments, so
		// "resume" matches "resume fromAlarm=false" but not "resumed". The outer loop keeps the
		// recorded order, and a call matching two given names would be added twice.
		List<String> found = new ArrayList<String>();
		for (String call : EngineCalls.all()) {
			for (String name : names) {
				if (call.startsWith(name + " ") || call.equals(name)) {
					found.add(call);
				}
			}
		}
		return found;
	}

	@Test
	public void everyLifecycleStepReachesTheServiceAndDestroyPausesTheEngine() {
		GameActivity game = device.launch();
		ActivityController<GameActivity> activity = device.activity();
		activity.saveInstanceState(new Bundle());
		game.onActivityResult(10002, Activity.RESULT_OK, new Intent());
		// Saving state and delivering an activity result between launch and stop add no resume or
		// pause: after the pump only the launch's resume is recorded.
		activity.pause().stop();
		device.pump();
		assertEquals(asList("resume fromAlarm=false"), calls("resume", "pause"));

		activity.restart().resume();
		activity.pause().stop().destroy();
		device.pump();
		// The service commands of the whole run in the order they arrived, from launch to destroy.
		assertEquals(asList(8, 10, 4, 7, 6, 5, 11, 10, 4, 5, 11, 9), device.commands());
		// Restarting resumes the engine again, while only destroy pauses it; the earlier pauses
		// and stops do not.
		assertEquals(asList("resume fromAlarm=false", "resume fromAlarm=false", "pause"), calls("resume", "pause"));
		assertNull(GameActivity.getInstance());
	}

	@Test
	public void touchesOfSeveralFingersAndBackReachTheEngine() {
		GameActivity game = device.launch();
		// The pointer index goes in the action's index bits, so this marks pointer index 1 for the
		// POINTER_DOWN and POINTER_UP below; each float array is id, x and y.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		device.touch(MotionEvent.ACTION_DOWN, new float[] { 0, 10, 20 });
		device.touch(MotionEvent.ACTION_POINTER_DOWN | second, new float[] { 0, 10, 20 }, new float[] { 1, 50, 60 });
		device.touch(MotionEvent.ACTION_MOVE, new float[] { 0, 11, 21 }, new float[] { 1, 51, 61 });
		device.touch(MotionEvent.ACTION_POINTER_UP | second, new float[] { 0, 11, 21 }, new float[] { 1, 51, 61 });
		device.touch(MotionEvent.ACTION_UP, new float[] { 0, 12, 22 });
		game.onBackPressed();
		device.flushGlThread();

		// A pointer down or up reports only the pointer it names, while a move reports every
		// pointer; back reaches the engine without finishing the activity.
		assertEquals(asList("touchDown id=0 x=10.0 y=20.0", "touchDown id=1 x=50.0 y=60.0",
				"touchMoved id=0 x=11.0 y=21.0", "touchMoved id=1 x=51.0 y=61.0",
				"touchUp id=1 x=51.0 y=61.0", "touchUp id=0 x=12.0 y=22.0", "backPressed"),
				calls("touchDown", "touchMoved", "touchUp", "backPressed"));
		assertTrue(!game.isFinishing());
	}

	@Test
	public void theEnginesExitEndsTheGame() {
		GameActivity game = device.launch();
		// An exit asked for through the service finishes the activity and kills the process at
		// once; the service is gone only after the pump, and destroy reaches the engine exactly
		// once.
		device.service().exitGame();

		assertTrue(game.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		device.pump();
		assertNull(device.service());
		assertEquals(1, EngineCalls.named("destroy").size());
	}

	@Test
	public void anUncaughtExceptionOnAnyThreadEndsTheGame() throws Exception {
		GameActivity game = device.launch();
		Thread worker = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("engine worker failed");
			}
		});
		worker.start();
		// Joining waits until the thread has died, and so until its uncaught exception has been
		// dispatched, before the assertions look at the activity, the process and the stopped
		// service.
		worker.join();

		assertTrue(game.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(GameService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}
}
