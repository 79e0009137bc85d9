/*
 * Reads and writes single columns of the tag table through TagDbHelper, one row per tag id. Each
 * setter puts one column into a ContentValues (resetTag puts all of them), updates the row with
 * that id and closes the database. Each getter queries one column for the id and returns the last
 * matching value, or a fallback when no row matches. Booleans are stored as 1 or 0 and read back
 * as true when the integer is above zero. Ids other than the seeded 1 to 4 update nothing and read
 * the fallback.
 */
package edu.zendera.ble4tag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class TagStore 
{
	/**
	 * One helper serves every call; each call opens the database again through it.
	 */
	private TagDbHelper dbHelper;
	/**
	 * Decides whether a new or reset tag row starts enabled; TagDbHelper also reads it when it
	 * seeds rows.
	 */
	public static final Boolean ENABLE_BY_DEFAULT = false;
	
	public TagStore(Context context)
	{
		this.dbHelper = new TagDbHelper(context);
	}
	
	/**
	 * Writes every column except id back to its seeded default, and also sets ble_name, which
	 * seeding leaves unset. Example: resetTag(3) sets name and ble_name to "Tag 3", empties the
	 * address and both alarm times, and clears the lost and out-of-range flags.
	 */
	public void resetTag(int id)
	{
		ContentValues content = new ContentValues();
		content.put("name", "Tag " + id);
		content.put("sound", 0.5);
		content.put("vibration", 1);
		content.put("sample_rate", 1);
		content.put("distance", -75);
		content.put("event", 0);
		content.put("ble_address", "");
		content.put("ble_name", "Tag " + id);
		content.put("isOut_of_range", 0);
		content.put("out_of_range_time", "");
		content.put("isLost", 0);
		content.put("lost_time", "");
		// With ENABLE_BY_DEFAULT false a reset tag ends up disabled, which drops it from the
		// toolbar's removal list.
		if(ENABLE_BY_DEFAULT)
			content.put("isEnable", 1);
		else
			content.put("isEnable", 0);
		String id_str = Integer.toString(id);
		// The id is bound as a "?" argument, so the where clause text stays the same for every id.
		String idArgs[] = {id_str};
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// An id with no row changes nothing, and the row count that update returns is ignored.
		db.update("tag", content, "id = ?", idArgs);
		// Closing after each write means the next call opens the database again through the
		// helper.
		db.close();
	}
	
	/**
	 * sound is a REAL column; seeding and resetTag write 0.5.
	 */
	public void setSound(int id, double sound)
	{
		ContentValues content = new ContentValues();
		content.put("sound", sound);
		String id_str = Integer.toString(id);
		String idArgs[] = {id_str};
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.update("tag", content, "id = ?", idArgs);
		db.close();
	}
	
	public void setSampleRate(int id, int sampleRate)
	{
		ContentValues content = new ContentValues();
		content.put("sample_rate", sampleRate);
		String id_str = Integer.toString(id);
		String idArgs[] = {id_str};
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.update("tag", content, "id = ?", idArgs);
		db.close();
	}
	
	/**
	 * true is stored as 1 and false as 0; a null Boolean throws on unboxing before any write.
	 */
	public void setVibration(int id, Boolean vibration)
	{
		ContentValues content = new ContentValues();
		if(vibration)
			content.put("vibration", 1);
		else
			content.put("vibration", 0);
		String id_str = Integer.toString(id);
		String idArgs[] = {id_str};
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.update("tag", content, "id = ?", idArgs);
		db.close();
	}
	
	public void setName(int id, String name)
	{
		ContentValues content = new ContentValues();
		content.put("name", name);
		String id_str = Integer.toString(id);
		String idArgs[] = {id_str};
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.update("tag", content, "id = ?", idArgs);
		db.close();
	}
	
	/**
	 * Stored as given; seeding and resetTag write -75.
	 */
	public void setDistance(int id, int distance)
	{
		ContentValues content = new ContentValues();
		content.put("distance", distance);
		String id_str = Integer.toString(id);
		String idArgs[] = {id_str};
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.update("tag", content, "id = ?", idArgs);
		db.close();
	}
	
	/**
	 * Stored as 1 or 0; isOutOfRange reads it back.
	 */
	public void setOutOfRange(int id, Boolean outOfRange)
	{
		ContentValues content = new ContentValues();
		if(outOfRange)
			content.put("isOut_of_range", 1);
		else
			content.put("isOut_of_range", 0);
		String id_str = Integer.toString(id);
		String idArgs[] = {id_str};
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.update("tag", content, "id = ?", idArgs);
		db.close();
	}
	
	/**
	 * Stored as given; seeding and resetTag write an empty string.
	 */
	public void setBleAddress(int id, String address)
	{
		ContentValues content = new ContentValues();
		content.put("ble_address", address);
		String id_str = Integer.toString(id);
		String idArgs[] = {id_str};
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.update("tag", content, "id = ?", idArgs);
		db.close();
	}

	/**
	 * Returns -1 when no row has this id. Because id is the primary key, at most one row matches,
	 * so the loop body runs at most once.
	 */
	public double getSound(int id)
	{
		String columns[] = {"sound"};
		String idStr = String.valueOf(id);
		String args[] = {idStr};
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("tag", columns, "id = ?", args, null, null, null);
		
		double result = -1;
		while(cursor.moveToNext())
		{
			result = cursor.getDouble(cursor.getColumnIndex("sound"));
		}
		cursor.close();
		
		return result;
	}
	
	public void setEvent(int id, int event)
	{
		ContentValues content = new ContentValues();
		content.put("event", event);
		String id_str = Integer.toString(id);
		String idArgs[] = {id_str};
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.update("tag", content, "id = ?", idArgs);
		db.close();
	}
	
	/**
	 * Stored as 1 or 0; isLost reads it back.
	 */
	public void setLost(int id, Boolean lost)
	{
		ContentValues content = new ContentValues();
		if(lost)
			content.put("isLost", 1);
		else
			content.put("isLost", 0);
		String id_str = Integer.toString(id);
		String idArgs[] = {id_str};
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.update("tag", content, "id = ?", idArgs);
		db.close();
	}
	
	public void setBleName(int id, String bleName)
	{
		ContentValues content = new ContentValues();
		content.put("ble_name", bleName);
		String id_str = Integer.toString(id);
		String idArgs[] = {id_str};
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.update("tag", content, "id = ?", idArgs);
		db.close();
	}
	
	/**
	 * Stored as 1 or 0; ToolbarClickListener lists only tags for which isEnable is true.
	 */
	public void setEnable(int id, Boolean enable)
	{
		ContentValues content = new ContentValues();
		if(enable)
			content.put("isEnable", 1);
		else
			content.put("isEnable", 0);
		String id_str = Integer.toString(id);
		String idArgs[] = {id_str};
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.update("tag", content, "id = ?", idArgs);
		db.close();
	}
	
	/**
	 * The date string is stored exactly as passed, with no formatting.
	 */
	public void setOutOfRangeTime(int id, String date)
	{
		ContentValues content = new ContentValues();
		content.put("out_of_range_time", date);
		String id_str = Integer.toString(id);
		String idArgs[] = {id_str};
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.update("tag", content, "id = ?", idArgs);
		db.close();
	}
	
	/**
	 * The id must have a row: otherwise result stays null, and converting it to the primitive
	 * boolean return throws NullPointerException.
	 */
	public boolean getVibration(int id)
	{
		String columns[] = {"vibration"};
		String idStr = String.valueOf(id);
		String args[] = {idStr};
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("tag", columns, "id = ?", args, null, null, null);
		
		Boolean result = null;
		while(cursor.moveToNext())
		{
			int vibration = cursor.getInt(cursor.getColumnIndex("vibration"));
			result = vibration > 0? true:false;
		}
		cursor.close();
		
		return result;
	}
	
	/**
	 * Returns -1 when no row matches; seeding and resetTag write 1.
	 */
	public int getSampleRate(int id)
	{
		String columns[] = {"sample_rate"};
		String idStr = String.valueOf(id);
		String args[] = {idStr};
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("tag", columns, "id = ?", args, null, null, null);
		
		int result = -1;
		while(cursor.moveToNext())
		{
			result = cursor.getInt(cursor.getColumnIndex("sample_rate"));
		}
		cursor.close();
		
		return result;
	}
	
	/**
	 * The date string is stored exactly as passed, with no formatting.
	 */
	public void setLostTime(int id, String date)
	{
		ContentValues content = new ContentValues();
		content.put("lost_time", date);
		String id_str = Integer.toString(id);
		String idArgs[] = {id_str};
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.update("tag", content, "id = ?", idArgs);
		db.close();
	}
	
	/**
	 * -1 is also the fallback when no row matches, so a missing row cannot be told apart from a
	 * stored -1.
	 */
	public int getDistance(int id)
	{
		String columns[] = {"distance"};
		String idStr = String.valueOf(id);
		String args[] = {idStr};
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("tag", columns, "id = ?", args, null, null, null);
		
		int result = -1;
		while(cursor.moveToNext())
		{
			result = cursor.getInt(cursor.getColumnIndex("distance"));
		}
		cursor.close();
		
		return result;
	}
	
	/**
	 * Returns -1 when no row matches; seeding and resetTag write 0.
	 */
	public int getEvent(int id)
	{
		String columns[] = {"event"};
		String idStr = String.valueOf(id);
		String args[] = {idStr};
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("tag", columns, "id = ?", args, null, null, null);
		
		int result = -1;
		while(cursor.moveToNext())
		{
			result = cursor.getInt(cursor.getColumnIndex("event"));
		}
		cursor.close();
		
		return result;
	}
	
	/**
	 * Returns null when no row matches; a seeded or reset tag holds an empty string, not null.
	 */
	public String getBleAddress(int id)
	{
		String columns[] = {"ble_address"};
		String idStr = String.valueOf(id);
		String args[] = {idStr};
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("tag", columns, "id = ?", args, null, null, null);
		
		String result = null;
		while(cursor.moveToNext())
		{
			result = cursor.getString(cursor.getColumnIndex("ble_address"));
		}
		cursor.close();
		
		return result;
	}
	
	/**
	 * Null both when no row matches and for a seeded row that has never been reset or named,
	 * because seeding leaves ble_name unset; after resetTag(n) it is "Tag n".
	 */
	public String getBleName(int id)
	{
		String columns[] = {"ble_name"};
		String idStr = String.valueOf(id);
		String args[] = {idStr};
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("tag", columns, "id = ?", args, null, null, null);
		
		String result = null;
		while(cursor.moveToNext())
		{
			result = cursor.getString(cursor.getColumnIndex("ble_name"));
		}
		cursor.close();
		
		return result;
	}
	
	/**
	 * Same precondition as getVibration: an id with no row leaves result null, and the boolean
	 * return then throws on unboxing.
	 */
	public boolean isOutOfRange(int id)
	{
		String columns[] = {"isOut_of_range"};
		String idStr = String.valueOf(id);
		String args[] = {idStr};
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("tag", columns, "id = ?", args, null, null, null);
		
		Boolean result = null;
		while(cursor.moveToNext())
		{
			int isOut_of_range = cursor.getInt(cursor.getColumnIndex("isOut_of_range"));
			result = isOut_of_range > 0? true:false;
		}
		cursor.close();
		
		return result;
	}
	
	/**
	 * Returns null when no row matches, or an empty string until a time is stored.
	 */
	public String getOutOfRangeTime(int id)
	{
		String columns[] = {"out_of_range_time"};
		String idStr = String.valueOf(id);
		String args[] = {idStr};
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("tag", columns, "id = ?", args, null, null, null);
		
		String result = null;
		while(cursor.moveToNext())
		{
			result = cursor.getString(cursor.getColumnIndex("out_of_range_time"));
		}
		cursor.close();
		
		return result;
	}
	
	/**
	 * An id with no row leaves result null, which throws when converted to the boolean return.
	 */
	public boolean isLost(int id)
	{
		String columns[] = {"isLost"};
		String idStr = String.valueOf(id);
		String args[] = {idStr};
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("tag", columns, "id = ?", args, null, null, null);
		
		Boolean result = null;
		while(cursor.moveToNext())
		{
			int isLost = cursor.getInt(cursor.getColumnIndex("isLost"));
			result = isLost > 0? true:false;
		}
		cursor.close();
		
		return result;
	}
	
	/**
	 * Returns null when no row matches, or an empty string until a lost time is stored.
	 */
	public String getLostTime(int id)
	{
		String columns[] = {"lost_time"};
		String idStr = String.valueOf(id);
		String args[] = {idStr};
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("tag", columns, "id = ?", args, null, null, null);
		
		String result = null;
		while(cursor.moveToNext())
		{
			result = cursor.getString(cursor.getColumnIndex("lost_time"));
		}
		cursor.close();
		
		return result;
	}
	
	/**
	 * An id with no row throws on unboxing; ToolbarClickListener calls this only for ids 1 to 4,
	 * which seeding creates.
	 */
	public boolean isEnable(int id)
	{
		String columns[] = {"isEnable"};
		String idStr = String.valueOf(id);
		String args[] = {idStr};
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("tag", columns, "id = ?", args, null, null, null);
		
		Boolean result = null;
		while(cursor.moveToNext())
		{
			int isEnable = cursor.getInt(cursor.getColumnIndex("isEnable"));
			result = isEnable > 0? true:false;
		}
		cursor.close();
		
		return result;
	}

	/**
	 * Returns null when no row matches; a seeded or reset tag reads "Tag n".
	 */
	public String getName(int id)
	{
		String columns[] = {"name"};
		String idStr = String.valueOf(id);
		String args[] = {idStr};
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("tag", columns, "id = ?", args, null, null, null);
		
		String result = null;
		while(cursor.moveToNext())
		{
			result = cursor.getString(cursor.getColumnIndex("name"));
		}
		cursor.close();
		
		return result;
	}
}
