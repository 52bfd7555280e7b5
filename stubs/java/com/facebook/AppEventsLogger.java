// Stand-in for the Facebook SDK's app-event logger: the events are kept in memory, nothing is sent.
package com.facebook;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
	static final List<String> EVENTS = new ArrayList<String>();

	private AppEventsLogger() {
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public static void activateApp(Context context, String applicationId) {
		record("fb_mobile_activate_app", 0, null);
	}

	/** The events logged so far, oldest first: "name value {parameters}". */
	public static List<String> events() {
		synchronized (EVENTS) {
			return new ArrayList<String>(EVENTS);
		}
	}

	public void logEvent(String eventName) {
		record(eventName, 0, null);
	}

	public void logEvent(String eventName, Bundle parameters) {
		record(eventName, 0, parameters);
	}

	public void logEvent(String eventName, double valueToSum, Bundle parameters) {
		record(eventName, valueToSum, parameters);
	}

	private static void record(String eventName, double value, Bundle parameters) {
		synchronized (EVENTS) {
			EVENTS.add(eventName + " " + value + " " + (parameters == null ? "{}" : parameters.toString()));
		}
	}
}
