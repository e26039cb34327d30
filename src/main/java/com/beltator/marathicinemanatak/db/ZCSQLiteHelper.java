/*
 * Creates and rebuilds the app's single SQLite table from column names in Globals, opening the
 * database with the name and version defined there.
 */
package com.beltator.marathicinemanatak.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltator.marathicinemanatak.globals.Globals;
import com.beltator.marathicinemanatak.util.MLog;

/**
 * class: ZCSQLiteHelper
 * purpose: class to create a SQLite Database
 */
public class ZCSQLiteHelper extends SQLiteOpenHelper {
	public ZCSQLiteHelper(Context context) {
		super(context, Globals.DB_NAME, null, Globals.DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		String CREATE_SQL="";
		CREATE_SQL+="create table if not exists "+Globals.DB_TABLE+" (";
		
		// The first column becomes an autoincrement integer primary key and the rest become text.
		// For example, columns {id, a, b} give "create table if not exists T (id integer primary
		// key autoincrement,a text,b text)".
		for(int i=0;i<Globals.DB_ALL_COL.length;i++)
		{
			if(i==0)
				CREATE_SQL+=Globals.DB_ALL_COL[i]+" integer primary key autoincrement,";
			else if(i==Globals.DB_ALL_COL.length-1)
				CREATE_SQL+=Globals.DB_ALL_COL[i]+" text";
			else
				CREATE_SQL+=Globals.DB_ALL_COL[i]+" text,";
		}
		
		CREATE_SQL+=")";
		MLog.log(CREATE_SQL);
		db.execSQL(CREATE_SQL);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// SQLiteOpenHelper calls this when the stored version is lower than DB_VERSION. The table
		// is dropped with all its rows, and onCreate rebuilds it with the current columns.
		MLog.log("Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		// Drop the old table
		db.execSQL("DROP TABLE IF EXISTS "+Globals.DB_TABLE);
		// re-create database
		onCreate(db);
		
	}

}
