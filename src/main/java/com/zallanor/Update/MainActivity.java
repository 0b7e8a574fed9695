/*
 * Runs a file-update flow: it asks a native library for a JSON list of files, compares each with
 * the local copy by MD5, and queues the missing or changed ones for download. Downloads go to
 * "<save path>.tmp" through the download manager and are renamed into place once their MD5
 * matches. The queue lives in the static UpdateList and in the SQLite table tbl_update, so an
 * unfinished run is picked up again in onCreate. Worker threads and the UI pass control to each
 * other through local broadcasts handled by UpdateReceiver. The chosen system and download mounts
 * are kept in static fields and in tbl_syspath.
 */
package com.zallanor.Update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bw.download.DownLoadManager;
import com.bw.download.Result;
import com.fennelor.listActivity;
import com.zallanor.Common.UpdateDownloadItem;
import com.zallanor.Common.WFile;
import com.zallanor.Common.WString;
import com.zallanor.SysMount.SysMountItem;
import com.zallanor.SysMount.SysMountManager;
import com.zallanor.sparklehome.R;
import com.zallanor.sparklehome.WelcomeActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

	static {
		// Loads the native library behind GetFileMD5 and GetUpdateList. Both Exception and Error
		// are caught, so a failed load does not stop the class from initialising; the native
		// methods then fail only when they are called.
		try {
			System.loadLibrary("softwareupdate");

		} catch (Exception e) {}
		  catch (Error e) {}
	}
	/**
	 * Copy of the mount chosen by InitSystemFilePath, or restored by InitSysPathParam.
	 * StartUpdateRunnable reads it without a null check.
	 */
	public static SysMountItem sysMountItem = null; //系统文件路径
	/**
	 * Copy of the mount chosen by InitDownloadPath, or restored by InitSysPathParam.
	 * StartUpdateRunnable persists it as the "DownloadID" row.
	 */
	public static SysMountItem downloadMountItem = null;//下载路径
	
	/**
	 * DownloadFile returns this when no download manager exists. Rows and items holding it are
	 * read back as waiting rather than running.
	 */
	public static final String DOWNLOAD_INIT_ID = "-1";				//下载ID初始化ID
	public static final String GET_UPDATELISTED_END = "get.updatelisted.end";//获取更新数据完成
	public static final String DOWNLOAD_UPDATE_START = "download.update.start";
	
	public static final String DOWNLOAD_UPDATE_LIST = "download.update.list";
	public static final String START_DOWNLOAD_ACTIVITY = "start.download.activity";
	
	/**
	 * Suffix for in-progress files. The final file exists only after SuccessDownload renames
	 * "<path>.tmp" to "<path>".
	 */
	public static final String DOWNLOAD_TMP_NAME = ".tmp";
	/**
	 * Application-level states stored in the downloadState column and in UpdateDownloadItem. They
	 * are distinct from the platform DownloadManager status constants used in UpdateThread.
	 */
	public static final int    DOWNLOAD_STATUS_SUCCESSFUL = 0;
	public static final int    DOWNLOAD_STATUS_RUNNING     = 1;
	public static final int    DOWNLOAD_STATUS_WAITING    = 2;
	public static final int    DOWNLOAD_STATUS_PAUSE      = 3;
	public static final int    DOWNLOAD_STATUS_ERROR      = 4;
	
	
	/**
	 * Created once by the first onCreate and shared by all static helpers. Every download helper
	 * does nothing while it is null.
	 */
	private static DownLoadManager downloadManager = null;
	/**
	 * Statements that arrived while isExtSQLite was set. UpdateThread replays them one per polling
	 * pass, head first.
	 */
	private static List<String> SQL_CACHE_LIST = new ArrayList<String>();
	/**
	 * Origin tags for ExecuteSQLite. FROM_THREAD marks a replay of the cache head, and FROM_OTHER
	 * marks a fresh statement that may be cached.
	 */
	private static int SQL_FROM_THREAD = 0;
	private static int SQL_FROM_OTHER = 1;
	private static boolean isExtSQLite = false;
	public static final String UPDATE_DATABASE_TABLE = "tbl_update";
	public static SQLiteDatabase DataBase = null;
	private boolean isAddRegisterReceiver = false;
	
	/**
	 * Raw list of UpdateDownloadItem. The UI thread, StartUpdateRunnable and UpdateThread read and
	 * shrink it, so loops over it re-check its size.
	 */
	public static ArrayList UpdateList = new ArrayList();
	/**
	 * Lets static code reach the live activity, both to open the database lazily and to send
	 * broadcasts and toasts.
	 */
	private static MainActivity _this = null;
	/**
	 * Save paths, as strings, of files already moved into place. They are persisted in
	 * tbl_updated.
	 */
	public static ArrayList UpdatedList = new ArrayList();//已更新数据
	
	/**
	 * Set while a server check runs, so that the update button cannot start a second
	 * UpdateRunnable before the result broadcast arrives.
	 */
	private boolean isUpdating = false;

	private ProgressDialog proDialog;
	
	private Button btn_quit;
	private Button btn_update;
	private TextView txt_view;
	private UpdateReceiver m_Receiver = new UpdateReceiver();

	private String _SysFilePath = "";
	private String _DownloadPath= "";
	private boolean netIsConnection = false;
	private boolean isShowNetErrDlg = false;
	/**
	 * Set once the activity hands over to DownloadActivity. The update button then only shows a
	 * toast.
	 */
	private boolean isUpdate = false;
	/**
	 * A Thread object can be started only once. A second START_DOWNLOAD_ACTIVITY broadcast to the
	 * same activity throws, and the receiver's catch swallows it.
	 */
	private UpdateThread updateThread = new UpdateThread();
	
	/**
	 * Queues every pending item after the user confirms the update. It then persists both mounts
	 * and broadcasts DOWNLOAD_UPDATE_START, which the receiver turns into StartUpdate. It runs on
	 * a worker thread.
	 */
	Runnable StartUpdateRunnable = new Runnable(){

		@Override
		public void run() {
			int szSize = MainActivity.UpdateList.size();
			// The index is advanced manually. If another thread changes UpdateList meanwhile, the
			// scan restarts at 0 with the new size. Already queued items are then queued again,
			// since nothing here marks them.
			for (int szIndex = 0; szIndex < szSize;) {
				UpdateDownloadItem udi = (UpdateDownloadItem)MainActivity.UpdateList.get(szIndex);
				String sUrl = udi.getLinkUrl();
				String sFilename = udi.getFileName();
				String sSavepath = udi.getSavePath();
				boolean isDownloaded = false;
				int len = UpdatedList.size();
				for (int i = 0; i < len; i++) {
					// UpdatedList holds the save paths of the files already updated
					if (MainActivity.UpdatedList.get(i).equals(sSavepath)) {
						isDownloaded = true;
						break;
					}
				}
				if (!isDownloaded) {
					// Drops any earlier download of the same URL and deletes stale .tmp and final
					// files, so the new download starts from zero bytes.
					removeDownloadByPath(sUrl, sSavepath);
					String szDownloadID = DownloadFile(
							sUrl, sSavepath + DOWNLOAD_TMP_NAME);
					udi.setDownloadID(szDownloadID);
					// The row starts at 0 bytes in the RUNNING state. If the manager was missing,
					// the ID is "-1" and ReadUpdateDownloadList later reads the row back as
					// waiting.
					InsertRecord(sUrl, sFilename, sSavepath, udi.getMD5(),
							udi.getFileSize(), 0, DOWNLOAD_STATUS_RUNNING,
							szDownloadID);
				}
				if (UpdateList.size() != szSize) {
					szSize = UpdateList.size();
					szIndex = 0;					
				} else {
					szIndex ++;
				}
			}
			// Stored so that a resumed session can restore both mounts through InitSysPathParam
			// without probing again.
			InsertSysPathRecord(
					"SysID",
					sysMountItem.GetPath(),
					sysMountItem.GetRWMode(),
					sysMountItem.GetIsSysPath(),
					sysMountItem.GetFreeSpace());
			InsertSysPathRecord(
					"DownloadID",
					downloadMountItem.GetPath(),
					downloadMountItem.GetRWMode(),
					downloadMountItem.GetIsSysPath(),
					downloadMountItem.GetFreeSpace());
			Intent intent = new Intent(DOWNLOAD_UPDATE_START);
			sendBroadcast(intent);
		}
	};
	
	/**
	 * Scans the mount list from the last entry down and keeps the first one flagged as a system
	 * path. For example, with mounts [A(sys), B, C(sys)] it picks C. It changes nothing if
	 * _SysFilePath is already set, which is why UpdateRunnable clears it first.
	 */
	public void InitSystemFilePath() 
	{
		ArrayList szlist = SysMountManager.getInstance().GetSysMountList();
		if (szlist != null) {
			int szCount = szlist.size();
			while (--szCount > -1 ) {
				SysMountItem smi = (SysMountItem)szlist.get(szCount); 
				if (WString.isEmpty(_SysFilePath) && smi.GetIsSysPath()) {
					_SysFilePath = smi.GetPath();
					sysMountItem = new SysMountItem(
							smi.GetPath(), 
							smi.GetRWMode(), 
							smi.GetIsSysPath(), 
							smi.GetFreeSpace());
				}
				if (!WString.isEmpty(_SysFilePath)) {
					break;
				}
			}
		}
	}
	
	/**
	 * Picks the download mount by probing: for each "rw" mount, from last to first, it starts a
	 * real download of udi to "<mount><udi save path>.tmp". A mount counts as usable when the
	 * returned ID is neither "-1" nor "-2". The probe is then removed and its files are deleted.
	 */
	public void InitDownloadPath(UpdateDownloadItem udi) 
	{
		ArrayList szlist = SysMountManager.getInstance().GetSysMountList();
		if (szlist != null) {
			int szCount = szlist.size();
			while(--szCount > -1){
				SysMountItem smi = (SysMountItem)szlist.get(szCount);  											
				if (WString.isEmpty(_DownloadPath) && smi.GetRWMode().equals("rw")) {
					// probe the mount with a download to check that it is writable
					String szPath = smi.GetPath() + udi.getSavePath();
					String szID = DownloadFile(udi.getLinkUrl(), szPath + DOWNLOAD_TMP_NAME);
					if (!szID.equals(DOWNLOAD_INIT_ID) && !szID.equals(String.valueOf(-2))) {
						removeDownloadByDownloadID(szID);
						File szFile = new File(szPath);
						if (szFile.exists()) {
							szFile.delete();
						}
						szFile = new File(szPath + DOWNLOAD_TMP_NAME);
						if (szFile.exists()) {
							szFile.delete();
						}
						_DownloadPath = smi.GetPath();
						downloadMountItem = new SysMountItem(
								smi.GetPath(), 
								smi.GetRWMode(), 
								smi.GetIsSysPath(), 
								smi.GetFreeSpace());
					}
				}
				if (!WString.isEmpty(_DownloadPath)) {
					break;
				}
			}
		}
		// No mount passed the probe, so it falls back to external storage. The rw mode comes from
		// File.canWrite, and the system flag comes from checkSysAllExist on that storage's
		// system-file folder.
		if (_DownloadPath.equals("")) {
			_DownloadPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			File szFile = new File(_DownloadPath);
			downloadMountItem = new SysMountItem(
					_DownloadPath, 
					szFile.canWrite()? "rw": "r", 
					SysMountManager.getInstance().checkSysAllExist(_DownloadPath + "/" + "系统文件" + "/"), 
					szFile.getFreeSpace());
		}
	}

	
	/**
	 * The manager deletes by URL, and the local files are removed whether or not a download
	 * existed. Nothing happens at all while downloadManager is null.
	 */
	public static void removeDownloadByPath(String httpPath, String savePath){
		if (downloadManager != null) {
			if (!WString.isEmpty(httpPath)) {
				downloadManager.deleteByFileName(httpPath);
			}
			if (!WString.isEmpty(savePath)) {
				File szFile = new File(savePath + DOWNLOAD_TMP_NAME);
				if (szFile.exists()) {
					szFile.delete();
				}
				szFile = new File(savePath);
				if (szFile.exists()) {
					szFile.delete();
				}
			}
		}
	}
	public static void removeDownloadByDownloadID(String szDownloadID){
		// The init ID marks an item that never got a real download, so it is not passed to the
		// manager.
		if (downloadManager != null && !WString.isEmpty(szDownloadID) && !szDownloadID.equals(DOWNLOAD_INIT_ID)) {
			downloadManager.remove(szDownloadID);	
		}
	}
	/**
	 * Creates the target's folder before queuing. Returns the manager's ID, or "-1" when there is
	 * no manager, in which case no folder is made either.
	 */
	public static String DownloadFile(String szUrl, String szSavePath) {
		String DownloadID = DOWNLOAD_INIT_ID;
		if (downloadManager != null) {
			WFile.CreateFolder(szSavePath);		
			DownloadID = downloadManager.downLoad(szUrl, szSavePath);
		}
		return DownloadID;
	}
	public static void setIsExtSQLite(boolean szValue) {
		if (isExtSQLite != szValue) {
			isExtSQLite = szValue;
		}
	}
	/**
	 * Opens the database lazily through the live activity. Because the method is synchronized,
	 * isExtSQLite is true only while a statement is running inside this call. A FROM_OTHER
	 * statement seen while it is set goes to SQL_CACHE_LIST and still returns true. A FROM_THREAD
	 * statement is dropped.
	 */
	public static synchronized boolean ExecuteSQLite(String szSQL, int szType) 
	{
		if(DataBase == null && _this != null) {
			_this.opendatabase();
		}
		boolean ret = true;
		if (isExtSQLite) {
			if (szType == SQL_FROM_OTHER) {
				SQL_CACHE_LIST.add(szSQL);
			}
		} else {
			// Guards the execution window, so reentrant statements are cached and not run in the
			// middle of another statement.
			setIsExtSQLite(true);
			try {
				DataBase.execSQL(szSQL);
            } catch (Exception e) {
            	// Any SQL failure becomes a false return value. Callers here mostly ignore it.
            	ret = false;
            	System.out.print("ExecuteSQLite Exception:" + e.getMessage());
            }
			// A successful replay consumes the cache head. A failed replay stays at the head and
			// is retried on the next UpdateThread pass.
			if (ret && szType == SQL_FROM_THREAD) {
				int nSize = SQL_CACHE_LIST.size();
				if (nSize > 0) {
					SQL_CACHE_LIST.remove(0);
				}
			}
			setIsExtSQLite(false);
		}
		return ret;
	}
	
	public static boolean InsertRecord(
			String sUrl, 
			String sFilename, 
			String sSavepath, 
			String MD5, 
			long szFileSize, 
			long szDownloadSize, 
			int szState, 
			String sDownloadID) 
	{
		// nID is NULL so that AUTOINCREMENT assigns it. Text fields are escaped by
		// FormatInOutSQLString, while numbers and the download ID are appended unquoted.
		String strSql =
				"insert into " +
						UPDATE_DATABASE_TABLE + " (nID,linkurl,filename,savepath,MD5,filesize,downloadedsize,downloadState,downloadid)"
						+ " values(NULL" + ","
						+ "'"
						+ FormatInOutSQLString(sUrl, true)
						+ "','"
						+ FormatInOutSQLString(sFilename, true)
						+ "','"
						+ FormatInOutSQLString(sSavepath, true)
						+ "','"
						+ FormatInOutSQLString(MD5, true)
						+ "',"
						+ szFileSize
						+ ","
						+ szDownloadSize
						+ ","
						+ szState
						+ ","
						+ sDownloadID + ");";
		return ExecuteSQLite(strSql, SQL_FROM_OTHER);
	}

	public static boolean updateDb(String szHttpUrl, String MD5, String sDownloadID)
	{
		// Keyed on both MD5 and URL, so it rewrites only the row of that exact file version after
		// ResetDownloadFile starts a new download.
		String strSql = "update " + UPDATE_DATABASE_TABLE + " set downloadid='" + sDownloadID + "' where MD5='" + FormatInOutSQLString(MD5, true) +"' and linkurl='" + FormatInOutSQLString(szHttpUrl,true) + "';";
		return ExecuteSQLite(strSql, SQL_FROM_OTHER);			
	}
	
	public static boolean UpdateDownloadInfo(String szHttpUrl, String MD5, long szDownloadSize, int szState) {
		// Matches on URL alone, so every row sharing that link is updated.
		String strSql = "update " + UPDATE_DATABASE_TABLE + " set downloadedsize=" + szDownloadSize + ",downloadState=" + szState + " where linkurl='" + FormatInOutSQLString(szHttpUrl,true) + "';";
		return ExecuteSQLite(strSql, SQL_FROM_OTHER);
	}
	
	public static boolean DeleteRecord(String szHttpUrl)
	{
		String strSql = "delete from " + UPDATE_DATABASE_TABLE + " where linkurl='" + FormatInOutSQLString(szHttpUrl,true) +"';";
		return ExecuteSQLite(strSql, SQL_FROM_OTHER);
	}
	
	/**
	 * Swaps quote and semicolon characters for placeholder tokens when isIn is true, and swaps
	 * them back otherwise. For example, a'b;c becomes a&001b&004c going in and comes back
	 * unchanged. The input must not be null.
	 */
	public static String FormatInOutSQLString(String sql,boolean isIn)
	{
		final String[] charArr = {"'", "\'",  "\"", ";"};
		final String[] replaceCharArr = {"&001", "&002\'",  "&003" , "&004"};

		int szCount = charArr.length;
		for(int i=0; i<szCount; i++){
			if(isIn){
				sql = sql.replace(charArr[i], replaceCharArr[i]);
			}else{
				sql = sql.replace(replaceCharArr[i], charArr[i]);
			}
		}
		return sql;
	}

    private void opendatabase() {
    	if (DataBase == null) {
    		// The existence check comes first because openOrCreateDatabase creates the file.
    		// Without it the tables would never be created on a first run.
    		if (CheckDatabaseExist()) {
    			try {
    				DataBase = openOrCreateDatabase("updateinfo.db", Context.MODE_PRIVATE, null);
    			} catch (Exception e) {}
    		} else {
    			// New file only: it creates the queue table, the finished-path table tbl_updated
    			// and the two-row mount table tbl_syspath. Exceptions are swallowed, so DataBase
    			// can stay null.
    			try { //创建数据库文件
    				DataBase = openOrCreateDatabase("updateinfo.db", Context.MODE_PRIVATE, null);
    			} catch (Exception e) {}
    			try {
    				String tbl = "CREATE TABLE [" + UPDATE_DATABASE_TABLE + "] ";
    				tbl = tbl + "([nID] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,";
    				tbl = tbl + "[linkurl] CHAR NOT NULL, ";
    				tbl = tbl + "[filename] CHAR NOT NULL, ";
    				tbl = tbl + "[savepath] CHAR NOT NULL, ";
    				tbl = tbl + "[MD5] CHAR NOT NULL, ";
    				tbl = tbl + "[filesize] INTEGER NOT NULL, ";
    				tbl = tbl + "[downloadedsize] INTEGER NOT NULL, ";
    				tbl = tbl + "[downloadState] INTEGER NOT NULL, ";
    				tbl = tbl + "[downloadid] CHAR NOT NULL);";
    				DataBase.execSQL(tbl);
    				
    				
    				tbl = "CREATE TABLE [tbl_updated] ";
    				tbl = tbl + "([nID] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,";
    				tbl = tbl + "[savepath] CHAR NOT NULL);";
    				DataBase.execSQL(tbl);
    				
    				tbl = "CREATE TABLE [tbl_syspath] ";
    				tbl = tbl + "([nID] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,";
    				tbl = tbl + "[PathID] CHAR NOT NULL, ";
    				tbl = tbl + "[Path] CHAR NOT NULL, ";
    				tbl = tbl + "[rwMode] CHAR NOT NULL,";
    				tbl = tbl + "[SysPath] CHAR NOT NULL,";
    				tbl = tbl + "[FreeSpace] INTEGER NOT NULL);";
    				DataBase.execSQL(tbl);
    			} catch (Exception e) {}    			
    		}
    	}
    }

    /**
     * Tests for the database file itself and does not check the tables. It therefore reports true
     * even when table creation failed.
     */
    private boolean CheckDatabaseExist() {
    	 String filedata = getDatabasePath("updateinfo.db").getPath();
	     File daFile = new File(filedata);
	     boolean isExist = daFile.exists();
	     return isExist;
    }
    
    /**
     * Rebuilds UpdateList from tbl_update. The columns are read by position in CREATE TABLE order,
     * and the stored state is skipped. Query errors are swallowed, so the method still returns
     * true whenever the file exists, possibly with an empty list.
     */
    public boolean ReadUpdateDownloadList() 
    {
    	//从updateinfo.db(数据库)中读取已经下载或未下载完成的记录
        boolean result = false;
    	UpdateList.clear();
    	if (CheckDatabaseExist()) {
    		Cursor cursor = null;
            try {  
            	cursor = DataBase.rawQuery("select * from " + UPDATE_DATABASE_TABLE, null);
            	 while (cursor.moveToNext()) {
            		 int nID = cursor.getInt(0);
            		 
            		 String strUrl = WString.FormatInOutSQLString(cursor.getString(1), false);
            		 String strFileName = WString.FormatInOutSQLString(cursor.getString(2), false);
            		 String strSavePath = WString.FormatInOutSQLString(cursor.getString(3), false);
            		 
            		 String strMD5 = cursor.getString(4);
            		 int nSize = cursor.getInt(5);
            		 int nDownloadSize = cursor.getInt(6);
            		 cursor.getInt(7);
            		 String strDownloadID = cursor.getString(8);
            		
            		 UpdateDownloadItem object = new UpdateDownloadItem();
            		 object.setID(nID);
            		 object.setLinkUrl(strUrl);
            		 object.setFileName(strFileName);
            		 object.setSavePath(strSavePath);
            		 object.setMD5(strMD5);
            		 object.setFileSize(nSize);
            		 object.setDownloadSize(nDownloadSize);
            		 object.setDownloadID(strDownloadID);
            		 // The state is derived from the ID. A row with a real ID is treated as still
            		 // running, and "-1" is treated as waiting.
            		 if(!strDownloadID.equals(DOWNLOAD_INIT_ID)){
            			 object.setDownloadState(DOWNLOAD_STATUS_RUNNING);
            		 }else{
            			 object.setDownloadState(DOWNLOAD_STATUS_WAITING);
            		 }
            		 UpdateList.add(object);
            	 }
            } catch (Exception e) {
            } finally {
            	if (cursor != null) {
            		cursor.close();
            	}
            }            
		    result = true;
    	}
		return result;
    }
    
    
    
    /**
     * Restores sysMountItem and downloadMountItem from their "SysID" and "DownloadID" rows.
     * SysPath was stored as 1 or 0 by InsertSysPathRecord. It returns true whenever the database
     * file exists, even when no rows matched.
     */
    public boolean InitSysPathParam(){
        boolean result = false;
    	if (!CheckDatabaseExist()) {
 		    result = false;
    	} else {
    		Cursor cursor = null;
            try {  
            	cursor = DataBase.rawQuery("select * from tbl_syspath", null);
            	 while (cursor.moveToNext()) {
            		  cursor.getInt(0);
            		 String szPID = cursor.getString(1);
            		 String szPath = WString.FormatInOutSQLString(cursor.getString(2), false);
            		 String szRwMode = cursor.getString(3);
            		 boolean szSysPath = (cursor.getInt(4)==1)?true:false;
            		 long szFreeSpace = cursor.getLong(5);
            		 if (szPID.equals("SysID")) {
            			 sysMountItem = new SysMountItem(
            					 szPath, 
            					 szRwMode, 
            					 szSysPath, 
            					 szFreeSpace);
            		 } else if (szPID.equals("DownloadID")) {
            			 downloadMountItem = new SysMountItem(
            					 szPath, 
            					 szRwMode, 
            					 szSysPath, 
            					 szFreeSpace);
            		 }
            	 }
            } catch (Exception e) {
            } finally {
            	if (cursor != null) {
            		cursor.close();
            	}
            }            
		    result = true;
    	}
		return result;
    
    }
    public static boolean InsertSysPathRecord(
    		String szPID, 
    		String szPath, 
    		String szRwMode, 
    		boolean szIsSysPath, 
    		long szFreeSpace) 
    {
		// The PathID and rwMode values are inserted without escaping. Only the path goes through
		// FormatInOutSQLString.
		String strSql =
				"insert into tbl_syspath (nID,PathID,Path,rwMode,SysPath,FreeSpace)";
		strSql = strSql + " values(NULL";
		strSql = strSql + ",'" + szPID;
		strSql = strSql + "','" + FormatInOutSQLString(szPath, true);
		strSql = strSql + "','" + szRwMode;
		strSql = strSql + "'," + (szIsSysPath? 1:0);
		strSql = strSql + "," + szFreeSpace + ")";
		return ExecuteSQLite(strSql, SQL_FROM_OTHER);
	}
    public static boolean DeleteAllSysPathRecord()
	{
		// AUTOINCREMENT IDs start at 1, so this condition covers every row.
		String strSql = "delete from tbl_syspath where nID>=1;";
		return ExecuteSQLite(strSql, SQL_FROM_OTHER);
	}
    
    
    /**
     * Appends to UpdatedList without clearing it first. Callers must clear it to avoid duplicates.
     */
    public boolean ReadAllUpdatedList() 
    {
        boolean result = false;
    	if (CheckDatabaseExist()) {
    		Cursor cursor = null;
            try {  
            	cursor = DataBase.rawQuery("select * from tbl_updated", null);
            	 while (cursor.moveToNext()) {
            		 cursor.getInt(0);
            		 String szPath = WString.FormatInOutSQLString(cursor.getString(1), false);
            		 UpdatedList.add(szPath);
            	 }
            } catch (Exception e) {
            } finally {
            	if (cursor != null) {
            		cursor.close();
            	}
            }
		    result = true;
    	}
		return result;
    }
    public static boolean InsertUpdatedRecord(
    		String szPath) 
    {
		String strSql =
				"insert into tbl_updated (nID,savepath)";
		strSql = strSql + " values(NULL";
		strSql = strSql + ",'" + FormatInOutSQLString(szPath, true) + "')";
		return ExecuteSQLite(strSql, SQL_FROM_OTHER);
	}
    public static boolean DeleteAllUpdatedRecord()
	{
		String strSql = "delete from tbl_updated where nID>=1;";
		return ExecuteSQLite(strSql, SQL_FROM_OTHER);
	}
	
    
    public static native String GetFileMD5(String szFilePath);
    public static native String GetUpdateList();

    /**
     * Returns false only when some "/" or "\" separated segment is exactly "..". For example,
     * "/bin/../etc" gives false, while "/bin/app.so" and "a/..b" give true. A leading slash is
     * accepted.
     */
    private static boolean isRelativeFilePath(String szFileName) {
    	for (String szPart : szFileName.split("[/\\\\]")) {
    		if (szPart.equals("..")) {
    			return false;
    		}
    	}
    	return true;
    }
    
    /**
     * Runs the server check on a worker thread. It resets all queue state, fetches the JSON from
     * native code, picks the system mount, and queues every listed file whose local copy is
     * missing or has a different MD5. It always ends by broadcasting GET_UPDATELISTED_END, which
     * the receiver uses to close the spinner.
     */
    Runnable UpdateRunnable = new Runnable(){
		@Override 
		public void run() {
			//清除更新表所有数据
			_SysFilePath = "";
			_DownloadPath = "";
			UpdateList.clear();
			UpdatedList.clear();
			DeleteAllSysPathRecord();
			DeleteAllUpdatedRecord();
			
			Intent intent = new Intent(MainActivity.GET_UPDATELISTED_END);
			String szJson = GetUpdateList();
			InitSystemFilePath();
			
			// With no JSON or no system mount, the broadcast carries no "Count" extra, so the
			// receiver sees -1 and reports a server failure (or "already latest" when no system
			// mount was found).
			if(szJson != null && szJson.length() > 0 && !_SysFilePath.equals("")) {
				try{
					JSONObject jsonObject = new JSONObject(szJson);
					JSONArray jarray = jsonObject.getJSONArray("list");
					intent.putExtra("Count", jsonObject.getInt("Count"));
					String RootHttpUrl = jsonObject.getString("HttpUrl");

					boolean isInitSysPath = false;
					String szDownloadPath = "";
					int szSize = jarray.length();
					for (int i = 0; i < szSize; i++) {
						JSONObject jItem = (JSONObject)jarray.get(i);
						String szFileName = jItem.getString("FilePath");
						// Entries whose path climbs out of the target folder with ".." are
						// skipped.
						if (!isRelativeFilePath(szFileName)) {
							continue;
						}
						String szHttpUrl = RootHttpUrl + szFileName;
						String szSavePath = _SysFilePath + "/" + "系统文件" + szFileName;
						String szMD5 = jItem.getString("FileMD5");
						// FileSize arrives as a string that may hold a fraction. It is parsed as a
						// float and truncated, so "1024.7" becomes 1024.
						long szFileSize = (long)Float.parseFloat(jItem.getString("FileSize"));
						boolean isToDownload = true;
						if(WFile.Exist(szSavePath) && GetFileMD5(szSavePath).equals(szMD5)) { 
							isToDownload = false;
						}
						if (isToDownload) {
							UpdateDownloadItem udi = new UpdateDownloadItem();
							// The download mount is probed only once, using the first file that
							// needs downloading.
							if(!isInitSysPath){
								// the probe downloads this file to <mount>/系统文件<FilePath>
								udi.setLinkUrl(szHttpUrl);
								udi.setSavePath("/" + "系统文件" + szFileName);
								InitDownloadPath(udi);
							}
							// When the system and download mounts are the same, files go straight
							// into the system-file folder. Otherwise they go into an extra
							// subfolder under it on the download mount.
							if (szDownloadPath.equals("")) {
								szDownloadPath = _DownloadPath + "/" + "系统文件" + 
										(_SysFilePath.equals(_DownloadPath)? "" : "家教通更新平台");
							}
							szSavePath = szDownloadPath + szFileName;
							isInitSysPath = true;
							udi.setFileName(szFileName);
							udi.setLinkUrl(szHttpUrl);
							udi.setSavePath(szSavePath);
							udi.setMD5(szMD5);
							udi.setFileSize(szFileSize);
							UpdateList.add(udi);
						}
					}
					if (szSize > 0) {
						intent.putExtra("Desc", jsonObject.getString("Desc"));
					}
				} catch (Exception e) {
				}	
			}
			// Sent even after a JSON error. Items queued before the error stay in UpdateList, and
			// "Desc" may be missing.
			sendBroadcast(intent);
		}		
	};
		
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState); 
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.update_main);
        
        _this = this;      
        
        if (downloadManager == null) {
        	downloadManager = new DownLoadManager(this);
        }
     	opendatabase();
     	addRegisterReceiver();
  		// A non-empty saved queue means an earlier update was interrupted. It skips the main
  		// screen and resumes in DownloadActivity. The mount restore still runs after finish(),
  		// because finish() does not end this method.
  		if (ReadUpdateDownloadList() && UpdateList.size()>0) {
  			ReadAllUpdatedList();
  			StartUpdate();
  			InitSysPathParam();
  		}else{
  			InitUpdateUI();
  		}
    }
	/**
	 * Hands control to DownloadActivity and closes this screen. The static queue and database stay
	 * available to the next screen.
	 */
	private void StartUpdate() {
		isUpdate = true;
		Intent intent = new Intent();    
		intent.setClass(this, DownloadActivity.class);
		startActivity(intent); 
		finish();
	}
	
    private void InitUpdateUI(){
        // Sets netIsConnection before any click can be handled, and shows the network dialog when
        // there is no active network.
        testConnectivityManager();
    	SysMountManager.getInstance().InitAssetSysList(getAssets());
                
        btn_quit = (Button)findViewById(R.id.btn_quit);
        btn_quit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();    
				intent.setClass(MainActivity.this, WelcomeActivity.class);   
				startActivity(intent); 
				MainActivity.this.finish();
			}
        });
        
        btn_update = (Button)findViewById(R.id.btn_update);
        btn_update.setOnClickListener(new View.OnClickListener() { 
        	@Override
			public void onClick(View v) {
        		// Checked in order: a handover already in progress, network, storage mount, and
        		// then the isUpdating guard, so only one check thread runs at a time. The spinner
        		// cannot be cancelled; the receiver dismisses it.
        		if (isUpdate) {
        			ShowToast("正在准备下载列表!");
        		} else if (!netIsConnection) {
        			ShowToast("网络不可用，请先连接网络!");
        		} else if(!SysMountManager.getInstance().GetMediaMounted()) {
        			AlertDialog.Builder builder = new AlertDialog.Builder(_this); 
		            builder.setTitle("请先关闭USB存储设备!"); 
		            builder.setNegativeButton("确定", new DialogInterface.OnClickListener() { 
		            public void onClick(DialogInterface dialog, int whichButton) { 
		                dialog.dismiss(); 
		            } 
		            }); 
		            builder.create().show(); 
        		} else if(!isUpdating) {
        			isUpdating = true;
	        		if (MainActivity.this.proDialog == null) {
	        			MainActivity.this.proDialog = new ProgressDialog(_this);
	        		}
	    			MainActivity.this.proDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    			MainActivity.this.proDialog.setMessage("正在检查是否有更新,请稍等... ...");
	    			MainActivity.this.proDialog.setCancelable(false);
	    			MainActivity.this.proDialog.show();
        			Thread thread = new Thread(UpdateRunnable);
          			thread.start();
        		}
			}
        });
        
        txt_view = (TextView)findViewById(R.id.txt_sys);
        String szAppName = getString(R.string.update_app_name);
        txt_view.setText("欢迎使用" + szAppName);
    }
    /**
     * The flag keeps registration idempotent, since both onStart and onResume call this. onStop
     * undoes it.
     */
    public void addRegisterReceiver() {  
    	if (!isAddRegisterReceiver) {
	    	String[] actionList = {
	    			GET_UPDATELISTED_END,
	    			DOWNLOAD_UPDATE_START,
	    			START_DOWNLOAD_ACTIVITY
	    	};
	    	IntentFilter mFilter = new IntentFilter();
	    	int i;
	    	for(i = 0; i < actionList.length; i++) {
	    		mFilter.addAction(actionList[i]);
	    	}
	    	registerReceiver(m_Receiver, mFilter);
	    	isAddRegisterReceiver =true;
    	}
    }   
    public void unRegisterReceiver() {  
    	if (isAddRegisterReceiver) {
	    	unregisterReceiver(m_Receiver);
	    	isAddRegisterReceiver =false;
    	}
    }
    protected void onStart() {
    	addRegisterReceiver();
    	super.onStart();    	
    }
    protected void onResume(){
    	addRegisterReceiver();
    	super.onResume();    	
    } 
    protected void onStop(){
    	unRegisterReceiver();
    	super.onStop();    	
    } 
    /**
     * Closes the shared database and nulls it, so that the next ExecuteSQLite call reopens it
     * through _this.
     */
    protected void onDestory(){
    	unRegisterReceiver();
    	if (DataBase != null) {
        	DataBase.close();
    		DataBase = null;
    	}
    	super.onDestroy();    	
    } 
    /**
     * Back asks for confirmation instead of finishing. Confirming kills the whole process rather
     * than only this activity.
     */
    @Override
    public void onBackPressed() {
    	Exitdialog();
		return;
    }
    protected void Exitdialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);     
		builder.setMessage("是否退出更新平台?");     
		builder.setTitle("提示");    
		builder.setIcon(R.drawable.icon_message);     
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {     
			@Override    
			public void onClick(DialogInterface dialog, int which) 
			{    
				dialog.dismiss();    
			}    
		});    
		builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {     
			@Override    
			public void onClick(DialogInterface dialog, int which) { 
				dialog.dismiss();    
				android.os.Process.killProcess(android.os.Process.myPid());
			}    
		});
		builder.create().show();     
	}

    /**
     * netIsConnection first comes from the active network. A CONNECTED mobile or Wi-Fi network
     * then forces it true. The try block covers a null mobile NetworkInfo.
     */
    public void testConnectivityManager(){
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        
        if (networkInfo == null) {
        	this.netIsConnection = false;
        	SetNetdialog();
        }else{
        	this.netIsConnection = networkInfo.isAvailable();
        }
        if(this.netIsConnection){
        	ShowToast("当前的网络连接可用");
        }else{
        	ShowToast("当前的网络连接不可用");
        }
        NetworkInfo.State mobileState=null;
        try {
            mobileState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
            if (NetworkInfo.State.CONNECTED == mobileState)
            {
            	ShowToast("已连接GPRS(建议在使用WIFI情况下下载)！");
            	this.netIsConnection = true;
            }          
        } catch (Exception e) {
        }
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State wifiState = wifi == null ? null : wifi.getState();
        if (NetworkInfo.State.CONNECTED == wifiState) {
        	ShowToast("已连接WIFI");
        	this.netIsConnection = true;
        }
   }
    protected void SetNetdialog()
	{    
		// The flag prevents a second dialog from stacking while one is shown. Both buttons clear
		// it.
		if(!this.isShowNetErrDlg){
			this.isShowNetErrDlg = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("网络错误，请检查网络设置。");     
			builder.setTitle("设置网络");    
			builder.setIcon(R.drawable.icon_settings);
			builder.setCancelable(false);
			builder.setPositiveButton("设置网络", new DialogInterface.OnClickListener() 
				{    
					@Override    
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						MainActivity.this.isShowNetErrDlg = false;
						startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 1);
					}
				});
			
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() 
			{    
				@Override    
				public void onClick(DialogInterface dialog, int which) 
				{ 
					MainActivity.this.isShowNetErrDlg = false;
					// Cancelling stops the list service and ends the process, since the updater
					// cannot work offline.
					listActivity.StopService();
					android.os.Process.killProcess(android.os.Process.myPid());
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}
    private void ShowToast(String msg)
    {
    	if (!WString.isEmpty(msg)) {
    		Toast.makeText(_this, msg, Toast.LENGTH_SHORT).show();
    	}
    }
    /**
     * Inner receiver, so it can reach the activity's dialog, flags and threads. Every exception is
     * swallowed, so a failed branch does nothing visible.
     */
    public class UpdateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	try {
                String action = intent.getAction();
                if (action != null) {
                	System.out.println("UpdateReceiver Action ======= "+action);
                	if (action.equals(MainActivity.GET_UPDATELISTED_END)) {
                		// Assumes proDialog exists. It does whenever UpdateRunnable was started
                		// from the update button.
                		MainActivity.this.proDialog.dismiss();

                		int szCount = intent.getIntExtra("Count", -1);
                		System.out.println("szCount ======= "+szCount);
                		isUpdating = false;
                		// A non-empty queue means files need updating. Confirming runs
                		// StartUpdateRunnable on a new thread, since it starts downloads and
                		// writes to SQLite.
                		if (UpdateList.size() > 0) {
                			String szDesc = intent.getStringExtra("Desc");
                			if (WString.isEmpty(szDesc)) {
                				szDesc = "暂无描述";
                			}
                			AlertDialog.Builder builder = new AlertDialog.Builder(_this); 
        		            builder.setTitle("发现新版本,是否更新?"); 
        		            builder.setMessage(szDesc);
        		            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() { 
        		            public void onClick(DialogInterface dialog, int whichButton) { 
        		                dialog.dismiss(); 
        		            } 
        		            }); 
        		            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() { 
        		    			public void onClick(DialogInterface dialog, int whichButton) { 
        		    				dialog.dismiss();
        		    				new Thread(StartUpdateRunnable).start();
        		    			} 
        		    		}); 
        		            builder.create().show(); 
                		} else if (_SysFilePath.equals("")) { 
                			ShowToast("已是最新版本!");
                		} else {
                			// Count stays -1 when the JSON was never parsed, so that case is
                			// reported as a server failure. Any count of 0 or more means nothing
                			// to update.
                			ShowToast((szCount >= 0)? "已是最新版本!": "访问服务器失败,请稍候再试 ... ...");
                		}
                	} else if (action.equals(DOWNLOAD_UPDATE_START)) { 
                		MainActivity.this.StartUpdate();
                	} else if (action.equals(START_DOWNLOAD_ACTIVITY)) { 
                		MainActivity.this.updateThread.start();
                	}
                }       
            } catch (Exception ex) { 
            }
        }       
    }	
	/**
	 * Polling loop that mirrors download-manager progress into the items of UpdateList every 500
	 * ms. It finalizes or restarts downloads, notifies the UI, and drains the SQL cache one
	 * statement per pass.
	 */
	private class UpdateThread extends Thread {
		
		public boolean threadstop = false;

		public void ThreadTask()
		{
			while (!threadstop) {
				int szSize = MainActivity.UpdateList.size();
				for (int szIndex = 0; szIndex < szSize; szIndex++) {
					UpdateDownloadItem udi = (UpdateDownloadItem)MainActivity.UpdateList.get(szIndex);
					String szDownloadID = udi.getDownloadID();
	                // Items without a real ID are not polled. Nothing in this loop restarts them.
	                if(!szDownloadID.equals(DOWNLOAD_INIT_ID)) {
	                	Result rs = downloadManager.queryDownloadStatus(szDownloadID);
	                    if(rs != null) {
	                    	udi.setDownloadSize(rs.getBytesDL());
	                		// Any known download is first marked running. The switch below
	                		// overrides this only on success.
	                		udi.setDownloadState(DOWNLOAD_STATUS_RUNNING);
	                		int szPercent = rs.getPercentage();
	   					 	if (szPercent < 0) szPercent = 0;
	   					 	udi.setPercent(szPercent);	
	                    	switch (rs.getStatus()) {
	           			 	case DownloadManager.STATUS_PENDING:
	           			 	case DownloadManager.STATUS_RUNNING:
	           			 	case DownloadManager.STATUS_PAUSED:
	           					break;
	           			 	case DownloadManager.STATUS_SUCCESSFUL:
	           			 		udi.setDownloadState(DOWNLOAD_STATUS_SUCCESSFUL);
	           			 		SuccessDownload(udi.getSavePath() + ".tmp");
	           			 		break;
	           			 	// Every status other than pending, running, paused or successful leads
	           			 	// to deleting the files and downloading again.
	           			 	default:
	           			 		ResetDownloadFile(udi);
	           			 		break;
	           			 	}
	                    }  else {
	                    	// the download service no longer knows it: fetch it again
	                    	downloadManager.printfInfo(szDownloadID);
	                    	ResetDownloadFile(udi);
	                    }
	                }	                
					// SuccessDownload may have shrunk the list. The scan then restarts from 0 so
					// that no index runs past the end.
					int nSize = MainActivity.UpdateList.size();
					if (nSize < szSize) {
						szSize = nSize;
						szIndex = 0;
					}
				}
				//发布更新数据RCV(界面RCV数据显示)
				Intent intent = new Intent(
					MainActivity.DOWNLOAD_UPDATE_LIST);
				_this.sendBroadcast(intent);
				// run the SQL that arrived while another statement ran
				if (!isExtSQLite && SQL_CACHE_LIST.size() > 0) {
					ExecuteSQLite(SQL_CACHE_LIST.get(0), SQL_FROM_THREAD);
				}
				// The thread ends once every item has been moved into place, which is when the
				// list is empty.
				if (MainActivity.UpdateList.size() == 0) {
					threadstop = true;							
				} else {
					try {
						sleep(500);
					} catch (Exception e) {
					}
				}
			}
		}
		public void run()
		{
        	// Polls only while storage is mounted. The loop body runs at most once, because
        	// isMounted is cleared after ThreadTask returns.
        	boolean isMounted = SysMountManager.GetMediaMounted();
        	while (isMounted) {
        		ThreadTask();
				isMounted = false;
			}
		}	
	}
	/**
	 * Scans from the end for the item whose "<save path>.tmp" equals szPath. If the native MD5 of
	 * the temp file matches, the old final file is replaced by the temp file, and the item moves
	 * from the queue and database to UpdatedList. A mismatch restarts that download.
	 */
	public void SuccessDownload(String szPath) 
	{
		//移动下载临时文件到指定目录
		int nCount = UpdateList.size();
		while (nCount > 0) {
			nCount--;
			UpdateDownloadItem elem = ((UpdateDownloadItem)UpdateList.get(nCount));
			String szTem = elem.getSavePath() + ".tmp";
			if (szTem.equals(szPath)) {
				String wMD5 = elem.getMD5();
				String lMD5 = GetFileMD5(szTem);
				if (lMD5.equals(wMD5)) {
					File oFile = new File(szTem);
					File nFile = new File(elem.getSavePath());
					if (nFile.exists()) {
						nFile.delete();
					}
					oFile.renameTo(nFile);
					DeleteRecord(elem.getLinkUrl());
					removeDownloadByDownloadID(elem.getDownloadID());
					UpdateList.remove(nCount);
					UpdatedList.add(elem.getSavePath());
					// The list just shrank, so the scan restarts from the new end instead of using
					// a stale index.
					nCount = UpdateList.size();
				}  else {
					ResetDownloadFile(elem);
				}
			}
		}	
	}
	/**
	 * Deletes both the final and temp files, drops the old download, starts a new one at 0% in the
	 * WAITING state, and stores the new ID in the row that matches this URL and MD5. If no manager
	 * exists the new ID is "-1".
	 */
	private void ResetDownloadFile(UpdateDownloadItem elem) 
	{
		String szPath = elem.getSavePath();
		//重新下载
		File oFile = new File(szPath);
		if (oFile.exists()) {
			oFile.delete();
		}
		szPath = elem.getSavePath() + ".tmp";
		oFile = new File(szPath);
		if (oFile.exists()) {
			oFile.delete();
		}
		removeDownloadByDownloadID(elem.getDownloadID());
		
		elem.setPercent(0);
		String szDownloadID = DownloadFile(elem.getLinkUrl(), elem.getSavePath() + DOWNLOAD_TMP_NAME);
		elem.setDownloadID(szDownloadID);
		elem.setDownloadState(DOWNLOAD_STATUS_WAITING);
		updateDb(elem.getLinkUrl(), elem.getMD5(), szDownloadID);
	}
}
