/*
 * Reads and writes AlarmRow objects in the alarms table through a writable database obtained from
 * AlarmsDBHelper. The database must be opened, either by the constructor with open set to true or
 * by open(), before any query. close() sets it to null, so the instance can't be used again until
 * open() is called.
 */
package com.dalbelio.doodleeverything.alarms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class AlarmsDataSource {

  // Database fields
  private SQLiteDatabase _database;
  private AlarmsDBHelper _dbHelper;
  /**
   * readRow reads columns by position, so this order must match its indices 0 to 5.
   */
  private String[] _allColumns = { AlarmsDBHelper.COLUMN_ID, AlarmsDBHelper.COLUMN_TITLE, AlarmsDBHelper.COLUMN_TEXT, 
		  AlarmsDBHelper.COLUMN_TICKER, AlarmsDBHelper.COLUMN_TRIGGER_AT_TIME_MILLIS, AlarmsDBHelper.COLUMN_STATE };

  public AlarmsDataSource(Context context, boolean open) {
    _dbHelper = new AlarmsDBHelper(context);

    if (open)
    {
    	open();
    }
  }
  
  private String getWhereClauseById(long id)
  {
	  return AlarmsDBHelper.COLUMN_ID + " = " + id;
  }
  
  private AlarmRow readRow(Cursor cursor)
  {
	  // Ids are stored as INTEGER and narrowed back to int.
	  int id = (int) cursor.getLong(0);
	  String title = cursor.getString(1);
	  String text = cursor.getString(2);
	  String ticker = cursor.getString(3);
	  long triggerAtTimeMillis = cursor.getLong(4);
	  int state = cursor.getInt(5);
	  
	  return new AlarmRow(id, title, text, ticker, triggerAtTimeMillis, state);
  }

  public void close() {
	_database.close();
	_database = null;
    _dbHelper.close();
  }

  public void deleteRow(long id) {
    String whereClause = getWhereClauseById(id); 
    _database.delete(AlarmsDBHelper.TABLE_ALARMS, whereClause, null);
  }
  
  /**
   * Returns the number of rows deleted.
   */
  public int deleteRows(int state) {
	return _database.delete(AlarmsDBHelper.TABLE_ALARMS, AlarmsDBHelper.COLUMN_STATE + " = " + state, null);
  }

  /**
   * A state of -1 returns every row; any other value keeps only rows with that state. The
   * filtering happens in Java after the whole table has been read.
   */
  public List<AlarmRow> getAllRows(int state) {
    List<AlarmRow> rows = new ArrayList<AlarmRow>();
    
    Cursor cursor = _database.query(AlarmsDBHelper.TABLE_ALARMS, _allColumns, null, null, null, null, null);
    cursor.moveToFirst();

    while (!cursor.isAfterLast()) {
    	AlarmRow row = readRow(cursor);
    	if (state == -1 || row.state == state)
    	{
    		rows.add(row);
    	}
    	cursor.moveToNext();
    }
    
    // make sure to close the cursor
    cursor.close();
    return rows;
  }

  public void open() throws SQLException {
    _database = _dbHelper.getWritableDatabase();
  }
  
  public AlarmRow readRowById(long id) {
	  // Returns null when no row has this id.
	  Cursor cursor = _database.query(AlarmsDBHelper.TABLE_ALARMS, _allColumns, getWhereClauseById(id), null, null, null, null);
	    cursor.moveToFirst();
	    AlarmRow row = null;
	    if (!cursor.isAfterLast())
	    {
	    	row = readRow(cursor);
	    }

	    // make sure to close the cursor
	    cursor.close();
	    return row;
  }
  

  public void writeRow(AlarmRow row)
  {
	ContentValues values = new ContentValues();
    values.put(AlarmsDBHelper.COLUMN_ID, row.id);
    values.put(AlarmsDBHelper.COLUMN_TITLE, row.title);
    values.put(AlarmsDBHelper.COLUMN_TEXT, row.text);
    values.put(AlarmsDBHelper.COLUMN_TICKER, row.ticker);
    values.put(AlarmsDBHelper.COLUMN_TRIGGER_AT_TIME_MILLIS, row.triggerAtTimeMillis);
    values.put(AlarmsDBHelper.COLUMN_STATE, row.state);

    try
    {
    	// The insert fails when a row with this id already exists; the update then overwrites it,
    	// so writeRow acts as insert-or-replace by id.
    	_database.insertOrThrow(AlarmsDBHelper.TABLE_ALARMS, null, values);
    }
    catch (SQLException e)
    {
    	_database.update(AlarmsDBHelper.TABLE_ALARMS, values, getWhereClauseById(row.id), null);
    }
  }
}
