/*
 * Keeps a log of calls in one SQLite table behind an SQLiteOpenHelper, which creates the table on
 * first use and migrates older schema versions. Callers add one record at a time, read all records
 * newest first by timestamp, and delete one record by id or all of them. Before each insert, the
 * oldest row by id is removed if the table already holds more than RECENTS_MAX rows.
 */
package com.milalia.eptt.android.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milalia.eptt.jcommon.Debugger;

// ----------------------------------------------------------------------------------
// Recent Calls database
//
// This database table is used to store recent call records.
// ----------------------------------------------------------------------------------

public class RecentsDatabase {

    private static final String TAG = "RDA";

    private static final String DATABASE_NAME = "recents.db";

    /**
     * Raising this makes the helper run onUpgrade on existing databases. Version 3 is the schema
     * with the firstname and lastname columns.
     */
    private static final int DATABASE_VERSION = 3;

    private static final String RECENTS_TABLE_NAME = "recents";

    private RecentsHelper helper;
    /**
     * Checked before each insert, so the table settles at one row above this value: 500 rows grow
     * to 501, then each later add deletes one and inserts one.
     */
    public static final int RECENTS_MAX = 500;

    public static class RecentCall
    {
    	public int id;
    	public String from;
    	public int type;
    	public int duration;
    	public int endReason;
    	public boolean missed;
    	public boolean mobileOriginated;
    	public long timestamp;
    	public String firstName;
        public String lastName;
    }
    
    private static class RecentsHelper extends SQLiteOpenHelper {

    	public RecentsHelper(Context context) {

    		super(context, DATABASE_NAME, null, DATABASE_VERSION);
    	}

    	@Override
    	public void onCreate(SQLiteDatabase db) {

    		db.execSQL("CREATE TABLE " + RECENTS_TABLE_NAME + " ("
    				+ "_id" + " INTEGER PRIMARY KEY,"
    				+ "callfrom" + " TEXT,"
    				+ "type" + " INTEGER,"
    				+ "duration" + " INTEGER,"
    				+ "endReason" + " INTEGER,"
    				+ "missed" + " INTEGER,"
    				+ "mobileOriginated" + " INTEGER,"
    				+ "timestamp" + " INTEGER,"
    				+ "firstname" + " TEXT,"
    				+ "lastname" + " TEXT"
    				+ ");");

    	}

    	@Override
    	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    		Debugger.w(TAG, "Upgrading recents database from version "
    				+ oldVersion + " to " + newVersion);

