/*
 * Defines the single alarms table and creates it when the alarms.db database is first opened.
 */
package com.dalbelio.doodleeverything.alarms;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AlarmsDBHelper extends SQLiteOpenHelper
{
	public static final String TABLE_ALARMS = "alarms";
	public static final String COLUMN_ID = "id";
	/**
	 * The title, text and ticker columns are NOT NULL, so a row must carry non-null strings to be
	 * inserted.
	 */
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_TEXT = "text";
	public static final String COLUMN_TICKER = "ticker";
	public static final String COLUMN_TRIGGER_AT_TIME_MILLIS = "triggerAtTimeMillis";
	public static final String COLUMN_STATE = "state";

	private static final String DATABASE_NAME = "alarms.db";
	/**
	 * Raising this version makes onUpgrade run on databases created with the older version.
	 */
	private static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_ALARMS + "(" + COLUMN_ID
			+ " INTEGER PRIMARY KEY, " + COLUMN_TITLE + " TEXT NOT NULL, " + COLUMN_TEXT + " TEXT NOT NULL, "
			+ COLUMN_TICKER + " TEXT NOT NULL, " + COLUMN_TRIGGER_AT_TIME_MILLIS + " INTEGER NOT NULL, " + COLUMN_STATE
			+ " INTEGER NOT NULL" + ");";

	public AlarmsDBHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Upgrading drops the table and recreates it empty, so all stored alarms, including
		// scheduled ones, are lost.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALARMS);
		onCreate(db);
	}
}
