/*
 * Keeps app-wide settings in the single row with id 1 of the "app" table, opened through
 * AppDbHelper. Getters query that row for one column and return its value, or null when the row is
 * missing. Setters update one column of that same row and then close the database. Nothing here
 * creates the row, so updates change nothing until it exists.
 */
package edu.zendera.ble4tag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class AppDao {
	private AppDbHelper dbHelper;

    public AppDao(Context context) {
        dbHelper = new AppDbHelper(context);
    }
    
    /**
     * Returns the row's language string, or null when no row has id 1; if several rows matched,
     * the loop would keep the last one's value.
     */
    public String getLanguage() {
		String language = null;
		String[] projection = { "language" };
		String whereClause = "id = ?";
		String[] whereClauseArgs = { "1" };
		Cursor c = dbHelper.getWritableDatabase().query("app",
				projection, whereClause, whereClauseArgs, null, null, null);
		while (c.moveToNext()) {
			language = c.getString(c
					.getColumnIndex("language"));
		}
		c.close();
		return language;
	}
    
    public void setFirst(Boolean isFirst) {
		ContentValues values = new ContentValues();
		// SQLite has no boolean storage class, so the flag is written as 1 for true and 0 for
		// false.
		if(isFirst){
			values.put("isFirst", 1);
		}
		else{
			values.put("isFirst", 0);
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String whereClause = "id = ?";
		String[] whereClauseArgs = { "1" };
		// The update touches only the row whose id is 1; if that row is absent, no rows are
		// changed and nothing is reported.
		db.update("app", values, whereClause,
				whereClauseArgs);
		db.close();
	}
    
    public void setLanguage(String language) {
		ContentValues values = new ContentValues();
		values.put("language", language);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String whereClause = "id = ?";
		String[] whereClauseArgs = { "1" };
		db.update("app", values, whereClause,
				whereClauseArgs);
		db.close();
	}
    
    /**
     * Reads isFirst back as an integer and treats any value above 0 as true, so a stored 1 gives
     * true and a stored 0 gives false.
     */
    public boolean isFirst() {
		Boolean isFirst = null;
		String[] projection = { "isFirst" };
		String whereClause = "id = ?";
		String[] whereClauseArgs = { "1" };
		Cursor c = dbHelper.getWritableDatabase().query("app",
				projection, whereClause, whereClauseArgs, null, null, null);
		while (c.moveToNext()) {
			isFirst = (c.getInt(c.getColumnIndex("isFirst")) > 0) ? true
					: false;
		}
		c.close();
		return isFirst;
	}
    
    /**
     * Reads start_time from row 1 as a string, or returns null when the row is absent.
     */
    public String getStartTime() {
		String language = null;
		String[] projection = { "start_time" };
		String whereClause = "id = ?";
		String[] whereClauseArgs = { "1" };
		Cursor c = dbHelper.getWritableDatabase().query("app",
				projection, whereClause, whereClauseArgs, null, null, null);
		while (c.moveToNext()) {
			language = c.getString(c
					.getColumnIndex("start_time"));
		}
		return language;
	}
    
    /**
     * Reads end_time the same way; the local variable named language holds the time string here.
     */
    public String getEndTime() {
		String language = null;
		String[] projection = { "end_time" };
		String whereClause = "id = ?";
		String[] whereClauseArgs = { "1" };
		Cursor c = dbHelper.getWritableDatabase().query("app",
				projection, whereClause, whereClauseArgs, null, null, null);
		while (c.moveToNext()) {
			language = c.getString(c
					.getColumnIndex("end_time"));
		}
		return language;
	}
}