    		// Tables older than version 2 are dropped and recreated, losing their rows; a version
    		// 2 table only gains the two name columns.
    		if (oldVersion < 2)
    		{
    			Debugger.w(TAG, "Upgrading recents database from version "
    				+ oldVersion + " to " + newVersion
    				+ ", which will destroy all old data");

    			db.execSQL("DROP TABLE IF EXISTS " + RECENTS_TABLE_NAME);
    			onCreate(db);
    		}
    		else if (oldVersion == 2)
    		{
    			Debugger.w(TAG, "Upgrading recents database from version "
        				+ oldVersion + " to " + newVersion
        				+ ", which will preserve all old data");
        			
        		// ALTER TABLE appends columns at the end. An upgraded table therefore keeps the
        		// same column order as a new one, which getRecentCalls relies on when it reads by
        		// index.
        		db.execSQL("ALTER TABLE " + RECENTS_TABLE_NAME + " ADD COLUMN firstname TEXT;");
        		db.execSQL("ALTER TABLE " + RECENTS_TABLE_NAME + " ADD COLUMN lastname TEXT;");
    		}
    		
    	}

    }

	public RecentsDatabase(Context context)
	{
		super();
		
		Debugger.w(TAG, "DB: recents version " + DATABASE_VERSION);
		
		helper = new RecentsHelper(context);
		return;
	}

    @Override
    public void finalize() throws Throwable
    {
        // Obtains the writable database only to close it; the helper opens it first if it is not
        // already open.
        SQLiteDatabase db = helper.getWritableDatabase();
    	
    	if (db != null)
    	{
    	    db.close();
    	}

    	super.finalize();
    }

    /**
     * Returns null, not an empty array, when the table has no rows.
     */
    public RecentCall[] getRecentCalls()
    {
    	RecentCall[] recentCalls = null;
    	SQLiteDatabase db = helper.getReadableDatabase();
    	
    	// Query for all records and return them back if there's any
    	Cursor c = db.query(RECENTS_TABLE_NAME, null, null, null, null, null, "timestamp DESC", null);
    	
    	if (c != null && c.getCount() > 0)
    	{
    		int recordCount = c.getCount();
    		recentCalls = new RecentCall[recordCount];
    		
    		for (int i = 0; i < recordCount; i++)
    		{
    			c.moveToNext();
    			recentCalls[i] = new RecentCall();
    			recentCalls[i].id = c.getInt(0);
    			recentCalls[i].from = c.getString(1);
    			recentCalls[i].type = c.getInt(2);
    			recentCalls[i].duration = c.getInt(3);
    			recentCalls[i].endReason = c.getInt(4);
    			// Flags are stored as 0 or 1, and any nonzero value counts as true.
    			recentCalls[i].missed = (c.getInt(5) != 0);
    			recentCalls[i].mobileOriginated = (c.getInt(6) != 0);
    			recentCalls[i].timestamp = c.getLong(7);
    			recentCalls[i].firstName = c.getString(8);
    			recentCalls[i].lastName = c.getString(9);
    		}
    	}
    	
    	if (c != null)
    	{
    		c.close();
    	}
    	
    	return recentCalls;
    }

    public void addRecentCall(RecentCall recentCall)
    {
    	SQLiteDatabase rdb = helper.getReadableDatabase();
    	SQLiteDatabase wdb = helper.getWritableDatabase();
 
    	// Get all the _id records so we can compare them to see if we can remove older entries if
    	// we're over the max record threshold
    	String[] projection = { "_id" };
    	Cursor c = rdb.query(RECENTS_TABLE_NAME, projection, null, null, null, null, "_id", null);
    	
    	// The count is taken before the new row is added, and only one row is removed per call:
    	// the one with the smallest _id, since the cursor is ordered by _id.
    	if (c != null && c.getCount() > RECENTS_MAX)
    	{
    		// Do cleanup by removing the record with the smallest _id
    		c.moveToFirst();
    		int oldest_id = c.getInt(0);
    		wdb.delete(RECENTS_TABLE_NAME, "_id=" + oldest_id, null);
    	}
    	
    	if (c != null)
    	{
    		c.close();
    	}
    	
    	ContentValues values = new ContentValues();
       	values.put("callfrom", recentCall.from);
    	values.put("type", recentCall.type);
    	values.put("duration", recentCall.duration);
    	values.put("endReason", recentCall.endReason);
    	// Flags are written as the strings "1" and "0". The INTEGER column affinity stores them as
    	// integers, so getInt reads them back.
    	values.put("missed", (recentCall.missed) ? "1" : "0");
    	values.put("mobileOriginated", (!recentCall.mobileOriginated) ? "0" : "1");
    	values.put("timestamp", recentCall.timestamp);
    	values.put("firstname", recentCall.firstName);
    	values.put("lastname", recentCall.lastName);
    	
    	wdb.insert(RECENTS_TABLE_NAME, null, values);
    }

    public void deleteRecentCall(int _id)
    {
    	SQLiteDatabase wdb = helper.getWritableDatabase();
    	wdb.delete(RECENTS_TABLE_NAME, "_id=" + _id, null);
    }

    public void deleteAllRecentCalls()
    {
    	SQLiteDatabase wdb = helper.getWritableDatabase();
    	// A null where clause deletes every row but keeps the table and its schema.
    	wdb.delete(RECENTS_TABLE_NAME, null, null);
    }
}
