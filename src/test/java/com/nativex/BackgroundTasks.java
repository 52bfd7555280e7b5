package com.nativex;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

/**
 * Holds the AsyncTasks the SDKs start and runs them one at a time, each on its own thread, while
 * a test waits for a condition.
 */
public final class BackgroundTasks {
	private final Deque<Runnable> queue = new ArrayDeque<Runnable>();
	private final Runnable settle;

	/** settle runs the main thread's pending work before each look at the condition. */
	public BackgroundTasks(Runnable settle) {
		this.settle = settle;
		ShadowPausedAsyncTask.overrideExecutor(queue::add);
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}

	/** Settles and runs one waiting task at a time until the condition holds (10 s at most). */
	public void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			settle.run();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Runnable task = queue.poll();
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
