package com.nativex.monetization.manager;

/**
 * A page of items to download: from start (inclusive) to stop (exclusive).
 */
public class DownloadParams {
	private final int start;
	private final int stop;

	public DownloadParams(int start, int stop) {
		this.start = start;
		this.stop = stop;
	}

	public int getStart() {
		return start;
	}

	public int getStop() {
		return stop;
	}
}
