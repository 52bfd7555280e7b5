/*
 * Schedules timed notifications through the system alarm service, stores each one as a row in the
 * alarms database, and shows the notification when the alarm fires. createAndScheduleAlarm builds
 * a row, sets a broadcast PendingIntent aimed back at this receiver, and stores the row. onReceive
 * then either reschedules every stored scheduled row after a reboot or, for a fired alarm, posts
 * the notification and marks its row as shown. The row id is the PendingIntent request code, the
 * notification id and the database key, so cancelling works by rebuilding the PendingIntent from
 * the row.
 */
package com.dalbelio.doodleeverything.alarms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

import com.dalbelio.doodleeverything.GameActivity;
import com.dalbelio.doodleeverything.GameResource;

public class AlarmManager extends BroadcastReceiver
{
	public static String TAG = AlarmManager.class.getSimpleName();
	private AlarmsDataSource _datasource = null;

	public static void cancelAlarm(Context context, AlarmRow alarmRow)
	{
		PendingIntent pIntent = createPendingIntent(context, alarmRow);

		android.app.AlarmManager mgr = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mgr.cancel(pIntent);
	}

	public static void cancelNotification(Context context, int id)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(id);
	}

	/**
	 * Cancels the pending system alarm of each scheduled row, then deletes those rows; rows whose
	 * notification is already shown are left alone.
	 */
	public static void clearAllAlarms(Context context)
	{
		AlarmsDataSource dataSource = new AlarmsDataSource(context, true);
		List<AlarmRow> rows = dataSource.getAllRows(AlarmRow.STATE_ALARM_SCHEDULED);

		for (AlarmRow row : rows)
		{
			cancelAlarm(context, row);
		}
		dataSource.deleteRows(AlarmRow.STATE_ALARM_SCHEDULED);
		dataSource.close();
	}

	public static void clearAllNotifications(Context context)
	{
		AlarmsDataSource dataSource = new AlarmsDataSource(context, true);
		List<AlarmRow> rows = dataSource.getAllRows(AlarmRow.STATE_NOTIFICATION_SHOWN);

		for (AlarmRow row : rows)
		{
			cancelNotification(context, row.id);
		}

		dataSource.deleteRows(AlarmRow.STATE_NOTIFICATION_SHOWN);
		dataSource.close();
	}

	/**
	 * triggerAtSeconds is a delay from now, not an absolute time: 60 gives a trigger time 60000 ms
	 * after the current clock. The alarm is set before the row is stored.
	 */
	public static void createAndScheduleAlarm(Context context, String title, String text, String ticker, long triggerAtSeconds)
	{
		AlarmRow alarmRow = new AlarmRow(title, text, ticker, triggerAtSeconds);

		scheduleAlarm(context, alarmRow);

		AlarmsDataSource dataSource = new AlarmsDataSource(context, true);
		dataSource.writeRow(alarmRow);
		dataSource.close();
	}

	/**
	 * The request code is the row id, so a PendingIntent rebuilt from the same row matches the one
	 * passed to set and can be cancelled; FLAG_UPDATE_CURRENT replaces the extras of an existing
	 * match.
	 */
	private static PendingIntent createPendingIntent(Context context, AlarmRow alarmRow)
	{
		Intent intent = new Intent(context, AlarmManager.class);
		intent.putExtra("alarmId", alarmRow.id);
		intent.putExtra("alarmText", alarmRow.text);
		intent.putExtra("alarmTitle", alarmRow.title);
		intent.putExtra("alarmTicker", alarmRow.ticker);

		return PendingIntent.getBroadcast(context, alarmRow.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Tries the ic_notification drawable first and falls back to icon; returns 0 if neither lookup
	 * finds one.
	 */
	private int getAppIconId(Context context)
	{
		int iconId = 0;
		try
		{
			iconId = GameResource.getResourceId(context, "drawable", "ic_notification");
		}
		catch (Exception e)
		{
			Log.e(TAG, "ic_notification not found");
		}

		if (iconId == 0)
		{
			try
			{
				iconId = GameResource.getResourceId(context, "drawable", "icon");
			}
			catch (Exception e)
			{
				Log.e(TAG, "icon from notification not found");
			}
		}

		return iconId;
	}

	/**
	 * Derives an id from the clock plus up to 999 at random: if the clock term modulo
	 * Integer.MAX_VALUE is 5000 and Math.random() gives 0.25, the result is 5250.
	 */
	public static int getRandom()
	{
		long r = ((System.currentTimeMillis() * 1000) % Integer.MAX_VALUE);
		return (int) r + (int) (Math.random() * 1000);
	}

	private void onAlarm(Context context, Intent intent)
	{
		int id = intent.getIntExtra("alarmId", 0);
		String text = intent.getStringExtra("alarmText");
		String title = intent.getStringExtra("alarmTitle");
		String ticker = intent.getStringExtra("alarmTicker");

		// An intent without alarmText, such as one not built by createPendingIntent, is ignored.
		if (text != null)
		{
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent notificationIntent = new Intent(context, GameActivity.class);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			notificationIntent.putExtra("launchFromAlarm", true);

			// Using the alarm id as request code keeps one content intent per notification.
			PendingIntent contentIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			int iconId = getAppIconId(context);
			Notification n = new Notification(iconId, ticker, System.currentTimeMillis());
			n.setLatestEventInfo(context, title, text, contentIntent);
						
			nm.notify(id, n);

			AlarmsDataSource dataSource = new AlarmsDataSource(context, true);
			AlarmRow row = dataSource.readRowById(id);
			if (row != null)
			{
				// Marking the row shown keeps restoreAlarmsFromDB from rescheduling it and lets
				// clearAllNotifications find it.
				row.state = AlarmRow.STATE_NOTIFICATION_SHOWN;
				dataSource.writeRow(row);
			}
			dataSource.close();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Scheduled alarms are lost on reboot, so they are
		// rescheduled from the database after BOOT_COMPLETED
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
		{
			restoreAlarmsFromDB(context.getApplicationContext());
		}
		else
		{
			onAlarm(context, intent);
		}
	}

	public static void restoreAlarmsFromDB(Context context)
	{
		AlarmsDataSource dataSource = new AlarmsDataSource(context, true);
		List<AlarmRow> rows = dataSource.getAllRows(AlarmRow.STATE_ALARM_SCHEDULED);

		for (AlarmRow row : rows)
		{
			scheduleAlarm(context, row);
		}

		dataSource.close();
	}

	public static void scheduleAlarm(Context context, AlarmRow alarmRow)
	{
		PendingIntent pIntent = createPendingIntent(context, alarmRow);

		android.app.AlarmManager mgr = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mgr.set(android.app.AlarmManager.RTC_WAKEUP, alarmRow.triggerAtTimeMillis, pIntent);
	}
}
