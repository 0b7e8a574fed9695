/*
 * Opens a local SQLite database named serverinfo.db and, the first time the file is created,
 * builds five tables: tbl_dc, tbl_push, tbl_web, tbl_zip and tbl_sys. The public constants give
 * other code the table names and the tbl_sys column names. The schema version is 1 and onUpgrade
 * has no body, so a database that already exists keeps the tables it has.
 */
package com.zallanor.sparklehome;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ServerInfoHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "serverinfo.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Each HTTP_SYS_ value is a column name in tbl_sys; DOWNLOADUZIPSIZE maps to the column
     * DownloadUSize.
     */
    public static final String HTTP_SYS_DOWNLOADCSIZE = "DownloadCSize";
    public static final String HTTP_SYS_DOWNLOADCTIME = "DownloadCTime";
    public static final String HTTP_SYS_DOWNLOADFTIME = "DownloadFTime";
    public static final String HTTP_SYS_DOWNLOADID = "DownloadID";
    public static final String HTTP_SYS_DOWNLOADLURL = "DownloadLUrl";
    public static final String HTTP_SYS_DOWNLOADMD5 = "DownloadMD5";
    public static final String HTTP_SYS_DOWNLOADSTATUS = "DownloadStatus";
    public static final String HTTP_SYS_DOWNLOADTSIZE = "DownloadTSize";
    public static final String HTTP_SYS_DOWNLOADURL = "DownloadUrl";
    public static final String HTTP_SYS_DOWNLOADUZIPSIZE = "DownloadUSize";
    public static final String HTTP_SYS_DOWNLOADVERSION = "DownloadVersion";
    /**
     * Table names for queries; tbl_dc, created below, has no constant here.
     */
    public static final String TBL_PUSH = "tbl_push";
    public static final String TBL_SYS = "tbl_sys";
    public static final String TBL_WEB = "tbl_web";
    public static final String TBL_ZIP = "tbl_zip";

    public ServerInfoHelper(Context context) {
        // The literal 1 equals DATABASE_VERSION, and the null factory selects the default cursor.
        super(context, DATABASE_NAME, (SQLiteDatabase.CursorFactory) null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // String.valueOf on a String returns the same text, so each statement is plain
        // concatenation.
        String sql = "CREATE TABLE IF NOT EXISTS tbl_push (ID integer PRIMARY KEY AUTOINCREMENT, ID_HIndex INT, ID_HUrl CHAR(1024),ID_HMD5 CHAR(1024),";
        String sql2 = String.valueOf(sql) + "ID_LName CHAR,ID_LUrl CHAR(1024), ID_Complete INT, ID_SFlag INT, ID_STime CHAR, ID_CTime CHAR, ID_DTime CHAR,ID_DownloadID CHAR);";
        String sql3 = String.valueOf("CREATE TABLE IF NOT EXISTS tbl_web (ID integer PRIMARY KEY AUTOINCREMENT, ID_SID INT, ID_SName CHAR(1024), ID_SUrl CHAR(1024),") + "ID_SAbstract CHAR, ID_SIcon CHAR(1024), ID_SLIcon CHAR(1024),ID_SIconFlag INT, ID_SCTime CHAR, ID_SCCount INT,ID_SCase INT,ID_SVC INT,ID_DownloadID CHAR);";
        String sqlZip = "CREATE TABLE IF NOT EXISTS tbl_zip (ID integer PRIMARY KEY AUTOINCREMENT, ID_UZIP INT,ID_Name CHAR(1024));";
        // Unlike the other tables, tbl_sys has no primary key.
        String sql4 = String.valueOf("CREATE TABLE IF NOT EXISTS tbl_sys (DownloadID INT,DownloadUrl CHAR(2048), DownloadLUrl CHAR(2048),") + "DownloadMD5 CHAR(512),DownloadTSize INT,DownloadCSize INT,DownloadUSize INT, DownloadVersion CHAR(128),DownloadStatus INT,DownloadCTime CHAR(128),DownloadFTime CHAR(128));";
        String String_dc = "CREATE TABLE IF NOT EXISTS tbl_dc (ID integer PRIMARY KEY AUTOINCREMENT, SFlag INT);";
        // SQLiteOpenHelper runs onCreate inside one transaction, so if any execSQL throws, none of
        // the tables are kept.
        db.execSQL(String_dc);
        db.execSQL(sql2);
        db.execSQL(sql3);
        db.execSQL(sqlZip);
        db.execSQL(sql4);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
