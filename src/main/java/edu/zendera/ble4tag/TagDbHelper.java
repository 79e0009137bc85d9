/*
 * Creates the tag database: one table of per-tag settings and alarm state, seeded with four rows.
 * A version change drops the table and rebuilds it, so stored tags are lost.
 */
package edu.zendera.ble4tag;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class TagDbHelper extends SQLiteOpenHelper
{
	public TagDbHelper(Context context)
	{
		super(context, "TagInfo.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		db.execSQL("CREATE TABLE tag (id INTEGER PRIMARY KEY,"
				+ " name TEXT, sound REAL, vibration INTEGER,"
				+ " sample_rate INTEGER, distance INTEGER,"
				+ " event INTEGER," +
				" ble_address TEXT, ble_name TEXT, isOut_of_range INTEGER, out_of_range_time TEXT," +
				" isLost INTEGER, lost_time TEXT, isEnable INTEGER);");
		// In a fresh table SQLite gives these rows ids 1 to 4 in insert order, the ids that
		// TagStore and the listeners use. ble_name is left unset here, while TagStore.resetTag
		// sets it.
		for(int i = 1; i <= 4; i++)
		{
			ContentValues content = new ContentValues();
			content.put("name", "Tag " + i);
			content.put("sound", 0.5);
			content.put("vibration", 1);
			content.put("sample_rate", 1);
			content.put("distance", -75);
			content.put("event", 0);
			content.put("ble_address", "");
			content.put("isOut_of_range", 0);
			content.put("out_of_range_time", "");
			content.put("isLost", 0);
			content.put("lost_time", "");
			// With ENABLE_BY_DEFAULT false, all four seeded tags start disabled.
			if(TagStore.ENABLE_BY_DEFAULT)
				content.put("isEnable", 1);
			else
				content.put("isEnable", 0);
			db.insert("tag", null, content);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		db.execSQL("DROP TABLE IF EXISTS tag");
		onCreate(db);
	}
}
