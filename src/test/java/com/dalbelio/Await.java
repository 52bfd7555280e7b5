package com.dalbelio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.device.Device;
import stubs.engine.EngineCalls;

/**
 * Waits in a test until a condition holds, 10 s at most: answers from the local stand-ins come from
 * other threads. Between two looks it settles the main thread's pending work and, where an
 * instance holds the AsyncTasks that the SDKs start, runs one of them on its own thread.
 */
public final class Await {
	private final Deque<Runnable> tasks = new ArrayDeque<Runnable>();
	private final Runnable settle;

	/** Holds from now on the AsyncTasks that the SDKs start; settle runs before each look. */
	public Await(Runnable settle) {
		this.settle = settle;
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
	}

	public boolean isEmpty() {
		return tasks.isEmpty();
	}

	/** Settles and runs one held task at a time until the condition holds. */
	public void waitFor(BooleanSupplier condition) throws InterruptedException {
		until(settle, condition, tasks);
	}

	/** Runs the main looper until the condition holds. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		until(Await::idleMainLooper, condition);
	}

	/** Runs settle until the condition holds. */
	public static void until(Runnable settle, BooleanSupplier condition) throws InterruptedException {
		until(settle, condition, new ArrayDeque<Runnable>());
	}

	/** Runs the device until the engine got a call that starts with the text; returns the last one. */
	public static String engineCall(Device device, String prefix) throws InterruptedException {
		until(device::pump, () -> !EngineCalls.named(prefix).isEmpty());
		List<String> calls = EngineCalls.named(prefix);
		return calls.get(calls.size() - 1);
	}

	/** Gives pending answers time to arrive, for checks that something did not happen. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			Thread.sleep(10);
			idleMainLooper();
		}
	}

	private static void idleMainLooper() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void until(Runnable settle, BooleanSupplier condition, Deque<Runnable> tasks)
			throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			settle.run();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Runnable task = tasks.poll();
			if (task != null) {
				Thread thread = new Thread(task);
				thread.start();
				thread.join();
			} else {
				Thread.sleep(10);
			}
		}
	}
}
