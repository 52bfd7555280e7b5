package com.nativex.monetization.util;

/**
 * Runs task() on a new background thread.
 */
public abstract class AsyncRunnable implements Runnable {

	public abstract void task();

	@Override
	public void run() {
		task();
	}

	public void start() {
		new Thread(this).start();
	}
}
