/*
 * Launches GameActivity and follows the start through to the engine: init with the files folder,
 * resume, the surface's creation and size, one rendered frame and a touch. Showing the surface a
 * second time stands for a lost GL context, after which the engine is told to reload again.
 */
package com.dalbelio.doodleeverything;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import stubs.device.Device;
import stubs.engine.EngineCalls;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

	@Before
	public void clearCalls() {
		EngineCalls.clear();
	}

	@Test
	public void launchReachesTheEngineThroughActivityAndService() {
		Device device = new Device();
		GameActivity game = device.launch();
		assertSame(game, GameActivity.getInstance());
		assertNotNull(device.service());

		device.showSurface();
		device.touch(MotionEvent.ACTION_DOWN, 0, 12f, 34f);
		// The pump runs the queued engine work, so every call checked below has been recorded.
		device.pump();

		File files = new File(game.getApplicationInfo().dataDir, "files");
		// init is given the absolute files path, and the folder exists by the time of the check.
		assertEquals("init path=" + files.getAbsolutePath(), EngineCalls.named("init").get(0));
		assertTrue(files.isDirectory());
		assertEquals("resume fromAlarm=false", EngineCalls.named("resume").get(0));
		assertEquals("surfaceCreated reload=true", EngineCalls.named("surfaceCreated").get(0));
		assertEquals("surfaceChanged width=800 height=480", EngineCalls.named("surfaceChanged").get(0));
		// Exactly one frame has been rendered since the surface became ready.
		assertEquals(1, EngineCalls.named("render").size());
		assertEquals("touchDown id=0 x=12.0 y=34.0", EngineCalls.named("touchDown").get(0));

		// A lost GL context: the new surface's first frame tells the engine to reload.
		device.showSurface();
		assertEquals(Arrays.asList("surfaceCreated reload=true", "surfaceCreated reload=true"),
				EngineCalls.named("surfaceCreated"));
	}
}
