/*
 * Runs the download centre in the background. A worker thread moves a pending list of files
 * through either the Android-backed DownLoadManager or the native downloader, checks each finished
 * file's MD5, then moves it to the completed list and unzips zip archives. Pending and completed
 * items live in the shared static lists mloadList and mloadedList and are mirrored in the SQLite
 * tables Tdownload and Tcomplete, with TConfig holding one flag. Startup order matters: onCreate
 * starts ServiceThread, which waits for a download manager and mounted storage, then runs
 * MainServiceInit before looping in ThreadTask. Database writes go through ExecuteSQLite, which
 * queues statements while another write is running and lets the worker replay them; _this gives
 * the many static helpers access to the instance.
 */
package com.fennelor;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import com.bw.common.Configure;
import com.bw.download.DownLoadManager;
import com.bw.download.Result;
import com.downloadDate.SourceDate;
import com.zallanor.sparklehome.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class MainService extends Service {
	
	static {
		// If the native library fails to load, the error is only printed so the class still loads;
		// any later call to one of the native methods then throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("DownloadService");
		} catch (UnsatisfiedLinkError ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Suffix added to a file name while it downloads; SuccessDownload renames the file without it
	 * once the MD5 matches.
	 */
	public static final String DOWNLOAD_TMP_NAME = ".tmp";
	public static final String TAG = "DownloadService";
	public static final boolean ShowDelCheckBox = true;	//编辑列表时是否显示删除多选
	
	/**
	 * Created once by CreateDownloadManager when an activity is available; ServiceThread.run keeps
	 * retrying until it is non-null before doing any other work.
	 */
	public static DownLoadManager ServiceDownLoadManager = null;
	public static boolean SERVICE_STARTED = false;
	/**
	 * Pending items, read from Tdownload; the worker thread walks this list while holding
	 * ThreadObj, and finished items move to mloadedList.
	 */
	public static List<SourceDate> mloadList = new ArrayList<SourceDate>();
	/**
	 * Completed items, read from Tcomplete and appended by SuccessDownload.
	 */
	public static List<SourceDate> mloadedList = new ArrayList<SourceDate>();
	public static String SEARCH_KEYWORDS = "";
	public static String OTHER_SEARCH = "";

	public static String strSdcard = null;
	// Held by this app alone (signature level): its receivers take broadcasts from it, not from other apps
	public static final String BROADCAST_PERMISSION = "com.zallanor.sparklehome.permission.DOWNLOAD_CENTRE";
	public static String downloadPath = null;
	/**
	 * Opened lazily by opendatabase and closed in onDestroy; ExecuteSQLite reopens it through
	 * _this when it is null.
	 */
	public static SQLiteDatabase DataBase = null;
	public static int nFlag1 = 0;
	public static int nFlag2 = 3;
	public static boolean hasTask = false;
	public static boolean ServerFailed = false;
	public static int isDisposeJson = 1;
	/**
	 * Set to the first instance created so static helpers such as ExecuteSQLite and SetNetHostName
	 * can reach instance methods; stays null until onCreate or onStart runs.
	 */
	public static MainService _this = null;
	/**
	 * ShowToast compares messages to this exact text to decide whether to prepend the current best
	 * server address.
	 */
	public static String ServerContactMessage = "服务器出错,请联系客服 400-0000-000.";

	/**
	 * States stored with setLoadState: 0 done, 1 running, 2 waiting, 3 paused, 4 error.
	 */
	public static int DOWNLOAD_STATUS_SUCCESSFUL = 0;//下载完成
	public static int DOWNLOAD_STATUS_RUNNING = 1;//正在下载
	public static int DOWNLOAD_STATUS_WAITING = 2;//等待中
	public static int DOWNLOAD_STATUS_PAUSE = 3;//手动停止
	public static int DOWNLOAD_STATUS_ERROR = 4;//下载出错
	/**
	 * Marks an item that has no download-manager task yet; the worker hands such items to
	 * CheckDownloadFreeMemory and items with any other ID to CheckRestartDownload.
	 */
	public static String DOWNLOAD_INIT_ID = "-1";
	/**
	 * File name shown in the ongoing notification; an empty value means no file name is being
	 * reported right now.
	 */
	private static String NotificationFileName = "";
	/**
	 * Count of running manager tasks, kept between 0 and MAX_DOWNLOADING by
	 * ManagerDownloadingCount; new manager tasks start only while it is below the cap.
	 */
	private static int CURRENT_DOWNLOADING = 0;
	private static int MAX_DOWNLOADING = 3;
	public static boolean DOWNLOAD_SUPPORT_PAUSE = false;

	private ServiceThread thread = new ServiceThread();
	List<SourceDate> sourcelist = new ArrayList<SourceDate>();
	/**
	 * Keeps ServiceThread.run retrying until a download manager exists; onDestroy sets it back to
	 * true.
	 */
	private static boolean isServiceNull = true;
	/**
	 * Busy flag for ExecuteSQLite: true while one statement runs, so a second writer queues its
	 * SQL instead of running at the same time.
	 */
	private static boolean isExtSQLite = false;
	private static List<String> SQL_CACHE_LIST = new ArrayList<String>();	//当SQLite繁忙时使用
	private static int SQL_FROM_THREAD = 0;
	private static int SQL_FROM_OTHER = 1;
	public static int MainServiceRunFrom = 0;

	/**
	 * Lock held by the worker thread while it walks mloadList; list changes made without it can
	 * shift the indexes the worker is using.
	 */
	public static Object ThreadObj = new Object();
	
	private native int CreatDownloadDir(String szPath);
	/**
	 * GetIdleCount must be above 0 before ThreadTask starts another native transfer through
	 * DownloadFile.
	 */
	private native int GetIdleCount();
	private native int DownloadFile(String szUrl, String szSavePath,String szFilename);

	private native int Rename(String oldPath, String newPath);
	public native static int GetUIListCount();
	public native static String GetUIListElem();
	public native static int UIListClear();
	public native static String GetFileMD5(String szPath);
	public native static String DecryptDes(String szData);
	public native static String  GetDownloadConfig(String szKey,String szDefault);

	public native static int getServerType();
	public native static int CheckNowServerOK();
	public native static int getCustomID();

	public native static int startNetThread(String szHostOne, String szHostTwo);
	public native static String getBestURL();
	public native static int stopNetThread();
	public native static int InitServerConfig();

	public static boolean isMOUNTED = false;
	public static int DownloadCenter_CUSTOMID = -1;
	private static boolean isSetHosted = false;
	public static boolean isUnZip = false;
	/**
	 * Indexed by DownloadCenter_CUSTOMID in getHostName, so the order of entries must follow the
	 * custom ID values 0 to 3.
	 */
	private static String[] HostNameArr = new String[]{"www.dlhost-a.example",
		"files.dlhost-b.example",
		"203.0.113.10",
		"primary.dlhost-c.example"};// 按 DownloadCenter_CUSTOMID 取主机名
	public static String LogoDownloadPath = "";
	public static int DCSConfigFlag = -1;// TConfig 表中的 sflag 值, -1 表示未读取
	private native int InitThreadPool(int nThreadCount);
	private native int DListClear();
	private native int GetDListCount();
	private native String GetDListElem();
	private static boolean isServerInited = false;
	
	private long nBlockSize;
	
	/**
	 * Single toast reused by ShowToast until CancelToast clears it.
	 */
	private static Toast szToast = null;
	public static String ToastMsg = "";
	public static boolean isShowToast = false;
	

	/**
	 * Order matters: the download path is resolved first, and the database is opened before
	 * readConfig and the list readers query it. The native result list is emptied before the lists
	 * are rebuilt.
	 */
	private void MainServiceInit()
	{
		if(strSdcard == null) strSdcard = getDownLoadPath();
		opendatabase();
		DListClear();
		readConfig();
		readLoadList();
		readLoadedList();
	}
	
	/**
	 * Takes at most one result from the native result list per call, in the form name|code, so the
	 * element must contain a '|'. Codes 0, 16 and 22 go to SuccessDownload, 15 marks the matching
	 * item paused, and any other code shows a failure notification and marks the item as an error.
	 * Paused and failed items are matched by their temporary name, so for item a.apk the first
	 * field must be a.apk.tmp.
	 */
	private void ZallanorGetDownloadInfo()
	{
		String szTem = "";
		if(GetDListCount() != 0)
		{
			String[] a = GetDListElem().split("\\|");
			if(a[1].equals("0") || a[1].equals("16") || a[1].equals("22"))
			{
				SuccessDownload(a[0]);
			}
			else if(a[1].equals("15"))
			{
				for (SourceDate ele:mloadList)
				{
					szTem = ele.getName()+DOWNLOAD_TMP_NAME;
					if(szTem.equals(a[0]))
					{
						ele.setConnect(false);
						ele.setLoadState(DOWNLOAD_STATUS_PAUSE);
						break;
					}
				}
			}
			else
			{
				showNotification("DownloadCenter", "下载中心后台服务", a[0]+"下载失败【"+a[1]+"】");
				for (SourceDate ele:mloadList)
				{
					szTem = ele.getName()+DOWNLOAD_TMP_NAME;
					if(szTem.equals(a[0]))
					{
						ele.setConnect(false);
						ele.setLoadState(DOWNLOAD_STATUS_ERROR);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Called for items whose download ID is still -1: it marks the item waiting and, while fewer
	 * than MAX_DOWNLOADING tasks run, asks the manager for a new task. Only when a real, changed
	 * ID comes back is it stored in Tdownload and in the item, the item set running and the
	 * counter raised; otherwise the item stays waiting and is tried again on the next pass.
	 */
	private void CheckDownloadFreeMemory(SourceDate ele)
	{
		String tDownloadID = DOWNLOAD_INIT_ID;
		ele.setLoadState(DOWNLOAD_STATUS_WAITING);
		if (CURRENT_DOWNLOADING < MAX_DOWNLOADING)
		{
			// The URL is the base URL joined with the file name, and the target is the temporary
			// name, such as a.apk.tmp in the save folder.
			tDownloadID = NewDownloadFile(ele.getUrl()+ele.getName(),ele.getSavepath(),ele.getName()+DOWNLOAD_TMP_NAME,ele.getDownloadID());
			if(!tDownloadID.equals(DOWNLOAD_INIT_ID) && !tDownloadID.equals(ele.getDownloadID()))
			{
				updateDb(ele.getID(),ele.getMD5(),tDownloadID);
				ele.setDownloadID(tDownloadID);
				ele.setLoadState(DOWNLOAD_STATUS_RUNNING);
				ManagerDownloadingCount(true);
			}
		}
	}
	
	/**
	 * Polls the manager for an item that already has a task. A missing status resets the item so
	 * it is queued again; otherwise progress is copied into the item and the status decides the
	 * next step.
	 */
	private void CheckRestartDownload(SourceDate ele,String tID)
	{
		Result szDResult = ServiceDownLoadManager.queryDownloadStatus(tID);
		if (NotificationFileName.equals("") && !ele.getName().equals(NotificationFileName))
		{
			NotificationFileName =  ele.getName();
			showNotification("DownloadCenter", "下载中心后台服务", "下载【"+NotificationFileName+"】文件");
		}
		if (szDResult == null)
		{
			if(Configure.DEBUG) Log.d(TAG,"DownloadInto is null === "+ele.getName());
			ResetDownloadFile(ele);
		}
		else
		{
			int percent = 0;
			long nSize = szDResult.getFileSize();
			long nlen = szDResult.getBytesDL();
			// When the manager has no total yet, the size stored in Tdownload is used instead; 512
			// of 2048 bytes gives 512*100/2048 = 25 percent, and a result above 100 is reported as
			// 0.
			if(nSize <= 0) nSize = ele.getFilesize(); 
			percent = nSize > 0 ? (int) (nlen * 100L / nSize) : 0;
			if (percent > 100) percent = 0;
			ele.setPercent(percent);
			int szStatus = szDResult.getStatus();
			if(Configure.DEBUG) Log.d(TAG,"LOGI --- szStatus: "+szStatus+"   percent: "+percent+"     URL:"+ele.getName());
			// The item is set running before the switch; only the success case changes that state
			// to done, and a failed or unknown status resets it to waiting.
			ele.setLoadState(DOWNLOAD_STATUS_RUNNING);
			switch(szStatus)
			{
				case DownloadManager.STATUS_SUCCESSFUL:
				{
					ele.setLoadState(DOWNLOAD_STATUS_SUCCESSFUL);
					NotificationFileName = "";
					// SuccessDownload matches on save path plus temporary name, the same string
					// built here.
					SuccessDownload(ele.getSavepath()+ele.getName()+DOWNLOAD_TMP_NAME);
					break;
				}
				case DownloadManager.STATUS_PAUSED:
				{
					// Paused, running and pending tasks are left alone and polled again on the
					// next pass.
					break;
				}
				case DownloadManager.STATUS_FAILED:
				{
					ResetDownloadFile(ele);
					break;
				}
				case DownloadManager.STATUS_RUNNING:
				{
					break;
				}
				case DownloadManager.STATUS_PENDING:
				{
					break;
				}
				default:
				{
					ResetDownloadFile(ele);
					break;
				}
			}
		}
	}
	
	/**
	 * Puts an item back to the start: removes both the final and the temporary file, drops the
	 * manager task, and clears percent and download ID in memory and in Tdownload. It also lowers
	 * the running count. With its ID back at -1, the next worker pass hands the item to
	 * CheckDownloadFreeMemory for a fresh task.
	 */
	private void ResetDownloadFile(SourceDate elem)
	{
		if(Configure.DEBUG) Log.d(TAG,"LOGI -- ResetDownloadFile:"+elem.getDownloadID()+"#"+elem.getName());
		String szPath = elem.getSavepath()+elem.getName();
		File oFile = new File(szPath);
		if(oFile.exists()) DelDownloadFile(szPath);
		szPath = elem.getSavepath()+elem.getName()+DOWNLOAD_TMP_NAME;
		File oFile1 = new File(szPath);
		if(oFile1.exists()) DelDownloadFile(szPath);
		removeDownloadByDownloadID(elem.getDownloadID());
		elem.setPercent(0);
		elem.setDownloadID(DOWNLOAD_INIT_ID);
		elem.setLoadState(DOWNLOAD_STATUS_WAITING);
		updateDb(elem.getID(),elem.getMD5(),DOWNLOAD_INIT_ID);
		ManagerDownloadingCount(false);
	}
	
	/**
	 * Worker that owns the download loop; threadstop is volatile because onDestroy and onResume
	 * set it from another thread.
	 */
	private class ServiceThread extends Thread {
		public volatile boolean threadstop = false;
		
		/**
		 * Loops until threadstop is set and does no download work while storage is not mounted.
		 * With the manager-backed core it checks every pending item every 500 ms; with the native
		 * core it reads one native result and starts at most one waiting item every 800 ms. After
		 * either pass it runs one queued SQL statement if no write is in progress.
		 */
		public void ThreadTask(){
			while(!threadstop) {
				try {
					if(isMOUNTED) {
						if(Configure.DEBUG) Log.d(TAG,"Thread ThreadTask ========== " + mloadList.size());
						if(getDownLoadAndroidCore())
						{
							try {
								SourceDate ele;
								String tID = "";
								synchronized (ThreadObj)
								{
									int mLoadSize = mloadList.size();
									if(mLoadSize > 0)
									{
										// Walks from the last item to the first because
										// SuccessDownload may remove the current index; the size
										// check below stops the walk if the list shrank by more
										// than one.
										for (int tIndex=mLoadSize;tIndex>0;tIndex--)
										{
											if(mloadList.size() <= tIndex-1) break;
											ele = mloadList.get(tIndex-1);
											if(ele != null)
											{
												tID = ele.getDownloadID();
												if(!tID.equals(DOWNLOAD_INIT_ID))
												{
													CheckRestartDownload(ele, tID);
												}
												else
												{
													CheckDownloadFreeMemory(ele);
												}
											}
										}
									}
									else
									{
										// An empty list means nothing can be running, so the
										// counter is reset and the notification returns to the
										// idle text once.
										CURRENT_DOWNLOADING = 0;
										if (!NotificationFileName.equals(""))
										{
											NotificationFileName = "";
											showNotification("DownloadCenter", "下载中心后台服务", "正在运行...");
										}
									}
								}
								Thread.sleep(500);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						else
						{
							ZallanorGetDownloadInfo();
							try {
							  // A native slot must be idle. The first item that is waiting and not
							  // yet connected is started, then the loop breaks, so only one
							  // transfer starts per pass.
							  if((GetIdleCount() > 0) && (mloadList.size() > 0)) {
							    for (SourceDate ele : mloadList) {
							      if(!ele.getConnect() && (ele.getLoadState() == DOWNLOAD_STATUS_WAITING)) {
							        Thread.sleep(200);
							        showNotification("DownloadCenter", "下载中心后台服务", "下载【"+ele.getName()+"】文件");
							        DownloadFile(ele.getUrl()+ele.getName(), ele.getSavepath(), ele.getName()+DOWNLOAD_TMP_NAME);
							        // Marking it connected keeps the next pass from starting the
							        // same item again.
							        ele.setConnect(true);
							        ele.setLoadState(DOWNLOAD_STATUS_RUNNING);
							        break;
							      }
							    }
							  }
							  } catch (Exception e) {
								e.printStackTrace();
							  }
							Thread.sleep(800);
						}
						// Replays the oldest statement that ExecuteSQLite queued while busy;
						// SQL_FROM_THREAD makes ExecuteSQLite remove it from the queue after it
						// runs.
						if(!isExtSQLite && SQL_CACHE_LIST.size() > 0)	//队列中有SQL需要执行
						{
							int SQLSize = SQL_CACHE_LIST.size();
							if(SQLSize > 0)
							{
								ExecuteSQLite(SQL_CACHE_LIST.get(0),SQL_FROM_THREAD);
							}
						}
					}
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
		
		/**
		 * Retries until a download manager exists, which needs MainTabActivity to return an
		 * activity. It then waits for mounted storage in 800 ms steps, loads the database and
		 * lists, and stays in ThreadTask until threadstop is set.
		 */
		public void run() {
			while (isServiceNull) { //保证服务初始化
				SetNetHostName();
				if (ServiceDownLoadManager == null) {
				  CreateDownloadManager(MainTabActivity.getMainTabActivity());
				} else {
				  isServiceNull = false;
					while (!sdcardvalue())
					{
						try {
							Thread.sleep(800);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					MainServiceInit();
					ThreadTask();
				}
			}
		}
	}
	
	/**
	 * Extracts one downloaded zip archive into the parent of its save folder and announces start,
	 * success or failure by broadcast. When it finishes, it drops the download task with the given
	 * ID.
	 */
	class UnzipThread implements Runnable
	{
		private static final int BUFF_SIZE = 8192;
		private boolean isDebug = false;
		private String UnzipPath = "";
		private String FolderPath = "";
		private String FileName = "";
		private String DownloadID = "";
		
		/**
		 * Paths are derived from the save folder: for save path /a/b/ and file c.zip, UnzipPath is
		 * /a/b/c.zip and FolderPath is /a/, because a trailing slash is cut and the last segment
		 * removed. Double slashes are collapsed first. A save path with no slash yields an empty
		 * FolderPath, and run then returns at once.
		 */
		public UnzipThread(String szDid,String szSavePath,String szFileName)
		{
			if(isDebug)
			{
				System.out.println("UnzipThread Init = "+szFileName);
				szFileName="test.zip";
				szSavePath="/mnt/sdcard/";
			}
			if(szSavePath == null)
				szSavePath = "";
			
			if(!szSavePath.equals(""))
				szSavePath = szSavePath.replace("//", "/");
			DownloadID = szDid;
			FileName=szFileName;
			if(szFileName == null)
				szFileName = "";
			UnzipPath = szSavePath+szFileName;
			if(!szSavePath.equals(""))
			{
				if(szSavePath.charAt(szSavePath.length()-1) == '/')
					szSavePath = szSavePath.substring(0, szSavePath.length()-1);
				szSavePath = szSavePath.substring(0, szSavePath.lastIndexOf("/")+1);
			}
			FolderPath = szSavePath+(isDebug?"tmp":"");
		}
		
		@SuppressWarnings({ "unused", "unchecked" })
		public void run()
		{
			// An empty FolderPath returns before isUnZip is set or the download task is removed.
			if(FolderPath.equals(""))
				return ;
			// isUnZip stays true while an extraction runs and is cleared in the finally block.
			if(!isUnZip)
				isUnZip=true;
			try
			{
				File zipFile = null;
				String msg="";
				try
				{
					zipFile = new File(UnzipPath);
					if(!zipFile.exists())
						return ;
					msg = "文件:"+FileName+"正在解压...";
					Intent m_intent = new Intent("com.fennelor.unzipstart");
					m_intent.putExtra("msg", msg);
					sendBroadcast(m_intent);
					File desDir = new File(FolderPath);
					if (!desDir.exists())
						desDir.mkdirs();
					String desDirPath = desDir.getCanonicalPath();
					// The prefix ends with a separator so that a sibling such as /a/bc does not
					// count as inside /a/b.
					String desDirPrefix = desDirPath.endsWith(File.separator) ? desDirPath : desDirPath + File.separator;
					
					 // 建立一个ZIP文件
					ZipFile zf = new ZipFile(zipFile,"gbk");
					for(Enumeration entries = zf.getEntries();entries.hasMoreElements();)
					{
						ZipEntry entry = (ZipEntry)entries.nextElement();
						InputStream in = zf.getInputStream(entry);
						String szName = entry.getName();
						byte[] bytes = szName.getBytes("GBK");
						szName = new String(bytes, "gb2312");
						String str = FolderPath+File.separator+szName;
						str = str.replace("//", "/");
						
						File desFile = new File(str);
						String desFilePath = desFile.getCanonicalPath();
						// Entries whose canonical path lands outside the target folder, for
						// example a name containing ../, are skipped rather than written.
						if (!desFilePath.equals(desDirPath) && !desFilePath.startsWith(desDirPrefix)) {
							in.close();
							continue;
						}
						if(entry.isDirectory()) {
							if (!desFile.exists())
								desFile.mkdirs();
							in.close();
							continue;
						}
						// Existing files are never overwritten; an entry whose target already
						// exists is skipped.
						if (!desFile.exists())
						{
							File parent = desFile.getParentFile();
							if (!parent.exists())
								parent.mkdirs();
							FileOutputStream fileout = null;
							InputStream inputStream = null;
							try {
								byte[] buffer = new byte[BUFF_SIZE];
								// 获得压缩文件内压缩文件对象，以便读取其数据
								inputStream = zf.getInputStream(entry);
								fileout = new FileOutputStream(desFile);
								int realLength;
								// 开始读取数据
								while ((realLength = inputStream.read(buffer)) > 0) {
									// 写入到目标文件
									fileout.write(buffer, 0, realLength);
								}
							} finally {
								// 关闭流
								if (fileout != null)
									fileout.close();
								if (inputStream != null)
									inputStream.close();
							}
						}
						in.close();
					}
					msg = "文件:"+FileName+"解压成功.";
					// The archive is deleted only after every entry was processed, so a zip still
					// on disk is one that readLoadedList extracts again.
					zipFile.delete();
					
					m_intent = new Intent("com.fennelor.unzipsucc");
					m_intent.putExtra("msg", msg);
					sendBroadcast(m_intent);
				} catch (Exception e) {
					msg = "文件:"+FileName+"解压失败.";
					Intent m_intent = new Intent("com.fennelor.unzipfailed");
					m_intent.putExtra("msg", msg);
					sendBroadcast(m_intent);
				}
			}
			finally
			{
				isUnZip = false;
				// Runs after success or failure; removeDownloadByDownloadID ignores null, which is
				// what readLoadedList passes.
				removeDownloadByDownloadID(DownloadID);
			}
		}
	}

	/**
	 * Bytes free on external storage: available blocks times block size, for example 1000 blocks
	 * of 4096 bytes gives 4,096,000. Both values are held as long, so the product is computed in
	 * long.
	 */
	public long GetSDAvailableSize() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * Same calculation as GetSDAvailableSize, but with the total block count.
	 */
	public long GetSDAllSize() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getBlockCount();
		return availableBlocks * blockSize;
	}

	/**
	 * Formats a byte count using integer division, so values round down: 1536 gives 1KB and
	 * 5,000,000 gives 4MB.
	 */
	private String FileSize(long nSize) {
		String sSize;

		if (nSize < 1024) // 1K
			sSize = nSize + "B";
		else if (nSize < 1024 * 1024) // 1M
			sSize = nSize / 1024 + "KB";
		else if (nSize < 1024 * 1024 * 1024) // 1G
			sSize = nSize / (1024 * 1024) + "MB";
		else
			sSize = nSize / (1024 * 1024 * 1024) + "GB";

		return sSize;
	}

	private class DlBinder extends DownloadRemote.Stub {
		public int SetCallPath(String szPath) throws RemoteException {
			return 0;
		}
	}

	/**
	 * Each bind returns a new DlBinder instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new DlBinder();
	}

	/**
	 * Starts everything only when MainTabActivityCreated is still false, so a second onCreate does
	 * not call start on the same thread again, which would throw. Custom ID 3 leaves
	 * ThreadPoolInited false here; StartReadDownloadList sets it later, after SetNetHostName has
	 * prepared the server.
	 */
	public void onCreate() {
		super.onCreate();
		if (_this == null) _this = this;
		if(!MainTabActivity.MainTabActivityCreated)
		{
			MainTabActivity.MainTabActivityCreated = true;
			UpdateCustomID();
			if(DownloadCenter_CUSTOMID != 3)
			{
				MainTabActivity.ThreadPoolInited = true;
			}
			InitThreadPool(3);
			thread.threadstop = false;
			thread.interrupt();
			thread.start();
			MainTabActivity.ResumeListThread();
			SERVICE_STARTED = true;
			SendDownloadPath();
		}
	}
	
	/**
	 * Broadcasts LogoActivity.downloadPath once and then clears it, so calls from both onCreate
	 * and StartReadDownloadList send it only one time.
	 */
	private void SendDownloadPath() {
	  // 发送下载地址
	  if (!LogoActivity.downloadPath.isEmpty()) {
	    Intent intent = new Intent();
	    intent.setAction("DownloadRemote.aidl");
	    intent.putExtra("path", LogoActivity.downloadPath);
	    LogoActivity.downloadPath = "";
	    sendBroadcast(intent);
	  }
	}
	
	/**
	 * Runs once per process, guarded by isServerInited; SetNetHostName reaches it for custom ID 3.
	 */
	public void StartReadDownloadList() {
		if (!isServerInited) {
			isServerInited = true;
			MainTabActivity.ThreadPoolInited = true;
			MainTabActivity.ServerInited = true;
			SendDownloadPath();
		}
	}
	
	/**
	 * Each start refreshes the ongoing notification to the idle text.
	 */
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (_this == null) _this = this;
		showNotification("DownloadCenter", "下载中心后台服务", "正在运行...");
	}
	
	/**
	 * Service has no onResume callback, so this runs only when called directly; it clears
	 * threadstop and interrupts the worker so that a pending sleep ends early.
	 */
	public void onResume()
	{
		if (_this == null) _this = this;
		MainTabActivity.ResumeListThread();
		if(thread != null) {
			thread.threadstop = false;
			thread.interrupt();
		}
	}
	
	/**
	 * Setting isMOUNTED false makes ThreadTask skip its work until ResumeServiceThread or
	 * sdcardvalue sets it again.
	 */
	public static void PauseServiceThread()
	{
		isMOUNTED = false;
	}
	
	public static void ResumeServiceThread()
	{
		isMOUNTED = true;
	}

	/**
	 * Resets the flags that onCreate and ServiceThread.run check, clears the notification and the
	 * native list, and closes the database so opendatabase opens a new handle next time.
	 */
	public void onDestroy() {
		thread.threadstop = true; // the worker ends with the service; the next service starts its own
		isServiceNull = true;
		MainTabActivity.MainTabActivityCreated = false;
		removeNotification();
		DListClear();
		if (DataBase != null) {
			DataBase.close();
			DataBase = null;
		}
		super.onDestroy();
	}

	/**
	 * Called with the full temporary path of a finished file, and checks the matching item against
	 * its stored MD5. On a match the file is renamed to its final name, its row moves from
	 * Tdownload to Tcomplete and the item moves to mloadedList; a zip goes to UnzipThread, which
	 * removes the task itself. On a mismatch the item is reset and downloaded again. The walk runs
	 * from the end, so remove(nCount) does not shift items still to be visited.
	 */
	public void SuccessDownload(String szPath) {
		int nCount = mloadList.size();
		while(nCount > 0) {
			nCount--;
			SourceDate elem = mloadList.get(nCount);
			String szTem = elem.getSavepath() + elem.getName()+ DOWNLOAD_TMP_NAME;
			if(Configure.DEBUG) Log.d("SuccPath Web:", szPath);
			if(Configure.DEBUG) Log.d("SuccPath Loc:", szTem);
			if(szTem.equals(szPath)) {
				elem.setSelected(false);
				String wMD5 = elem.getMD5();
				String lMD5 = GetFileMD5(szTem);
				if(lMD5.equals(wMD5)) {
					Rename(szTem, elem.getSavepath() + elem.getName());
					deleteDb("Tdownload", elem.getID(), elem.getName());
					insertDb("Tcomplete", elem.getID(), elem.getUrl(),
							elem.getName(), elem.getSavepath(),
							"" + elem.getFilesize(), elem.getMD5(),
							elem.getDownloadID(), elem.getModifydate());
					mloadList.remove(nCount);
					mloadedList.add(elem);
					SendUpdateItemMsg();
					String FileName = elem.getName();
					if(getFileExt(FileName).equals("zip")) {
						UnzipThread Uzt = new UnzipThread(elem.getDownloadID(),elem.getSavepath(), FileName);
						new Thread(Uzt).start();
					} else {
						removeDownloadByDownloadID(elem.getDownloadID());
					}
					ManagerDownloadingCount(false);
				} else {
					if(Configure.DEBUG) Log.d(TAG,"#Download Success wMD5:#"+wMD5+" lMD5="+lMD5+"  Name="+elem.getName());
					ResetDownloadFile(elem);
				}
			}
		}
	}

	/**
	 * Returns the lower-cased text after the last dot: a.ZIP gives zip. With no dot the whole name
	 * is returned, so README gives readme; null or empty gives an empty string.
	 */
	public static String getFileExt(String szFileName) {
		String ext = "";
		if (szFileName == null || szFileName.equals(""))
			return ext;
		int subIndex = szFileName.lastIndexOf(".");
		int sublen = szFileName.length();
		if (subIndex > -1)
			ext = szFileName.substring((subIndex + 1), sublen);
		else
			ext = szFileName;
		ext = ext.toLowerCase();
		return ext;
	}

	/**
	 * Reads the first sflag from TConfig into DCSConfigFlag. Values 0 and 1 are kept and any other
	 * value is rewritten to 1. An empty table gets a row with 1, though DCSConfigFlag stays -1 in
	 * that case until the next read. Returns false only when the database file does not exist;
	 * query errors are swallowed and still return true.
	 */
	public boolean readConfig() {
		System.out.println();
		DCSConfigFlag = -1;
		if(CheckDatabaseExist()) {
			String sql = "select sflag from TConfig limit 1";
			Cursor cursor = null;
			String szSQL = "";
			try {
				cursor = DataBase.rawQuery(sql, null);
				if (cursor.moveToNext()) {
					DCSConfigFlag = cursor.getInt(0);
				}
				if(cursor.getCount() == 0) {
					szSQL = "insert into TConfig (sflag) values (1);";
				} else if(DCSConfigFlag!=0 && DCSConfigFlag!=1) {
					szSQL = "update TConfig set sflag=1 where sflag="+DCSConfigFlag+";";
					DCSConfigFlag = 1;
				}
				if(szSQL!="") DataBase.execSQL(szSQL);
			} catch (Exception e) {
			} finally {
				if (cursor != null)
					cursor.close();
			}
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds mloadList from Tdownload. The column indexes follow the order used in CREATE TABLE
	 * Tdownload, so that order must not change. Rows that already have a download ID count as
	 * running and raise the running counter, which stays capped at MAX_DOWNLOADING.
	 */
	public boolean readLoadList() {
		mloadList.clear();

		if(CheckDatabaseExist()) {
			String sql = "select * from Tdownload";
			Cursor cursor = null;
			SourceDate object;
			try {
				cursor = DataBase.rawQuery(sql, null);
				while (cursor.moveToNext()) {
					object = new SourceDate();
					int nID = cursor.getInt(0);
					String strUrl = cursor.getString(1);
					// Text columns were stored through FormatInOutSQLString with isIn true, so
					// they are decoded here.
					strUrl = FormatInOutSQLString(strUrl,false);
					String strFileName = cursor.getString(2);
					strFileName = FormatInOutSQLString(strFileName,false);
					String strSavePath = cursor.getString(3);
					strSavePath = FormatInOutSQLString(strSavePath,false);
					int nSize = cursor.getInt(4);
					String strMD5 = cursor.getString(5);
					String strDownloadID = cursor.getString(6);
					String strTime = cursor.getString(7);

					object.setID(nID);
					object.setName(strFileName);
					object.setUrl(strUrl);
					object.setMD5(strMD5);
					object.setDownloadID(strDownloadID);
					object.setModifydate(strTime);
					object.setFilesize(nSize);
					object.setSavepath(strSavePath);
					object.setConnect(false);
					if(!strDownloadID.equals(DOWNLOAD_INIT_ID)) {
						ManagerDownloadingCount(true);
						object.setLoadState(DOWNLOAD_STATUS_RUNNING);
					} else {
						object.setLoadState(DOWNLOAD_STATUS_WAITING);
					}

					mloadList.add(object);
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null)
					cursor.close();
			}
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds mloadedList from Tcomplete, using the same column order as readLoadList. A row
	 * whose file is gone is deleted, except for zip files, which UnzipThread deletes after
	 * extracting; a zip still on disk is extracted again in a new thread.
	 */
	public boolean readLoadedList() {
		SourceDate object;

		mloadedList.clear();
		if(CheckDatabaseExist()) {
			String sql = "select * from Tcomplete";
			Cursor cursor = null;
			try {
				cursor = DataBase.rawQuery(sql, null);
				while (cursor.moveToNext()) {
					object = new SourceDate();
					int nID = cursor.getInt(0);
					String strUrl = cursor.getString(1);
					strUrl = FormatInOutSQLString(strUrl,false);
					String strFileName = cursor.getString(2);
					strFileName = FormatInOutSQLString(strFileName,false);
					String strSavePath = cursor.getString(3);
					strSavePath = FormatInOutSQLString(strSavePath,false);
					int nSize = cursor.getInt(4);
					String strMD5 = cursor.getString(5);
					String strDownloadID = cursor.getString(6);
					String strTime = cursor.getString(7);

					object.setID(nID);
					object.setName(strFileName);
					object.setUrl(strUrl);
					object.setMD5(strMD5);
					object.setDownloadID(strDownloadID);
					object.setModifydate(strTime);
					object.setFilesize(nSize);
					object.setSavepath(strSavePath);
					object.setLoadState(DOWNLOAD_STATUS_SUCCESSFUL);

					String strfile = strSavePath + strFileName;
					File mfile = new File(strfile);
					if (!mfile.exists() && !getFileExt(strFileName).equals("zip")) {
						deleteDb("Tcomplete", nID, strFileName);
						continue;
					}
					if (getFileExt(strFileName).equals("zip") && mfile.exists()) {
						UnzipThread uzt = new UnzipThread(null,strSavePath, strFileName);
						new Thread(uzt).start();
					}
					mloadedList.add(object);
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null)
					cursor.close();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Sets the busy flag read by ExecuteSQLite and the worker loop.
	 */
	public static void setIsExtSQLite(boolean szValue)
	{
		if(isExtSQLite != szValue)
			isExtSQLite = szValue;
	}
	/**
	 * Runs one statement, first opening the database through _this if needed. While another
	 * statement is running, SQL from SQL_FROM_OTHER is queued in SQL_CACHE_LIST and the method
	 * still returns true. A busy call from the worker queues nothing, since its statement is still
	 * at the head of the queue. Returns false only when execSQL throws.
	 */
	public static boolean ExecuteSQLite(String szSQL,int szType)
	{
		if(DataBase == null && _this != null) _this.opendatabase();
		boolean ret = true;
		if(isExtSQLite)
		{
			if(Configure.DEBUG) Log.d(TAG,"LOGI -- ExecuteSQLite ::: SQLite is Busy now,please try again!!!");
			if(szType == SQL_FROM_OTHER)
				SQL_CACHE_LIST.add(szSQL);
		}
		else
		{
			setIsExtSQLite(true);
			try {
				DataBase.execSQL(szSQL);
			} catch (Exception e) {
				if(Configure.DEBUG) e.printStackTrace();
				ret = false;
			}
			if(szType == SQL_FROM_THREAD) // a statement that failed would fail again: it leaves the queue too
			{
				int nSize = SQL_CACHE_LIST.size();
				if(nSize > 0)
					SQL_CACHE_LIST.remove(0);
			}
			setIsExtSQLite(false);
		}
		return ret;
	}

	/**
	 * Builds an insert for Tcomplete or, for any other table name, Tdownload. URL, name and path
	 * go through FormatInOutSQLString, and the other strings through EscapeSQLValue. sSize is
	 * inserted without quotes, so it must be numeric text such as 2048. Tcomplete rows also get
	 * the current time formatted as yyyy-MM-dd HH:mm:ss.
	 */
	public static boolean insertDb(String sTable, int nID, String sUrl,
			String sFilename, String sSavepath, String sSize, String MD5,
			String sDownloadID, String sTime) {
		String strSql = "";
		if(sTable.equals("Tcomplete")){
			long nowTime = new Date().getTime();
			DateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String szNowtime = dateFmt.format(nowTime);
			strSql = "insert into Tcomplete " + "(nID,linkurl,filename,"
					+ "savepath,filesize,MD5,downloadid,updatetime,complatetime)" + " values("
					+ Integer.toString(nID) + ",'"+ FormatInOutSQLString(sUrl,true) + "','"
					+ FormatInOutSQLString(sFilename,true) + "','" + FormatInOutSQLString(sSavepath,true) + "',"
					+ sSize + ",'" + EscapeSQLValue(MD5) + "','" + EscapeSQLValue(sDownloadID) + "','" + EscapeSQLValue(sTime) + "','" 
					+ szNowtime + "');";
		} else {
			strSql = "insert into Tdownload " + "(nID,linkurl,filename,"
				  + "savepath,filesize,MD5,downloadid,updatetime)" + " values("
				  + Integer.toString(nID) + ",'"	+ FormatInOutSQLString(sUrl,true) + "','"
				  + FormatInOutSQLString(sFilename,true) + "','" + FormatInOutSQLString(sSavepath,true) + "',"
				  + sSize + ",'" + EscapeSQLValue(MD5) + "','" + EscapeSQLValue(sDownloadID) + "','" + EscapeSQLValue(sTime) + "');";
		}
		return ExecuteSQLite(strSql,SQL_FROM_OTHER);
	}

	/**
	 * Changes the download ID of the Tdownload row matching both nID and MD5; nID is compared as
	 * quoted text.
	 */
	public static boolean updateDb(int nID, String MD5,
			String sDownloadID) {
		String strSql = "update Tdownload set downloadid='" + EscapeSQLValue(sDownloadID) + "' where nID='"
				+ Integer.toString(nID) + "' and MD5='" + EscapeSQLValue(MD5) + "';";
		return ExecuteSQLite(strSql,SQL_FROM_OTHER);
	}

	/**
	 * The file name is encoded the same way insertDb stored it, so the filename comparison matches
	 * the stored text.
	 */
	public static boolean deleteDb(String sTable, int nID, String sFilename) {
		String strSql = "delete from " + sTable + " where filename='"
			  + FormatInOutSQLString(sFilename,true) + "' and nID="
			  + Integer.toString(nID);
		return ExecuteSQLite(strSql,SQL_FROM_OTHER);
	}
	
	// 转义单引号, 使值可安全放入 SQL 字符串字面量
	private static String EscapeSQLValue(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Encodes or decodes characters kept in text columns. With isIn true a semicolon becomes &004
	 * and a double quote &003; with isIn false the same markers are turned back. Writes and reads
	 * must use the matching direction, or stored names will not compare equal.
	 */
	public static String FormatInOutSQLString(String sql, boolean isIn)
	{
		String charArr[] = new String[]{"'","'","\"",";"};
		String replaceCharArr[] = new String[]{"&001","&002'","&003","&004"};
		int szCount = charArr.length;
		
		for(int i = 0; i < szCount; i++)
		{
			if(isIn)
				sql = sql.replace(charArr[i], replaceCharArr[i]);
			else
				sql = sql.replace(replaceCharArr[i], charArr[i]);
		}
		return sql;
	}

	public void deldatabase() {
		deleteDatabase("Database.db");
	}
	
	/**
	 * Counts rows in sqlite_master of type table with the trimmed name; a null or empty name and
	 * any query error give false.
	 */
	public boolean tableIsExist(String tableName){
		boolean result = false;
	    if(tableName == null || tableName.isEmpty()){
	        return false;
	    }
	    try{
	        String sql = "select count(*) as c from sqlite_master where type ='table' and name = ? ";
	        Cursor cursor = DataBase.rawQuery(sql, new String[]{tableName.trim()});  
        	if(cursor.moveToNext()){
	             int count = cursor.getInt(0);
	             if(count>0) result = true;
           }                
	    }catch(Exception e){
	    
	    }                
	    return result;
	}

	/**
	 * Does nothing if DataBase is already open. For an existing file, any missing table is
	 * created. For a new file all three tables are created, each in its own try so that one
	 * failure does not stop the rest, and TConfig starts with sflag 1.
	 */
	public void opendatabase() {
		if(Configure.DEBUG) Log.d(TAG,"LOGI -- ### MainService opendatabase SQLite###");
		if(DataBase == null)
		{
			if(CheckDatabaseExist()) {
				try {
				DataBase = openOrCreateDatabase("DateBase.db", MODE_PRIVATE, null);
				if(!tableIsExist("Tcomplete")){
                    DataBase.execSQL("CREATE TABLE [Tcomplete] ([nID] INTEGER, [linkurl] VARCHAR, "
                        +"[filename] VARCHAR, [savepath] VARCHAR, [filesize] INTEGER, [MD5] VARCHAR,[downloadid] VARCHAR, [updatetime] DATETIME, [complatetime] DATETIME);");
                }
				if(!tableIsExist("Tdownload")){
                    DataBase.execSQL("CREATE TABLE [Tdownload] ([nID] INTEGER,[linkurl] VARCHAR, [filename] VARCHAR, [savepath] VARCHAR, "
                        + "[filesize] INTEGER, [MD5] VARCHAR,[downloadid] VARCHAR, [updatetime] DATETIME);");
                }
				if(!tableIsExist("TConfig")) {
					DataBase.execSQL("CREATE TABLE [TConfig] ([sflag] INTEGER);");
					DataBase.execSQL("insert into TConfig (sflag) values (1);");
				}
				
				} catch (Exception e) {
				}
			} else {
				try {
				DataBase = openOrCreateDatabase("DateBase.db", MODE_PRIVATE, null);
				} catch (Exception e) {
				}

				try {
					DataBase.execSQL("CREATE TABLE [Tcomplete] ([nID] INTEGER, "
							+ "[linkurl] VARCHAR, [filename] VARCHAR, [savepath] VARCHAR, "
							+ "[filesize] INTEGER, [MD5] VARCHAR,[downloadid] VARCHAR, [updatetime] DATETIME, "
							+ "[complatetime] DATETIME);");
				} catch (Exception e) {
				}

				try {
					DataBase.execSQL("CREATE TABLE [Tdownload] ([nID] INTEGER,[linkurl] VARCHAR, "
							+ "[filename] VARCHAR, [savepath] VARCHAR, "
							+ "[filesize] INTEGER, [MD5] VARCHAR,[downloadid] VARCHAR, [updatetime] DATETIME);");
				} catch (Exception e) {
				}
				
				try {
					DataBase.execSQL("CREATE TABLE [TConfig] ([sflag] INTEGER);");
					DataBase.execSQL("insert into TConfig (sflag) values (1);");
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Checks for the file in the app's database folder; the result decides whether opendatabase
	 * creates the tables and whether the readers query at all.
	 */
	private boolean CheckDatabaseExist() {
		String filedata = this.getDatabasePath("DateBase.db").getPath();
		File daFile = new File(filedata);
		boolean isExist = daFile.exists();
		return isExist;
	}

	/**
	 * Updates isMOUNTED from the external storage state as a side effect, so calling it also lets
	 * the worker loop run or skip its work.
	 */
	public static boolean sdcardvalue() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			isMOUNTED = true;
		} else {
			isMOUNTED = false;
		}
		return isMOUNTED;
	}

	/**
	 * Always posts with ID 0, so each call replaces the previous notification. The user cannot
	 * clear it, and tapping it brings MainTabActivity forward with FLAG_ACTIVITY_SINGLE_TOP.
	 */
	private void showNotification(String szService, String szTitle, String szText) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon, szService,
				System.currentTimeMillis());

		notification.flags |= Notification.FLAG_ONGOING_EVENT; // 将此通知放到通知栏的"Ongoing"即"正在运行"组中
		notification.flags |= Notification.FLAG_NO_CLEAR; // 表明在点击了通知栏中的"清除通知"后，此通知不清除，经常与FLAG_ONGOING_EVENT一起使用
		notification.flags |= Notification.FLAG_SHOW_LIGHTS; // 使用LED灯

		notification.defaults = Notification.DEFAULT_LIGHTS;// 使用默认闪光

		notification.ledARGB = 0xff0000ff; // 此处控制闪光的颜色需要手机支持
		notification.ledOnMS = 5000; // 闪光时间
		notification.icon = R.drawable.dicon;
		CharSequence contentTitle = szTitle;
		CharSequence contentText = szText;
		Intent notificationIntent = new Intent(this, MainTabActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
		notificationManager.notify(0, notification);
	}

	/**
	 * Cancels ID 0, the only notification showNotification posts.
	 */
	private void removeNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(0);
	}
	
	//判断移动网络或WiFi是否可用
	 public static boolean checkNetworkConnection(Context context) 
	 { 
		 // Mobile is checked first inside a try, so a failing lookup still leaves wifi to decide;
		 // either network being available gives true.
		 boolean isNetAvailable = false;
		 ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
		 NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		 try
		 {
			 NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			 if (mobile.isAvailable()) { isNetAvailable = true; } 
		 }
		 catch(Exception e)
		 { }
		 if(isNetAvailable)
		 {
			 isNetAvailable =  true;
		 }
		 else
		 {
			 if (wifi.isAvailable())
			 {
				 isNetAvailable = true;
			 }
		 }
		  return isNetAvailable;
	 }
	 
	 /**
	  * Chooses the server hosts once per process, keyed by the custom ID. ID 1 does nothing and ID
	  * 2 downloads a host list and passes it to setBestServiceByJson. ID 3 starts the native net
	  * thread with two fixed hosts, loads the server config and starts list reading; any other ID
	  * uses a default host pair. isSetHosted is set even when the download for ID 2 fails, so it
	  * is not retried.
	  */
	 public static void SetNetHostName()
	 {
		 if(!isSetHosted)
		 {
			 UpdateCustomID();
			 switch(DownloadCenter_CUSTOMID)
			 {
			 	case 1:
			 		break;
			 	case 2:
					try {
						String urlStr = "http://config.dlhost-d.example/domain.lua";
						URL url = new URL(urlStr);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						InputStream input = conn.getInputStream();
						BufferedReader in = new BufferedReader(
								new InputStreamReader(input));
						String line = "";
						StringBuffer sb = new StringBuffer();
						while ((line = in.readLine()) != null) {
							sb.append(line);
						}
						setBestServiceByJson(sb.toString());
					} catch (MalformedURLException e) {
					} catch (IOException e) {
					}
			 		break;
			 	case 3:
			 		String hostname_one = "primary.dlhost-c.example";
					String hostname_two = "secondary.dlhost-c.example";
					startNetThread(hostname_one,hostname_two);
					InitServerConfig();
					if (_this != null) _this.StartReadDownloadList();
			 		break;
			 	default:
			 		startNetThread("www.dlhost-a.example","mirror.dlhost-a.example");
			 		break;
			 }
			 isSetHosted = true;
		 }
	 }
	 
	 public static void UpdateCustomID()
	 {
		 // The custom ID is read from native code the first time only; -1 means it has not been
		 // read yet.
		 if(DownloadCenter_CUSTOMID == -1) DownloadCenter_CUSTOMID = getCustomID();
	 }
	 
	 /**
	  * Builds the path once from DownloadPath, the root folder of MainTabActivity and a fixed
	  * sub-folder, caches it in downloadPath, and creates missing directories on every call.
	  */
	 public static String getDownLoadPath(){
		 UpdateCustomID();
		 if(downloadPath == null)
			 downloadPath = DownloadPath.GetDownloadPath()+MainTabActivity.DownloadCenterRootDir+"下载资料/";
		 if(downloadPath != null && !downloadPath.equals(""))
		 {
			File tmpfile = new File(downloadPath);
			if(!tmpfile.exists())
			{
				tmpfile.mkdirs();
			}
		 }
		return downloadPath;
	 }

	 //服务器连接机制
	 public static void setBestServiceByJson(String JSON)
	 {
		// Only the Server fields of the first two array items are used, and a parse result of 0 or
		// less skips the loop. Both names must be non-empty and different before the native net
		// thread is started; otherwise the current hosts stay.
		int nRoot = WZJsonParser.Parser(JSON);
		String hostname_one = "";
		String hostname_two = "";

		if (nRoot > 0) {
			int nCount = WZJsonParser.GetArrayLen(nRoot);
			for (int i = 0; i < nCount; i++) {
				int nArrItem = WZJsonParser.GetArrayIdx(nRoot, i);

				WZJsonParser.GetInt(nArrItem, "ID");
				String szName = WZJsonParser.GetString(nArrItem, "Server");
				if(!szName.equals("") && i == 0)
					hostname_one = szName;
				else if(!szName.equals("") && i == 1)
					hostname_two = szName;
			}
		}
		if(!hostname_one.equals("") && !hostname_two.equals("") && !hostname_one.equals(hostname_two))
		{
			startNetThread(hostname_one,hostname_two);
		}
	 }
	 
	 	 /**
	 	  * Returns the external storage root, or an empty string when it is not mounted.
	 	  */
	 	 public static String getSDPath() {
			File sdDir = null;
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
			if (sdCardExist) {
				sdDir = Environment.getExternalStorageDirectory().getAbsoluteFile();
			}
			return sdDir == null ? "" : sdDir.toString();
		}
	 
	 //确保下载目录、下载管理器和数据库已初始化
	 public static void CheckSavePathIsNull() {
		if(Configure.DEBUG) Log.d(TAG,"LOGI -- ### MainService CheckSavePathIsNull ID="+getCustomID());
		if(strSdcard == null) strSdcard = getDownLoadPath();
		// A manager is created only for the Android-backed core.
		if(getDownLoadAndroidCore()) {
			CreateDownloadManager(MainTabActivity.getMainTabActivity());
		}
		if(DataBase == null && _this != null) _this.opendatabase();
	 }
		 
	 //根据下载地址和文件名移除下载任务
	 public static void removeDownloadByPath(String httpPath,String savePath) {
		 // Nothing happens without a manager, not even the file deletion; each part runs only for
		 // a non-empty argument.
		 if(ServiceDownLoadManager != null) {
			 if(getStringIsNull(httpPath)) {
				 ServiceDownLoadManager.deleteByFileName(httpPath);
			 }
			 if(getStringIsNull(savePath)) {
				 DelDownloadFile(savePath);
			 }
		 }
	 }
	 
	 /**
	  * Returns true when the string has content, meaning it is non-null and non-empty.
	  */
	 public static boolean getStringIsNull(String inStr) {
		 return inStr != null && !inStr.isEmpty() && !inStr.equals("");
	 }
	 
	 public static void printInfo(String szDownloadID) {
		 if(Configure.DEBUG) {
			 if(ServiceDownLoadManager != null && szDownloadID != null) {
				 ServiceDownLoadManager.printfInfo(szDownloadID);
			 }
		 }
	 }
	 
	//根据下载ID移除下载任务
	 public static void removeDownloadByDownloadID(String szDownloadID) {
		 // Null and -1 IDs are ignored, so callers can pass an item's ID without checking whether
		 // it ever got a task.
		 if(ServiceDownLoadManager != null && szDownloadID != null && !szDownloadID.equals(DOWNLOAD_INIT_ID)) {
			ServiceDownLoadManager.remove(szDownloadID);
			if (Configure.DEBUG)
				Log.d("DownloadService", " =========================================== "+szDownloadID);
			printInfo(szDownloadID);
		 }
	 }
	 
	 /**
	  * Returns the existing ID unchanged if the item already has one; otherwise it queues a new
	  * manager task at save path plus file name. Without a manager it returns -1, which
	  * CheckDownloadFreeMemory treats as not started.
	  */
	 public static String NewDownloadFile(final String szUrl, final String szSavePath,final String szFilename, String szDownloadID) {
		 String DownloadID = DOWNLOAD_INIT_ID;
		 if(ServiceDownLoadManager != null) {
			 if(!szDownloadID.equals(DOWNLOAD_INIT_ID))
			 {
                 DownloadID = szDownloadID;
             }
             else
             {
				 DownloadID = ServiceDownLoadManager.downLoad(szUrl, szSavePath+szFilename);
             }
		 }
		 return DownloadID;
	 }
	 
	 /**
	  * Deletes through native DeleteFile and returns its result unchanged.
	  */
	 public static int DelDownloadFile(String szPath) {
		 int ret = DeleteFile(szPath);
		 if(Configure.DEBUG) Log.d(TAG,"LOGI -- ### MainService DelDownloadFile szPath="+szPath);
		 return ret;
	 }
	 
	 /**
	  * The manager task is paused when there is one; with the native core the temporary name is
	  * also passed to PauseDownload.
	  */
	 public static void PauseDownloadByID(String tmpName,String szID) {
		 if(ServiceDownLoadManager != null && !szID.equals(DOWNLOAD_INIT_ID)) {
			 ServiceDownLoadManager.pauseDownload(szID);
		 }
		 if(!getDownLoadAndroidCore()) PauseDownload(tmpName);
	 }

	 public static void ResumeDownloadByID(String szID) {
		 if(ServiceDownLoadManager != null && !szID.equals(DOWNLOAD_INIT_ID)) {
			 ServiceDownLoadManager.resumeDownload(szID);
		 }
	 }
	 
	 /**
	  * Only the first call with a non-null activity creates the manager; later calls keep it.
	  */
	 public static void CreateDownloadManager(Activity tmpActivity) {
		 UpdateCustomID();
		if(ServiceDownLoadManager == null && tmpActivity != null)
			 ServiceDownLoadManager = new DownLoadManager(tmpActivity);
	 }
	 
	 /**
	  * The core choice is read from MainTabActivity on every call, so the worker follows it pass
	  * by pass.
	  */
	 public static boolean getDownLoadAndroidCore() {
		 return MainTabActivity.getDownLoadAndroidCore();
	 }
	 
	 /**
	  * Adjusts the running-task count and clamps it to 0..MAX_DOWNLOADING: with 3 running, another
	  * add stays at 3, and a decrement at 0 stays at 0.
	  */
	 public static void ManagerDownloadingCount(boolean isAdd) {
		 if(isAdd)
			 CURRENT_DOWNLOADING++;
		 else
			 CURRENT_DOWNLOADING--;
		 if(CURRENT_DOWNLOADING >= MAX_DOWNLOADING)
			 CURRENT_DOWNLOADING = MAX_DOWNLOADING;
		 else if(CURRENT_DOWNLOADING < 0)
			 CURRENT_DOWNLOADING = 0;
	 }
	 
	 public static void SendUpdateItemMsg() {
		 MainTabActivity.sendDownloadedMsg();
	 }
	 
	 /**
	  * Looks up HostNameArr by custom ID. ID 3, negative IDs and IDs past the end of the array
	  * give an empty string; ID 1 returns the second entry.
	  */
	 public static String getHostName() {
		 String HostName = "";
		 if(DownloadCenter_CUSTOMID != 3 && DownloadCenter_CUSTOMID > -1
				 && DownloadCenter_CUSTOMID<MainService.HostNameArr.length)
		 {
			 HostName = MainService.HostNameArr[DownloadCenter_CUSTOMID];
		 }
		 return HostName;
	 }
	 
	 /**
	  * Usable bytes on the volume holding the file, or 0 if the call throws.
	  */
	 public static long getFolderFreeSize(File szFile) {
		 long szSize = 0;
		 try {
			 szSize = szFile.getUsableSpace();
		 } catch(Exception e) {
		 }
		 return szSize;
	 }

	/**
	 * Does nothing for a null context. Otherwise it records the message in ToastMsg and
	 * isShowToast and prefixes the best server address for the server-contact message. It reuses
	 * one Toast: the first is created short, later ones are switched to long.
	 */
	public static void ShowToast(Context con,String tipStr)
	{
		if (con != null)					
		{
			isShowToast = true;
			ToastMsg = tipStr;
			if( tipStr.equals(ServerContactMessage))
			{
				String curHost = getBestURL();
				tipStr = "连接  "+curHost+"  "+tipStr;
			}
			if(szToast == null)
			{
				szToast = Toast.makeText(con, tipStr, Toast.LENGTH_SHORT);
			}
			else
			{
				szToast.setDuration(Toast.LENGTH_LONG);
				szToast.setText(tipStr);
			}		
			szToast.show();		
		}
	}	
	
	/**
	 * Clears the recorded message as well as hiding the toast.
	 */
	public static void CancelToast()
	{
		isShowToast = false;
		ToastMsg = "";
		if(szToast != null)
		{
			szToast.cancel();
			szToast = null;// 置空, 下次显示时重新创建
		}
	}	
	
	/**
	 * A type of loaded, compared case-insensitively, selects mloadedList and anything else selects
	 * mloadList; returns true as soon as one item is selected.
	 */
	public static boolean getShowDelByType(String type) {
		boolean tmpShowDel = false;
		List<SourceDate> nlist = mloadList;
		SourceDate elem;
		if(type.toLowerCase().equals("loaded")) nlist = mloadedList;
		if(nlist != null) {
			int size = nlist.size();
			if(size > 0) {
				for(int tIndex=0;tIndex < size;tIndex++) {
					elem = nlist.get(tIndex);
					if(elem != null && elem.getSelected()) {
						tmpShowDel = true;
						break;
					}
				}
			}
		}
		return tmpShowDel;
	}
	
	/**
	 * Native entry points; DeleteFile backs DelDownloadFile and PauseDownload backs
	 * PauseDownloadByID.
	 */
	public static native int DLoadDate(String szUrl, int nLen, int nBlock, String szSavePath,String szFilename);
	public static native int DeleteDownload(String szFilename);
	public static native int DeleteFile(String szFilename);
	public static native int PauseDownload(String szUrl);

}
