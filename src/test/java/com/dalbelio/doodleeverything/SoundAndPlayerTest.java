/*
 * Tests the game's sound pool wrapper and its media players. Sounds are registered by path, start
 * loading on their first play and play once the pool reports the load. Streams stop one at a time
 * and stop when the activity pauses; when a sixth sound loads, the least recently played one is
 * unloaded. Players are created for an asset or an absolute file path, and each completion is
 * reported to the engine through the GL thread.
 */
package com.dalbelio.doodleeverything;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.device.Device;
import stubs.engine.EngineCalls;

@RunWith(RobolectricTestRunner.class)
public class SoundAndPlayerTest {

	private static final String[] SOUNDS = { "tap", "pop", "draw", "erase", "win", "bell" };

	private final Device device = new Device();
	private GameService service;
	private AndroidSound sound;

	@Before
	public void launch() {
		EngineCalls.clear();
		device.launch();
		service = device.service();
		sound = service.getAndroidSound();
	}

	/** Plays a sound not loaded yet: the load starts, and the pool's load report plays it. */
	private int playLoaded(int id) {
		// play returns 0 when the sound is not loaded yet: the call only starts the load.
		assertEquals(0, sound.play(id, false));
		// Every load answers sample id 0 under Robolectric's SoundPool.
		sound.onLoadComplete(null, 0, 0);
		return id;
	}

	@Test
	public void soundsLoadOnFirstPlayAndStopAndFollowTheActivity() {
		int tap = sound.addSound("sounds/tap.wav");
		// Adding the same path again gives back the same id.
		assertEquals(tap, sound.addSound("sounds/tap.wav"));
		assertFalse(sound.isPlaying(tap));
		playLoaded(tap);
		assertTrue(sound.isPlaying(tap));
		sound.stop(tap, 0);
		assertFalse(sound.isPlaying(tap));

		// Once loaded, play starts at once and returns 1.
		assertEquals(1, sound.play(tap, true));
		sound.setVolume(tap, 0.5f);
		// Pausing a stream is not expected to change isPlaying; the activity pausing is what stops
		// the sound.
		sound.pause(1);
		assertTrue(sound.isPlaying(tap));
		device.activity().pause();
		device.pump();
		assertFalse(sound.isPlaying(tap));
		device.activity().resume();
		device.pump();
		// After the activity resumes, the sound is still loaded and plays at once.
		assertEquals(1, sound.play(tap, false));
	}

	@Test
	public void stopEndsOneStreamAtATime() {
		int tap = playLoaded(sound.addSound("sounds/tap.wav"));
		// Three streams are playing now (one from playLoaded and two here), so it takes three
		// stops before isPlaying turns false.
		sound.play(tap, false);
		sound.play(tap, false);
		sound.stop(tap, 0);
		sound.stop(tap, 0);
		assertTrue(sound.isPlaying(tap));
		sound.stop(tap, 0);
		assertFalse(sound.isPlaying(tap));
	}

	@Test
	public void onlyTheLeastRecentlyPlayedOfSixSoundsIsUnloaded() {
		int[] ids = new int[SOUNDS.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = sound.addSound("sounds/" + SOUNDS[i] + ".wav");
		}
		// Loads ids[0]; ids[1] to ids[4] then start loading without playing, which makes five
		// loaded sounds.
		playLoaded(ids[0]);
		for (int i = 1; i <= 4; i++) {
			assertEquals(0, sound.play(ids[i], false));
		}
		// Five sounds are loaded: the first plays at once.
		assertEquals(1, sound.play(ids[0], false));
		// A sixth unloads the least recently played one, ids[1], and not ids[0].
		assertEquals(0, sound.play(ids[5], false));
		// ids[0] is still loaded, while ids[1] has to load again and answers 0.
		assertEquals(1, sound.play(ids[0], false));
		assertEquals(0, sound.play(ids[1], false));
	}

	@Test
	public void aPlayerPlaysAnAssetOrASavedFileAndReportsTheEnd() throws Exception {
		// Every media source reports a 1500 ms duration, so each player completes 1500 ms after it
		// starts.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		// Copies the asset's bytes into the app's files directory so the second player is built
		// from an absolute file path.
		File saved = new File(service.getApplicationInfo().dataDir + "/files", "recorded.wav");
		FileOutputStream out = new FileOutputStream(saved);
		FileInputStream in = new FileInputStream(new File("src/main/assets/music/theme.wav"));
		out.write(in.readAllBytes());
		in.close();
		out.close();

		assertNotNull(service.createPlayer("music/theme.wav", 42));
		assertNotNull(service.createPlayer(saved.getAbsolutePath(), 43));
		// A missing asset gives null and no player, so only opaques 42 and 43 should complete.
		assertNull(service.createPlayer("music/none.wav", 44));
		// At 1000 ms neither player has reached its 1500 ms end; flushing the GL thread delivers
		// anything queued there before the log is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		device.flushGlThread();
		assertTrue(EngineCalls.named("playerCompleted").isEmpty());
		// Another 600 ms takes both players past 1500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		device.flushGlThread();
		assertEquals("[playerCompleted opaque=42, playerCompleted opaque=43]", EngineCalls.named("playerCompleted").toString());
	}
}
