/*
 * Opens or creates the SQLite file qkdata.db at version 1; on first creation onCreate builds table
 * QKTB with an integer primary key fid and columns for two integer flags, a password, a language
 * code and a device name and address.
 */
package com.example.qkcar;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final int version = 1;
	private static final String DB_NAME = "qkdata.db";

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String onCreate_QKTb = "CREATE TABLE  " + "QKTB"
				+ "(" 
				+ "fid INTEGER PRIMARY KEY,"
				+ "remPassword INTEGER,"
				+ "autoLoad INTEGER,"
				+ "strPassword VARCHAR,"
				+ "iLanguage INTEGER,"
				+ "deviceName VARCHAR,"
				+ "deviceAddress VARCHAR"
				+ ");";
		db.execSQL(onCreate_QKTb);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
