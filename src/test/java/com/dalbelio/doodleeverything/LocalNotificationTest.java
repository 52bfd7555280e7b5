/*
 * Checks local notifications from end to end. Scheduling stores a row and sets an RTC_WAKEUP
 * alarm; firing that alarm after the game is destroyed posts a notification and moves the row to
 * the shown state. The notification's intent relaunches the game flagged as coming from an alarm.
 * A second test drops every scheduled alarm, as a reboot would, then checks that the boot
 * broadcast reschedules from the stored rows and that clearing cancels both alarms and rows.
 */
package com.dalbelio.doodleeverything;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dalbelio.doodleeverything.alarms.AlarmRow;
import com.dalbelio.doodleeverything.alarms.AlarmsDataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.device.Device;
import stubs.engine.EngineCalls;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

	private final Device device = new Device();
	private final Application app = RuntimeEnvironment.getApplication();
	private GameService service;
	private ShadowAlarmManager alarms;

	@Before
	public void launch() {
		EngineCalls.clear();
		device.launch();
		service = device.service();
		alarms = shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Counts stored alarm rows in the given state through a fresh data source, which is closed
	 * before returning.
	 */
	private int rows(int state) {
		AlarmsDataSource db = new AlarmsDataSource(app, true);
		int n = db.getAllRows(state).size();
		db.close();
		return n;
	}

	@Test
	public void theAlarmPostsANotificationThatReopensTheGameFromTheAlarm() {
		// Taken before scheduling, so the trigger should be now plus 3600 s, that is 3600000 ms;
		// the 1000 ms tolerance covers the time the call takes.
		long now = System.currentTimeMillis();
		service.setupLocalNotification("Your doodles miss you", 3600);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(android.app.AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 3600000L) < 1000);
		assertEquals(1, rows(AlarmRow.STATE_ALARM_SCHEDULED));

		device.activity().pause().stop().destroy();
		device.pump();
		alarms.fireAlarm(alarm);
		// Idling the main looper runs the work the fired alarm started, so the notification is
		// posted before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals("Your doodles miss you", shown.tickerText.toString());
		assertEquals("Doodle Game", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(1, rows(AlarmRow.STATE_NOTIFICATION_SHOWN));

		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		device.launch(open);
		// Index 1 is the resume from the relaunch; index 0 came from the first launch.
		assertEquals("resume fromAlarm=true", EngineCalls.named("resume").get(1));
	}

	@Test
	public void bootRestoresTheStoredAlarmsAndClearingCancelsThem() {
		service.setupLocalNotification("Come back", 60);
		service.setupLocalNotification("New pens", 120);
		// The device forgets its alarms when it restarts.
		while (alarms.getNextScheduledAlarm() != null) {
		}
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// Both alarms come back from the stored rows after boot.
		assertEquals(2, alarms.getScheduledAlarms().size());

		service.clearLocalNotifications();
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertEquals(0, rows(AlarmRow.STATE_ALARM_SCHEDULED));
	}
}
