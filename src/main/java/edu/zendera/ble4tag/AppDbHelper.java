/*
 * Opens the app settings database and, when it is first created, builds the app table with one
 * seeded row; a version change drops and rebuilds the table.
 */
package edu.zendera.ble4tag;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class AppDbHelper extends SQLiteOpenHelper
{

	public AppDbHelper(Context context)
	{
		super(context, "AppInfo.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE app (id INTEGER PRIMARY KEY," +
				" language TEXT," +
				" isFirst INTEGER, start_time TEXT," +
				" end_time TEXT);");
		
		// The row is given no id, so SQLite assigns one; isFirst starts at 1, and language starts
		// as an empty string.
		ContentValues content = new ContentValues();
		content.put("isFirst", 1);
		content.put("language", "");
		content.put("start_time", "2014-01-01");
		content.put("end_time", "2018-01-01");
		db.insert("app", null, content);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		db.execSQL("DROP TABLE IF EXISTS app");
		onCreate(db);
	}
}
