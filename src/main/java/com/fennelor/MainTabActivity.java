/*
 * Runs the download center's tabbed screen and routes broadcasts between MainService, a background
 * polling thread and the tabs. onCreate starts MainService once, registers the receivers, builds
 * six tabs driven by four menu buttons, checks connectivity, and starts ListThread in a paused
 * state. ListThread wakes every 100 ms. Until DC_ConfigDir is set, it fetches the download
 * configuration through MainService. After that, it turns each queued MainService UI element into
 * a SERVICE_UPDATEITEM_MESSAGE broadcast. DownloadReceiver handles the tab-switch, wait-dialog,
 * toast and cover-image actions, and cover images missing on disk are fetched by HttpDownloadFile
 * on a thread pool that reports back by broadcast. Static fields such as _this, netIsConnection,
 * DC_ConfigDir and HideConfigDirArr are shared with the service and the other activities.
 */
package com.fennelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.alibaba.fastjson.JSONObject;
import com.zallanor.PopImageView.CustomDialog;
import com.zallanor.PopImageView.ViewArea;
import com.zallanor.sparklehome.R;
import com.zallanor.staticmethod.StaticMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainTabActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener {
	public static final boolean isMethodByThread = true;
	/**
	 * onCreate starts MainService only while this is false.
	 */
	public static boolean MainTabActivityCreated = false;
	public static boolean ThreadPoolInited = false;
	/**
	 * Written by testConnectivityManager and by ListThread's recheck, and read by
	 * CreateWaitProgressBar and ListThread to decide whether to announce a pending connection or
	 * an empty list.
	 */
	public static boolean netIsConnection = false;
	/**
	 * Most recently created instance; the static helpers use it as their Context and do nothing,
	 * or fall back, when it is null.
	 */
	private static MainTabActivity _this = null;
	public static String DownloadCenterRootDir = "/";
	/**
	 * The single polling thread; its run loop keeps going only while this field still points at
	 * it, so replacing or nulling it ends the old thread.
	 */
	private static ListThread listThread = null;
	/**
	 * Set to true when the user picks the settings button in the network error dialog.
	 */
	public static boolean isSetNetIntent = false;
	public static boolean ServerInited = false;
	/**
	 * Path of the local config file, filled in onCreate and passed to
	 * MainService.GetDownloadConfig.
	 */
	public static String DC_ConfigIniPath="";
	/**
	 * Empty means the config is not loaded yet and ListThread stays in its config phase; "0" means
	 * no usable config; any other value is a '#'-separated list of hidden directory names.
	 */
	public static String DC_ConfigDir="";
	/**
	 * DC_ConfigDir split on '#'; for example "a#b" gives ["a","b"]. It stays null when onCreate
	 * sets DC_ConfigDir to "0" directly.
	 */
	public static String[] HideConfigDirArr;

	public static final int SYSTEM_DOWNLOAD_ZALLANOR_CORE = 0;
	public static final int SYSTEM_DOWNLOAD_ANDROID_CORE = 1;
	public static final int DownloadMethodType = 1;

	/**
	 * Package name that getMyApkPkgName falls back to when no instance is available.
	 */
	public static final String HIDE_PROGRAM_PACK = "com.zallanor.sparklehome";


	/**
	 * Sent by ListThread once the server config has been parsed; DownloadReceiver then cancels the
	 * wait dialog.
	 */
	public static final String DOWNLOADCENTER_SERVEROK_MESSAGE="DOWNLOADCENTER_SERVEROK_MESSAGE";
	/**
	 * Sent by ListThread on every pass while the config is still missing and the network is up;
	 * the receiver reacts by showing the wait dialog.
	 */
	public static final String DOWNLOADCENTER_NETCONN_MESSAGE="DOWNLOADCENTER_NETCONN_MESSAGE";

	/**
	 * Exact, case-sensitive match against HideConfigDirArr, so it is false until the config is
	 * loaded. A null szDirName throws once the array is set.
	 */
	public static boolean DirIsHidden(String szDirName)
	{
		boolean ret=false;
		if(HideConfigDirArr!=null)
		{
			int len=HideConfigDirArr.length;
			for(int i=0;i<len;i++)
			{
				if(szDirName.equals(HideConfigDirArr[i]))
				{
					ret=true;
					break;
				}	
			}		
		}
		return ret;
	}
	/**
	 * Shows a non-cancelable wait dialog only when the network is up, the config is not yet
	 * loaded, and no dialog exists. Because progressDialog is never reset to null, at most one is
	 * created per instance, even though ListThread requests it every 100 ms.
	 */
	private void CreateWaitProgressBar()
	{
		if(MainTabActivity.netIsConnection)
		{
			if(MainTabActivity.DC_ConfigDir==""&& progressDialog == null)
			{	
				progressDialog=new ProgressDialog(this);
				progressDialog.setTitle("请稍等...");
				progressDialog.setMessage("正在加载数据...");
				progressDialog.setIcon(R.drawable.menu_search);
				progressDialog.setCancelable(false);
				progressDialog.show(); 			
			}
		}		 
	}
	/**
	 * May return null before the first onCreate.
	 */
	public static Activity getMainTabActivity() {
		return _this;
	}

	private TabHost mHost;
	/**
	 * Broadcast actions that DownloadReceiver maps to tab switches; the three unzip actions only
	 * trigger a toast.
	 */
	public static final String DOWNLOADCENTER_TAB_LIST = "com.fennelor.list";
	public static final String DOWNLOADCENTER_TAB_LISTSOURCE = "com.fennelor.list_source";
	public static final String DOWNLOADCENTER_TAB_SEARCHSOURCE = "com.fennelor.search_source";

	public static final String DOWNLOADCENTER_TAB_SOURCEDOWNLOAD = "com.fennelor.SourceDownload";
	public static final String DOWNLOADCENTER_TAB_SOURCEDOWNLOADED = "com.fennelor.SourceDownloaded";
	public static final String DOWNLOADCENTER_TAB_SEARCH = "com.fennelor.search";
	public static final String DOWNLOADCENTER_UNZIP_START = "com.fennelor.unzipstart";
	public static final String DOWNLOADCENTER_UNZIP_SUCC = "com.fennelor.unzipsucc";
	public static final String DOWNLOADCENTER_UNZIP_ERR = "com.fennelor.unzipfailed";

	/**
	 * Index of the selected menu button (0 source, 1 download, 2 downloaded, 3 search);
	 * setBackGround highlights it and the touch listeners restore it on finger-up.
	 */
	private int nowTouch = 0;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.maintabs);
		// Set before any step that runs the static helpers, which depend on it.
		_this = this;

		if (!MainTabActivityCreated) {
			Intent myIntent = new Intent();
			myIntent.setClass(MainTabActivity.this, MainService.class);
			startService(myIntent);
		}	

		// A fresh thread each time; assigning the field also makes any thread left from an earlier
		// instance leave its loop.
		listThread = new ListThread();
		addRegisterReceiver(); //注册消息
		// The tab intents must exist before setupIntent builds the tab specs from them.
		mSourceIntent = new Intent(this, listActivity.class);
		mDownloadIntent = new Intent(this, downloadActivity.class);
		mDownloadedIntent = new Intent(this, loadedActivity.class);
		mSearchIntent = new Intent(this, searchActivity.class);
		mListSourceIntent = new Intent(this, sourceActivity.class);
		mSearchSourceIntent = new Intent(this, searchresultActivity.class);

		initRadios();
		setupIntent();
		testConnectivityManager();
		// Every button is given the highlight here, and setBackGround(0) then clears all but the
		// source button.
		menu_source.setBackgroundResource(R.drawable.menu_click_bk);
		menu_download.setBackgroundResource(R.drawable.menu_click_bk);
		menu_loaded.setBackgroundResource(R.drawable.menu_click_bk);
		if (menu_search != null) {
			menu_search.setBackgroundResource(R.drawable.menu_click_bk);
		}

		setBackGround(0);
		StaticMethod.setProName(getString(R.string.app_name));
		
		DC_ConfigIniPath=StaticMethod.getDCConfigPath();
		// With no config file, DC_ConfigDir becomes "0", so ListThread skips fetching the config
		// and goes straight to draining the UI list.
		if(!StaticMethod.CheckFileExists(DC_ConfigIniPath))
		{
			DC_ConfigDir="0";
		}

		// getDownLoadAndroidCore always returns true, so the download manager is always created
		// here.
		if(getDownLoadAndroidCore())
		{
			MainService.CreateDownloadManager(_this);		
		}

		MainService.CheckSavePathIsNull();
		// Start and then pause: the thread runs but idles until someone calls ResumeListThread.
		StartListThread();
		PauseListThread();
	}
	private RelativeLayout menu_source;
	private RelativeLayout menu_download;
	private RelativeLayout menu_loaded;
	private RelativeLayout menu_search;

	/**
	 * Clears every button, then highlights nValue. The search input method is resumed only for
	 * index 3 and hidden for all others.
	 */
	@SuppressLint("ResourceAsColor")
	private void setBackGround(int nValue) {

		menu_source.setBackgroundColor(android.R.color.transparent);
		menu_download.setBackgroundColor(android.R.color.transparent);
		menu_loaded.setBackgroundColor(android.R.color.transparent);
		if (menu_search != null) {
			menu_search.setBackgroundColor(android.R.color.transparent);
		}
		if (nValue != 3) {
			searchActivity.StaticHiddenInputMethod();
		} else {
			searchActivity.StaticResumeInputMethod();
		}

		switch (nValue) {
		case 0:
			menu_source.setBackgroundResource(R.drawable.menu_click_bk);
			break;
		case 1:
			menu_download.setBackgroundResource(R.drawable.menu_click_bk);
			break;
		case 2:
			menu_loaded.setBackgroundResource(R.drawable.menu_click_bk);
			break;
		case 3:
			if (menu_search != null) {
				menu_search.setBackgroundResource(R.drawable.menu_click_bk);
			}
			break;
		}
	}

	/**
	 * menu_search may be null when the layout has no fourth button, and every later use checks for
	 * this.
	 */
	private void initRadios() {
		menu_source = (RelativeLayout) findViewById(R.id.Meun_1);
		menu_download = (RelativeLayout) findViewById(R.id.Meun_2);
		menu_loaded = (RelativeLayout) findViewById(R.id.Meun_3);
		menu_search = (RelativeLayout) findViewById(R.id.Meun_4);
		MenuTouchListener();
		MenuClickListener();
	}

	/**
	 * Highlights a button while it is pressed, and restores the saved selection on finger-up.
	 * Returning false lets the click listener still fire, which then changes nowTouch and
	 * highlights again.
	 */
	public void MenuTouchListener() {
		menu_source.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					menu_source.setBackgroundResource(R.drawable.menu_click_bk);
					break;
				case MotionEvent.ACTION_UP:
					setBackGround(nowTouch);
					break;
				}
				return false;
			}
		});

		menu_download.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					menu_download.setBackgroundResource(R.drawable.menu_click_bk);
					break;
				case MotionEvent.ACTION_UP:
					setBackGround(nowTouch);
					break;
				}
				return false;
			}
		});

		menu_loaded.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					menu_loaded.setBackgroundResource(R.drawable.menu_click_bk);
					break;
				case MotionEvent.ACTION_UP:
					setBackGround(nowTouch);
					break;
				}
				return false;
			}
		});

		if (menu_search != null) {
			menu_search.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						menu_search.setBackgroundResource(R.drawable.menu_click_bk);
						break;
					case MotionEvent.ACTION_UP:
						setBackGround(nowTouch);
						break;
					}
					return false;
				}
			});
		}
	}

	/**
	 * The source and search buttons each map to two tabs. The source button shows msource_tab when
	 * MainService.nFlag1 is 0 and mlistsource_tab otherwise. The search button shows msearch_tab
	 * when nFlag2 is 3 and msearchsource_tab otherwise. DownloadReceiver sets these flags.
	 */
	public void MenuClickListener() {
		menu_source.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nowTouch = 0;
				if (MainService.nFlag1 == 0) {
					mHost.setCurrentTabByTag("msource_tab");
				} else {
					mHost.setCurrentTabByTag("mlistsource_tab");
				}
				setBackGround(nowTouch);
			}
		});

		menu_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nowTouch = 1;
				mHost.setCurrentTabByTag("mdownload_tab");
				setBackGround(nowTouch);
			}
		});

		menu_loaded.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nowTouch = 2;
				mHost.setCurrentTabByTag("mdownloaded_tab");
				setBackGround(nowTouch);
			}
		});

		if (menu_search != null) {
			menu_search.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					nowTouch = 3;
					if (MainService.nFlag2 == 3) {
						mHost.setCurrentTabByTag("msearch_tab");
					} else {
						mHost.setCurrentTabByTag("msearchsource_tab");
					}
					setBackGround(nowTouch);
				}
			});
		}
	}

	private Intent mSourceIntent;
	private Intent mDownloadIntent;
	private Intent mDownloadedIntent;
	private Intent mSearchIntent;
	private Intent mSearchSourceIntent;
	private Intent mListSourceIntent;

	/**
	 * The tags used here must match the strings passed to setCurrentTabByTag in the click
	 * listeners and in DownloadReceiver.
	 */
	private void setupIntent() {
		mHost = this.getTabHost();
		TabHost localTabHost = this.mHost;
		localTabHost.addTab(buildTabSpec("msource_tab", R.string.Item_source,
				R.drawable.icon, mSourceIntent));
		localTabHost.addTab(buildTabSpec("mdownload_tab", R.string.Item_download,
				R.drawable.icon, mDownloadIntent));
		localTabHost.addTab(buildTabSpec("mdownloaded_tab", R.string.Item_loaded,
				R.drawable.icon, mDownloadedIntent));
		localTabHost.addTab(buildTabSpec("msearch_tab", R.string.Item_search,
				R.drawable.icon, mSearchIntent));
		localTabHost.addTab(buildTabSpec("msearchsource_tab",
				R.string.Item_search_source, R.drawable.icon, mSearchSourceIntent));
		localTabHost.addTab(buildTabSpec("mlistsource_tab",
				R.string.Item_list_source, R.drawable.icon, mListSourceIntent));
	}

	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content) {
		return this.mHost.newTabSpec(tag)
				.setIndicator(getString(resLabel), getResources().getDrawable(resIcon))
				.setContent(content);
	}

	/**
	 * Starts from the active network: none means offline plus the error dialog, otherwise
	 * isAvailable decides. A connected mobile or Wi-Fi network then forces the flag to true.
	 */
	public void testConnectivityManager(){
		ConnectivityManager connManager=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);   
		NetworkInfo networkInfo =connManager.getActiveNetworkInfo();
		if(networkInfo == null){                                                             
			netIsConnection = false;
			SetNetdialog();                                                             
		}else {
			netIsConnection = networkInfo.isAvailable();
		}

		if(netIsConnection) {
			MainService.ShowToast(this, "当前的网络连接可用");
		} else {
			MainService.ShowToast(this, "当前的网络连接不可用");
		}

		NetworkInfo.State state;
			
			
			
		try {
			// getNetworkInfo returns null when the device has no mobile network, and the resulting
			// exception is swallowed by the empty catch below.
			state = connManager.getNetworkInfo(
					ConnectivityManager.TYPE_MOBILE).getState();
			if (NetworkInfo.State.CONNECTED == state) {
				MainService.ShowToast(MainTabActivity.this,
						"已连接GPRS(建议在使用WIFI情况下下载)！");
				netIsConnection = true;
			}
		} catch (Exception e) {
		}
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		state = wifi == null ? null : wifi.getState();
		if (NetworkInfo.State.CONNECTED == state) {
			MainService.ShowToast(MainTabActivity.this,
					"已连接WIFI");
			netIsConnection = true;
		}
	}

	/**
	 * Prevents stacking several network error dialogs; either button clears it.
	 */
	private boolean isShowNetErrDlg = false;
	/**
	 * The settings button opens the system settings screen. The cancel button stops the service
	 * through listActivity.StopService and kills this process.
	 */
	protected void SetNetdialog(){
		if(!isShowNetErrDlg){	
			isShowNetErrDlg=true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("网络错误，请检查网络设置。");
			builder.setTitle("设置网络");
			builder.setIcon(R.drawable.icon_settings);
			builder.setCancelable(false);
			builder.setPositiveButton("设置网络", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					isShowNetErrDlg=false;
					isSetNetIntent=true;
					startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS) , 1);  
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isShowNetErrDlg=false;
					listActivity.StopService();
					android.os.Process.killProcess(android.os.Process.myPid()); 
					dialog.dismiss();
				}
			});   
			builder.create().show();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

	/**
	 * Keeps everything up to and including the last '/': "/a/b/c.db" gives "/a/b/". A path without
	 * a slash is returned whole, and null or empty gives "".
	 */
	public static String getParentPath(String szPath)
	{
		String s ="";
		if(szPath!=null&&!szPath.isEmpty())
		{
			int subIndex=szPath.lastIndexOf("/");

			if(subIndex==-1)
			{
				subIndex=szPath.length();
			}
			else
			{
				subIndex++;
			}
			s=szPath.substring(0, subIndex);
		}
		return s;
	}

	/**
	 * Copies an asset to tarPath only when the target is missing, creating the parent directories
	 * first. It returns true if the file already existed or was copied, and false if an exception
	 * occurred.
	 */
	private boolean writeAssetFile(String tarPath, String assetPath) {
		String parentPath=getParentPath(tarPath);
		if(!parentPath.isEmpty())
		{
			File nFile=new File(parentPath);
			if(!nFile.exists())
			{
				nFile.mkdirs();
			}
		}
		File dbfile = new File(tarPath);
		boolean ret = dbfile.exists();
		try {
			if (!ret) {
				AssetManager assetManager = getAssets();
				InputStream is;
				is = assetManager.open(assetPath);

				FileOutputStream fos = new FileOutputStream(dbfile);
				byte[] buffer = new byte[4096];
				int count = 0;
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();
				ret=true;
			}
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();

		}
		return ret; 
	}
	/**
	 * Only clears the flag; the thread keeps sleeping in 100 ms steps and skips its work.
	 */
	public static void PauseListThread() {
		if (listThread != null) {
			if (listThread.isRun) {
				listThread.isRun = false;
			}
		}		
	}

	public static void ResumeListThread() {
		if (listThread != null) {
			if (!listThread.isRun) {
				listThread.isRun = true;
			}
		}				
	}

	/**
	 * Called once from onCreate on a thread that was just created, so start() runs on an unstarted
	 * thread.
	 */
	private static void StartListThread() {
		if (listThread != null) {
			if (!listThread.isRun) {
				listThread.start();
			}
		}		
	}

	/**
	 * Clearing the reference makes the run loop exit after its current sleep.
	 */
	public static void StopListThread() {
		if (listThread != null) {
			listThread.isRun = false;
			listThread = null;
		}
	}

	public static void getDLoadDate(String sCondition, int nParentID, int nPage, String sParentPath, String szParam) {
		MainService.DLoadDate(sCondition, nParentID, nPage, sParentPath, szParam);
	}

	public static final String SERVICE_UPDATEITEM_MESSAGE = "com.fennelor.MainService";
	public static final String SERVICE_UPDATEITEM_LISTACTIVITY_SOURCE = "com.fennelor.listactivity.updatesource";
	public static final String SERVICE_THREAD_UIEMPTY = "com.fennelor.uiempty";

	public static final String SERVICE_UPDATEITEM_MESSAGE_DOWNLOADED = "updatelistActivityItem";

	/**
	 * Stored in the "Message" extra of each list-item update that ListThread sends.
	 */
	public static final int SERVICE_UPDATEITEM_MESSAGE_TYPE=205;
	public static void sendDownloadedMsg()
	{
		sendBroadcastByString(SERVICE_UPDATEITEM_MESSAGE_DOWNLOADED);
	}
	/**
	 * Does nothing before any instance exists, because it needs _this as a Context.
	 */
	public static void sendBroadcastByString(String szIntentMsg) {
		if (_this != null) {
			Intent intent = new Intent(szIntentMsg);
			_this.sendBroadcast(intent);
		}
	}
	public static final String SHOW_BOOKCOVER_MSG = "com.fennelor.showbookcover";
	public static final String SHOW_BOOKCOVER_MSG_DOWNLOAD = "com.fennelor.showbookcover.download";
	/**
	 * Keeps onCreate, onStart and onResume from registering twice and onStop from unregistering
	 * twice; unregistering a receiver that is not registered throws.
	 */
	private boolean isAddRegisterReceiver = false;
	private DownloadReceiver m_Receiver = new DownloadReceiver();

	// Pauses or resumes the service thread when external storage is mounted or removed
	private final BroadcastReceiver mMtReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				MainService.ResumeServiceThread();
			} else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
					|| action.equals(Intent.ACTION_MEDIA_EJECT)
					|| action.equals(Intent.ACTION_MEDIA_REMOVED)) {
				MainService.PauseServiceThread();
			}
		}
	};

	/**
	 * The tab and status receiver is registered with MainService.BROADCAST_PERMISSION, so only
	 * senders holding it reach it. The storage receiver needs the "file" data scheme because the
	 * media broadcasts carry a file URI and a filter without a scheme does not match them.
	 */
	public void addRegisterReceiver() {
		if (!isAddRegisterReceiver) {
			
			String[] actionList = { DOWNLOADCENTER_TAB_LISTSOURCE,
					DOWNLOADCENTER_TAB_SEARCHSOURCE, DOWNLOADCENTER_TAB_LIST,
					DOWNLOADCENTER_TAB_SEARCH, DOWNLOADCENTER_TAB_SOURCEDOWNLOAD,
					DOWNLOADCENTER_TAB_SOURCEDOWNLOADED, DOWNLOADCENTER_UNZIP_START,
					DOWNLOADCENTER_UNZIP_SUCC,
					DOWNLOADCENTER_UNZIP_ERR, SHOW_BOOKCOVER_MSG,
					SHOW_BOOKCOVER_MSG_DOWNLOAD,DOWNLOADCENTER_SERVEROK_MESSAGE,
					DOWNLOADCENTER_NETCONN_MESSAGE};
			IntentFilter mFilter = new IntentFilter();
			for (int i = 0; i < actionList.length; i++) {
				mFilter.addAction(actionList[i]);
			}
			registerReceiver(m_Receiver, mFilter, MainService.BROADCAST_PERMISSION, null);
			
			String[] mAList = {Intent.ACTION_MEDIA_MOUNTED,Intent.ACTION_MEDIA_UNMOUNTED,
					Intent.ACTION_MEDIA_EJECT,Intent.ACTION_MEDIA_REMOVED};			
			IntentFilter mFilter1 = new IntentFilter();
			for (int i = 0; i < mAList.length; i++) {
				mFilter1.addAction(mAList[i]);
			}
			mFilter1.addDataScheme("file");
			registerReceiver(mMtReceiver, mFilter1);
			isAddRegisterReceiver = true;
		}
	}

	public void unRegisterReceiver() {
		if (isAddRegisterReceiver) {
			unregisterReceiver(m_Receiver);
			unregisterReceiver(mMtReceiver);
			isAddRegisterReceiver = false;
		}
	}

	/**
	 * Registered again on every start and resume, because onStop unregisters. Tab broadcasts sent
	 * while the activity is stopped are lost.
	 */
	@Override
	protected void onStart() {
		addRegisterReceiver();
		super.onStart();
	}

	@Override
	protected void onResume() {
		addRegisterReceiver();
		super.onResume();
	}

	protected void onDestory() {
		unRegisterReceiver();
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		unRegisterReceiver();
		super.onStop();
	}

	public static boolean getDownLoadAndroidCore()
	{
		return true;
	}
	/**
	 * Lets other classes show the network error dialog on the current instance.
	 */
	public static void SetNetDialogFromOther()
	{
		if(_this!=null)
		{
			_this.SetNetdialog();
		}
	}	
	private ProgressDialog progressDialog=null;
	/**
	 * False while the cover download dialog is shown; the download result is handled only in that
	 * state.
	 */
	private boolean pro_isDismiss = true;
	/**
	 * Local path of the cover being awaited; a finished download is displayed only if its path
	 * equals this.
	 */
	private String ShowCoverPath = "";

	/**
	 * Runs on the main thread for every registered action, so it can touch the dialogs and the
	 * TabHost. After any action other than the unzip messages it refreshes the button highlight.
	 * All exceptions are swallowed.
	 */
	public class DownloadReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			try {
				boolean isSetBG=true;
				String action = intent.getAction();
				if(action.equals(DOWNLOADCENTER_NETCONN_MESSAGE))
				{
					CreateWaitProgressBar();
				}
				else if(action.equals(DOWNLOADCENTER_SERVEROK_MESSAGE))
				{
					// The dialog is non-cancelable when created, so it is made cancelable before
					// it is cancelled.
					if(progressDialog != null)
					{
						if(progressDialog.isShowing())
						{
							progressDialog.setCancelable(true);
							progressDialog.hide();
							progressDialog.cancel();
						}
					}
				}
				else if (action.equals(DOWNLOADCENTER_UNZIP_START)
						||action.equals(DOWNLOADCENTER_UNZIP_SUCC)
						||action.equals(DOWNLOADCENTER_UNZIP_ERR)) 
				{
					isSetBG=false;
					String szMsg = intent.getStringExtra("msg");
					if(szMsg!=null)
					{
						MainService.ShowToast(MainTabActivity.getMainTabActivity(), intent.getStringExtra("msg"));
					}
				} 				
				else if (action.equals(DOWNLOADCENTER_TAB_LISTSOURCE)) {
					// nFlag1 becomes 4 only when the source tab is already selected, so a later
					// tap on the source button reopens the list-source tab instead of msource_tab.
					if (nowTouch == 0) {
						MainService.nFlag1 = 4;
					}
					listActivity.isDLoadDate = false;
					nowTouch = 0;
					mHost.setCurrentTabByTag("mlistsource_tab");
				} else if (action.equals(DOWNLOADCENTER_TAB_SEARCHSOURCE)) {
					listActivity.isDLoadDate = false;
					nowTouch = 3;
					MainService.nFlag2 = 5;
					mHost.setCurrentTabByTag("msearchsource_tab");
				} else if (action.equals(DOWNLOADCENTER_TAB_LIST)) {
					listActivity.isDLoadDate = true;
					nowTouch = 0;
					MainService.nFlag1 = 0;
					mHost.setCurrentTabByTag("msource_tab");
				} else if (action.equals(DOWNLOADCENTER_TAB_SEARCH)) {
					listActivity.isDLoadDate = false;
					nowTouch = 3;
					MainService.nFlag2 = 3;
					mHost.setCurrentTabByTag("msearch_tab");
				} else if (action.equals(DOWNLOADCENTER_TAB_SOURCEDOWNLOAD)) {
					nowTouch = 1;
					mHost.setCurrentTabByTag("mdownload_tab");
				} else if (action.equals(DOWNLOADCENTER_TAB_SOURCEDOWNLOADED)) {
					nowTouch = 2;
					mHost.setCurrentTabByTag("mdownloaded_tab");
				} else if (action.equals(SHOW_BOOKCOVER_MSG)) {
					String http = intent.getStringExtra("http");
					String local = intent.getStringExtra("local");
					File szFile=new File(local);
					if(szFile.exists())
					{
						showImg(BitmapFactory.decodeFile(local));
					}
					else
					{
						if(dialog==null)
							dialog = new ProgressDialog(_this);
						pro_isDismiss=false;
						dialog.setMessage("正在下载,请稍等...");
						dialog.show();
						ShowCoverPath=local;
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface arg0) {
								ShowCoverPath="";
								pro_isDismiss=true;
							}
						});
						HttpDownloadFile(http,local,"");
					}
				}
				else if (action.equals(SHOW_BOOKCOVER_MSG_DOWNLOAD)) {
					// HttpDownloadFile always sends the path without ".tmp", even when the
					// download failed. The existence check below is what separates success from
					// failure, and either way the default cover is shown instead.
					String szPath = intent.getStringExtra("path");
					if(!pro_isDismiss)
					{
						dialog.dismiss();
						boolean isShowDefault=true;
						if(!szPath.isEmpty())
						{
							File szFile=new File(szPath);
							if(szFile.exists()&&ShowCoverPath.equals(szPath))
							{
								isShowDefault=false;
								showImg(BitmapFactory.decodeFile(szPath));
								ShowCoverPath="";
							}
						}

						if(isShowDefault)
						{
							Bitmap imageBitmap = drawableToBitmap(getResources().getDrawable(R.drawable.cover));
							showImg(imageBitmap);
						}
					}
				}
				if(isSetBG)
				{
					setBackGround(nowTouch);    	
				}    	
			} catch (Exception e) {
			}				
		}  
	} 

	/**
	 * Polling thread whose state is only the isRun flag and a counter of consecutive empty polls.
	 */
	private class ListThread extends Thread {
		boolean isRun = false;
		/**
		 * Five empty passes of about 100 ms each, roughly half a second, before an empty list is
		 * acted on.
		 */
		int MaxTimeCount=5;
		int UIErrCount=0;

		/**
		 * szIntMsg gives the initial action and szAction replaces it when non-empty. For example,
		 * ("updatelistActivityItem", SERVICE_THREAD_UIEMPTY, -1, "") ends with the action
		 * SERVICE_THREAD_UIEMPTY. A null szXml is sent as "".
		 */
		private void SendIntent(String szIntMsg,String szAction,int szMessage, String szXml){
			Intent intent;
			if (szIntMsg!=null && !szIntMsg.isEmpty())
				intent = new Intent(szIntMsg);
			else
				intent = new Intent();
			if (szAction != null && !szAction.isEmpty()) intent.setAction(szAction);
			intent.putExtra("Message", szMessage);
			intent.putExtra("Content", szXml == null ? "" : szXml);
			sendBroadcast(intent);			
		}
		private void SendAction(String szAction){
			SendIntent("",szAction,0,"");						
		}
		@Override
		public void run() {
			// Paused (isRun false) until the service resumes it; it ends when StopListThread drops it.
			while (listThread == this) {
				try {
					// every pass waits 100 ms, the passes that continue early too
					Thread.sleep(100);
					if (!isRun)
						continue;
					if(MainTabActivity.DC_ConfigDir=="")
					{
						// Flag 0 marks the config as absent ("0"). Flag 1 asks the running service
						// for the config on every pass until it loads. Any other value keeps
						// waiting.
						switch (MainService.DCSConfigFlag) {
						case 0:
							MainTabActivity.DC_ConfigDir=String.valueOf(MainService.DCSConfigFlag);
							continue;
						case 1:
							{
								if(MainService.SERVICE_STARTED)
								{
									String szRet=MainService.GetDownloadConfig(
											_this.getString(R.string.d_app_name),
											MainTabActivity.DC_ConfigIniPath);
									// Non-JSON text throws, and a missing "ret" fails when
									// unboxed. Both are caught by the outer catch, so the next
									// pass simply retries.
									JSONObject szJSON=JSONObject.parseObject(szRet);
									if(szJSON!=null)
									{
										int nRet=szJSON.getInteger("ret");
										if(nRet==0)
										{
											MainTabActivity.DC_ConfigDir=szJSON.getString("msg");
											if(MainTabActivity.DC_ConfigDir==null
													||MainTabActivity.DC_ConfigDir.isEmpty())
											{
												// A success reply with an empty "msg" is stored as
												// "0", which splits to ["0"].
												MainTabActivity.DC_ConfigDir=String.valueOf(nRet);
											}
											MainTabActivity.HideConfigDirArr=MainTabActivity.DC_ConfigDir.split("#");
											SendAction(DOWNLOADCENTER_SERVEROK_MESSAGE);
										}
									}
								}
								if(MainTabActivity.DC_ConfigDir==""&&
										MainTabActivity.netIsConnection)
								{
									SendAction(DOWNLOADCENTER_NETCONN_MESSAGE);
								}
								continue;
							}
						default:
							continue;
						}			
					}
					else
					{
						// Sends at most one queued element per pass, so at most about ten updates
						// reach the list per second.
						int szLen=MainService.GetUIListCount();
						if(szLen!=0)
						{
							UIErrCount=0;
							String szXml=MainService.GetUIListElem();
							SendIntent("",SERVICE_UPDATEITEM_MESSAGE, 
									SERVICE_UPDATEITEM_MESSAGE_TYPE,szXml);						
						}
						else
						{
							// After five empty passes, and only if the list activity shows no
							// items, the counter resets. It then either broadcasts the empty-list
							// notice when online, or re-reads the connection state when offline.
							// While the list has items the counter keeps growing, so every later
							// empty pass checks again.
							UIErrCount++;
							if(UIErrCount>=MaxTimeCount)
							{
								if(listActivity.getTreeListElemCount()==0)
								{
									UIErrCount=0;
									if(MainTabActivity.netIsConnection)
									{
										Date currentTime = new Date(); 
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");            
										sdf.format(currentTime);
										if(MainService.DownloadCenter_CUSTOMID==3)
										{
											if(MainService.getServerType()==-2)
											{
												MainService.ServerFailed=true;
											}
										}
										SendIntent("updatelistActivityItem",SERVICE_THREAD_UIEMPTY,-1,"");
									}
									else
									{
										try {
											ConnectivityManager connManager=(ConnectivityManager)_this.getSystemService(Context.CONNECTIVITY_SERVICE);   
											NetworkInfo networkInfo =connManager.getActiveNetworkInfo();
											if(networkInfo == null){                                                             
												netIsConnection = false;                                                            
											}else {
												netIsConnection = networkInfo.isAvailable();
											}
										} catch (Exception e) {
											netIsConnection = false;
										}

									}
								}
							}
						}						
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Shared cover download dialog, created once and reused.
	 */
	ProgressDialog dialog=null;
	private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();	

	/**
	 * Downloads to saveurl plus ".tmp" on a pooled thread and renames the file into place on
	 * success. It always deletes the temporary file and broadcasts SHOW_BOOKCOVER_MSG_DOWNLOAD
	 * with the final path. saveurl must contain '/', or the substring calls throw.
	 */
	public void HttpDownloadFile(String httpurl, final String saveurl, String MD5) {
		String nHttpurl = "";
		final String tmpSaveUrl = saveurl + ".tmp";
		StaticMethod.CheckDirExists(saveurl.substring(0, saveurl.lastIndexOf('/')));

		File file = new File(saveurl.substring(0, saveurl.lastIndexOf('/')));		
		if(!file.exists()){
			file.mkdirs();
		}

		int len = httpurl.length();

		for (int i = 0; i < len; i++) {
			char mchar = httpurl.charAt(i);
			if (StaticMethod.isChinese(mchar)) {
				try {
					nHttpurl += URLEncoder.encode(String.valueOf(mchar), "UTF-8");
				} catch (Exception e) {
				}
			} else if (mchar == 0x0020) {
				nHttpurl += "%20";
			} else {
				nHttpurl += httpurl.charAt(i);
			}
		}
		final String encodedUrl = nHttpurl;		

		cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {

				InputStream input = null;
				OutputStream output = null;
				// Stays FAILED unless the whole body has been copied; the DownloadManager
				// constants serve only as status values.
				int status = DownloadManager.STATUS_FAILED;
				try {
					URL url = new URL(encodedUrl);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					File file = new File(tmpSaveUrl);

					input = conn.getInputStream();
					file.createNewFile();
					output = new FileOutputStream(file);

					byte[] buffer = new byte[1024 * 4];
					int len = 0;
					while ((len = input.read(buffer)) != -1) {
						output.write(buffer, 0, len);
					}

					output.flush();
					input.close();
					status = DownloadManager.STATUS_SUCCESSFUL;

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// output is still null when the connection or file creation failed. The
					// resulting exception is caught here, and the inner finally still renames,
					// cleans up and broadcasts.
					try {
						output.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					finally
					{
						// Removes the four-character ".tmp" suffix: "/x/c.jpg.tmp" gives
						// "/x/c.jpg".
						String tmpnpath =tmpSaveUrl.substring(0, tmpSaveUrl.length()-4);
						if(status==DownloadManager.STATUS_SUCCESSFUL)
						{
							File file= new File(tmpnpath);
							File nFile=new File(tmpSaveUrl);
							nFile.renameTo(file);
						}

						// After a successful rename the temporary file is already gone; after a
						// failure this removes the partial file.
						StaticMethod.DelFileExists(tmpSaveUrl);
						Intent szIntent = new Intent(SHOW_BOOKCOVER_MSG_DOWNLOAD);
						szIntent.putExtra("path", tmpnpath);
						// Sent from the worker thread; the receiver was registered without a
						// handler, so it runs on the main thread.
						_this.sendBroadcast(szIntent);	
					}
				}
			}
		});
	}

	public Bitmap drawableToBitmap(Drawable drawable) {
		// Uses ARGB_8888 when the drawable may have transparency and RGB_565 when it is opaque.
		// The drawable needs a positive intrinsic size, because createBitmap rejects zero or
		// negative dimensions.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}	

	/**
	 * Puts a ViewArea showing the bitmap into the dialog layout, filling and centred, and shows it
	 * in a CustomDialog whose close button dismisses it.
	 */
	private void showImg(Bitmap res) {

		final CustomDialog.Builder b = new CustomDialog.Builder(_this);
		LayoutInflater inflater = LayoutInflater.from(_this);
		View view = inflater.inflate(R.layout.progress_dialog, null);
		ImageView closeBtn = (ImageView) view.findViewById(R.id.close_btn);
		LinearLayout ll_viewArea = (LinearLayout) view.findViewById(R.id.ll_viewArea);

		LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		parm.gravity = Gravity.CENTER;

		ViewArea viewArea = new ViewArea(_this, res);
		ll_viewArea.addView(viewArea, parm);
		b.setView(view);
		b.show();
		closeBtn.setPadding(closeBtn.getPaddingLeft(),-10,closeBtn.getPaddingRight(),closeBtn.getPaddingBottom());
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				b.dismiss();
			}
		});
	}


	/**
	 * Has three choices. Cancel closes the dialog. Exit either shuts everything down or, while
	 * MainService.isUnZip is set, only goes to the home activity. Hide unregisters the receivers
	 * and goes to the home activity, leaving the service running.
	 */
	public static void ExitDialog(Activity ac)
	{
		final Activity szActivity=ac;
		AlertDialog.Builder builder = new AlertDialog.Builder(ac);
		builder.setMessage("是否退出下载中心");
		builder.setTitle("提示");
		builder.setIcon(R.drawable.icon_message);

		builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				if(!MainService.isUnZip)
				{
					// Clears notification 0 and stops MainService before the process is killed.
					NotificationManager notificationManager=(NotificationManager)szActivity.getSystemService(NOTIFICATION_SERVICE);    
					notificationManager.cancel(0);
					szActivity.stopService(new Intent(szActivity,MainService.class));
					int _pid = android.os.Process.myPid();
					ActivityManager mActivityManager =(ActivityManager) _this.getSystemService(Context.ACTIVITY_SERVICE); 

					String appProcessName ="com.zallanor.downloadecnter";                                            
					List<ActivityManager.RunningAppProcessInfo> mylist = mActivityManager.getRunningAppProcesses();
					for (ActivityManager.RunningAppProcessInfo appProcess : mylist) {
						if (appProcess.processName.equals(appProcessName)) {
							if (_pid != appProcess.pid) {
								appProcess.pid = appProcess.pid;
								break;
							}
						}
					}		   
					android.os.Process.killProcess(android.os.Process.myPid());
					if(MainTabActivity._this!=null)
					{
						MainTabActivity._this.unRegisterReceiver();
					}					
				}
				else
				{
					gotoLearnSystem(szActivity);
				}
			}
		});


		builder.setPositiveButton("隐藏", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(MainTabActivity._this!=null)
				{
					MainTabActivity._this.unRegisterReceiver();
				}
				dialog.dismiss();
				gotoLearnSystem(szActivity);
			}
		});
		builder.create().show();		
	}
	/**
	 * First tries WelcomeActivity in this app's own package. If starting it throws, it falls back
	 * to the first home activity that belongs to another package. It starts from mActivity, or
	 * from _this when mActivity is null.
	 */
	public static void gotoLearnSystem(Activity mActivity) {
		String szPkgName=getMyApkPkgName();
		try {
			Intent setIntent;
			setIntent = new Intent(Intent.ACTION_MAIN, null);
			setIntent.addCategory(Intent.CATEGORY_HOME);
			setIntent.addCategory(szPkgName);
			setIntent.setComponent(new ComponentName(szPkgName, "com.zallanor.sparklehome.WelcomeActivity"));
			setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(mActivity!=null)
			{
				mActivity.startActivity(setIntent);
			}
			else
			{
				if(_this!=null)
				{
					_this.startActivity(setIntent);
				}
			}
		} catch (Exception e) {

			try {
					String[] tLauncherArr=getLauncherPackageName();
					Intent setIntent;
					setIntent = new Intent(Intent.ACTION_MAIN, null);   
					setIntent.addCategory(Intent.CATEGORY_HOME);
					setIntent.addCategory(szPkgName);
					setIntent.setComponent(new ComponentName(tLauncherArr[0], tLauncherArr[1]));   
					setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if(mActivity!=null)
					{
						mActivity.startActivity(setIntent);
					}
					else
					{
						if(_this!=null)
						{
							_this.startActivity(setIntent);
						}
					}
			} catch (Exception e1) {
			}
		}
	}
	/**
	 * Returns {package, activity class} of the first home-category activity outside this app, or
	 * the default launcher pair when none is found. Needs _this to be set.
	 */
	public static String[] getLauncherPackageName()
	{
		String[] pkgNameArr=new String[2];
		String mPkgName=_this.getPackageName();
		PackageManager mPkgMgr=_this.getPackageManager();
		Intent mHomeIntent=new Intent(Intent.ACTION_MAIN,null);   
		mHomeIntent.addCategory(Intent.CATEGORY_HOME);   
		List<ResolveInfo> apps=mPkgMgr.queryIntentActivities(mHomeIntent,0);
		String launchName="com.android.launcher2.Launcher";
		String launchPkg = "com.android.launcher";
		if(apps!=null)
		{
			int mAppCount=apps.size();   
			for(int i=0;i<mAppCount;i++)   
			{
				ResolveInfo info=(ResolveInfo)apps.get(i);  
				String pkgName=info.activityInfo.applicationInfo.packageName; 
				if(!pkgName.equals(mPkgName))
				{
					launchPkg=info.activityInfo.applicationInfo.packageName;
					launchName=info.activityInfo.name;
					break;
				}
			}
		}
		pkgNameArr[0]=launchPkg;
		pkgNameArr[1]=launchName;
		return pkgNameArr;
	}
	/**
	 * Uses the running app's package name, and falls back to HIDE_PROGRAM_PACK when _this is null
	 * and the call throws.
	 */
	public static String getMyApkPkgName()
	{
		String szPkgName=HIDE_PROGRAM_PACK;
		try {
			szPkgName=_this.getApplicationContext().getPackageName();
		} catch (Exception e) {
		}
		return szPkgName;
	}
}
