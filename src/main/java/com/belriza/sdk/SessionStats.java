package com.belriza.sdk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Figures of one session, sent with the session metrics.
 */
public class SessionStats {

	private final Map<String, Object> stats = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

	public Map<String, Object> getStats() {
		return stats;
	}

	public void put(String key, Object value) {
		stats.put(key, value);
	}
}
