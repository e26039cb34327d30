package com.beltator.marathicinemanatak.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.beltator.marathicinemanatak.globals.Globals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * class: DbConnection
 * purpose: reads and writes the records of the one table that ZCSQLiteHelper creates. A "where"
 * map selects the rows whose columns equal every given value; values always go in as parameters.
 */
public class DbConnection {

	private ZCSQLiteHelper helper;
	private SQLiteDatabase db;

	public DbConnection(Context context) {
		// No database is opened here; open() has to run before any other call, since db stays null
		// until then.
		helper = new ZCSQLiteHelper(context);
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public boolean isOpen() {
		return db != null && db.isOpen();
	}

	/**
	 * True while the database is open and no transaction of this thread holds it.
	 */
	public boolean isAvailale() {
		// isDbLockedByCurrentThread is true while this thread is inside a transaction.
		return isOpen() && !db.isDbLockedByCurrentThread();
	}

	public ArrayList<HashMap<String, String>> retrieveRecords(HashMap<String, String> where) {
		ArrayList<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
		ArrayList<String> args = new ArrayList<String>();
		// Rows come back sorted by _id, which is insertion order.
		Cursor cursor = db.query(Globals.DB_TABLE, Globals.DB_ALL_COL, whereClause(where, args),
				args.toArray(new String[0]), null, null, Globals.DB_COL_ID);
		while (cursor.moveToNext()) {
			HashMap<String, String> record = new HashMap<String, String>();
			for (int i = 0; i < Globals.DB_ALL_COL.length; i++) {
				// Position i is DB_ALL_COL[i] because the same array was the projection; NULL
				// columns come back as null.
				record.put(Globals.DB_ALL_COL[i], cursor.getString(i));
			}
			records.add(record);
		}
		cursor.close();
		return records;
	}

	/**
	 * Returns the id of the first matching record, or null when none matches.
	 */
	public String retrieveId(HashMap<String, String> where) {
		ArrayList<HashMap<String, String>> records = retrieveRecords(where);
		return records.isEmpty() ? null : records.get(0).get(Globals.DB_COL_ID);
	}

	public long insertRecord(HashMap<String, String> values) {
		// Returns the new row id, or -1 when the insert fails.
		return db.insert(Globals.DB_TABLE, null, contentValues(values));
	}

	public int updateRecord(HashMap<String, String> values, HashMap<String, String> where) {
		ArrayList<String> args = new ArrayList<String>();
		// An empty where map updates every row.
		return db.update(Globals.DB_TABLE, contentValues(values), whereClause(where, args), args.toArray(new String[0]));
	}

	public int deleteRecord(HashMap<String, String> where) {
		ArrayList<String> args = new ArrayList<String>();
		// An empty where map deletes every row; returns the number deleted.
		return db.delete(Globals.DB_TABLE, whereClause(where, args), args.toArray(new String[0]));
	}

	private static String whereClause(HashMap<String, String> where, ArrayList<String> args) {
		StringBuilder clause = new StringBuilder();
		for (Map.Entry<String, String> entry : where.entrySet()) {
			if (clause.length() > 0) clause.append(" and ");
			// Keys go into the SQL text as written, so only column names may be keys; values are
			// bound. Example: {type=item, extra2=_} gives "type=? and extra2=?" with args [item,
			// _], in the map's iteration order.
			clause.append(entry.getKey()).append("=?");
			args.add(entry.getValue());
		}
		// A null clause means no filter at all.
		return clause.length() > 0 ? clause.toString() : null;
	}

	private static ContentValues contentValues(HashMap<String, String> values) {
		ContentValues cv = new ContentValues();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			// A null value is stored as SQL NULL.
			cv.put(entry.getKey(), entry.getValue());
		}
		return cv;
	}
}
