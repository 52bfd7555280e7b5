// Part of the stand-in of the native engine "doodle-everything" (stubs/native/doodle-everything.c):
// the C functions hand every call they receive, one line each, to record(), which prints it and
// keeps it for the launcher and the tests to read. No game logic.
package stubs.engine;

import java.util.ArrayList;
import java.util.List;

public final class EngineCalls {
	private static final List<String> CALLS = new ArrayList<String>();

	private EngineCalls() {
	}

	/** Called by the C stand-in. */
	public static void record(String call) {
		synchronized (CALLS) {
			CALLS.add(call);
			CALLS.notifyAll();
		}
		System.out.println("engine <- " + call);
	}

	/** Every call received so far, oldest first. */
	public static List<String> all() {
		synchronized (CALLS) {
			return new ArrayList<String>(CALLS);
		}
	}

	/** The calls received so far whose line starts with the given name. */
	public static List<String> named(String name) {
		List<String> found = new ArrayList<String>();
		for (String call : all()) {
			if (call.equals(name) || call.startsWith(name + " ")) {
				found.add(call);
			}
		}
		return found;
	}

	/** Waits up to timeoutMs for a call with that name, and returns the latest one, or null. */
	public static String await(String name, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (CALLS) {
			while (true) {
				List<String> found = named(name);
				if (!found.isEmpty()) {
					return found.get(found.size() - 1);
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				CALLS.wait(left);
			}
		}
	}

	public static void clear() {
		synchronized (CALLS) {
			CALLS.clear();
		}
	}
}
