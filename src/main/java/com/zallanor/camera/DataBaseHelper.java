/*
 * Opens or creates the SQLite file CameraOption.db at schema version 1. On first creation it
 * builds tbl_option, whose column names are the public constants so callers can write queries
 * against them.
 */
package com.zallanor.camera;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "CameraOption.db";
	/**
	 * SQLiteOpenHelper compares this number with the version stored in the file and calls
	 * onUpgrade when the stored one is lower.
	 */
	private static final int DATABASE_VERSION = 1;

	public static final String ID_ID = "ID";
	public static final String ID_FaceIndex = "FaceIndex";
	public static final String ID_FrontParamIndex = "FrontParamIndex";
	public static final String ID_BackParamIndex = "BackParamIndex";
	public static final String ID_FlashMode = "FlashMode";
	public static final String ID_TimeStamp = "TimeStamp";
	public static final String tbl_name = "tbl_option";	
	
	private String tbl_header = "CREATE TABLE IF NOT EXISTS ";
	
	/**
	 * Starts with the table name so that tbl_header can simply be put in front. The columns are
	 * created in the order face, back, front, flash, timestamp, which is not the order of the
	 * constants above, and ID is filled in by AUTOINCREMENT.
	 */
	private String tbl_option = tbl_name+"("
			+ID_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ID_FaceIndex+" INTEGER,"
			+ID_BackParamIndex+" INTEGER,"
			+ID_FrontParamIndex+" INTEGER,"
			+ID_FlashMode+" TEXT,"
			+ID_TimeStamp+" VARCHAR);";
	

	public DataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets this statement run against a file that already holds the table
		// without failing.
		db.execSQL(tbl_header+tbl_option);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	
	}
	

	
	

}
