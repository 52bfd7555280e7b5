/*
 * Holds one alarm as stored in the database and carried by the alarm intent; state is one of the
 * two constants below.
 */
package com.dalbelio.doodleeverything.alarms;

public class AlarmRow
{
	int id;
	String title;
	String text;
	String ticker;
	long triggerAtTimeMillis;
	int state;

	public static int STATE_ALARM_SCHEDULED = 0;
	public static int STATE_NOTIFICATION_SHOWN = 1;

	AlarmRow(int id, String title, String text, String ticker, long triggerAtTimeMillis, int state)
	{
		super();

		this.id = id;
		this.title = title;
		this.text = text;
		this.ticker = ticker;
		this.triggerAtTimeMillis = triggerAtTimeMillis;
		this.state = state;
	}

	/**
	 * Used for new alarms: assigns a random id, turns the delay in seconds into an absolute
	 * trigger time in milliseconds, and starts in the scheduled state.
	 */
	AlarmRow(String title, String text, String ticker, long triggerAtSeconds)
	{
		id = AlarmManager.getRandom();
		this.title = title;
		this.text = text;
		this.ticker = ticker;
		triggerAtTimeMillis = System.currentTimeMillis() + triggerAtSeconds * 1000;
		state = STATE_ALARM_SCHEDULED;
	}
}
