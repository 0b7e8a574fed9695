/*
 * Hosts a full-screen native player. A static block loads the native libraries. onCreate then
 * looks for a complete folder of system files on external storage; if none is complete, it checks
 * the network and downloads and unpacks an archive before the player is created on a CanvasView
 * and fed touch and key input. Background work in CheckSd, HostRunnable, DownloadRunnable and
 * UnzipThread reports by broadcast, and the inner Receiver turns each broadcast into a dialog, a
 * progress update or the next step on the main thread. Download and unpack state is kept in the
 * tbl_sys and tbl_zip tables of ServerDB, so a later start can resume a pending download. The
 * lifecycle methods keep m_player, m_createOK and smApkMgr in step, and calls on the player are
 * guarded by m_createOK.
 */
package com.zallanor.sparklehome;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bw.download.DownLoadManager;
import com.bw.download.Result;
import com.zallanor.Common.ICommon;
import com.zallanor.Common.WString;
import com.zallanor.mediaplayer.MediaPlayerActivity;
import com.zallanor.scott.crash.CrashHandler;
import com.zallanor.sparkle.CanvasView;
import com.zallanor.sparkle.SparklePlayer;
import com.zallanor.staticmethod.StaticMethod;
import com.zallanor.sysconfig.Sys_Dir;
import com.zallanor.util.TString;
import com.zallanor.widgets.TEProgressBar;
import com.bramelia.wzplayer.WzPlayerSystemPlayer;
import com.bramelia.wzplayer.WzPlayerV1;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import belvatia.PluginBuilder;

public class SparkleHome extends MediaPlayerActivity
{
	// True Card Model
	public static final boolean CardModel = true;
	// 系统文件目录
	public static final String APP_SYSTEM_DIR = "/系统文件/";
	public static final String APP_SYSTEM_NAME = "系统文件";
	/**
	 * Action strings that the activity sends to itself and handles in Receiver, so the sender and
	 * the filter must use the same constant.
	 */
	public static final String SD_CHECKED = "sd_check";
	public static final String SPARKLE_EXIT = "com.zallanor.sparkle_exit";
	public static final String SPARKLE_VIDEO_VISIBLE = "com.zallanor.sparkle_video_visible";
	public static final String SPARKLE_VIDEO_INVISIBLE = "com.zallanor.sparkle_video_INvisible";
	public static final String SPARKLE_ACTION = "com.zallanor";
	public static final String SPARKLE_CREATE_VIDEO = "sparkle_create_video";
	public static final String SPARKLE_REMOVE_VIDEO = "sparkle_remove_video";
	public static final String SPARKLE_UPDATE_VIDEO = "sparkle_update_video";
	public static final String SPARKLE_SETALLOWBACKLIGHT = "sparkle_set_allow_backligth";
	public static final String SPARKLE_RESTART = "sparkle_palyer_restart";

	public static final int STATEBAR_HEIGHT = 0;// 状态栏的高度

	/**
	 * Codes passed to createDialog as FunCallNum. Its click handler switches on the literal values
	 * -305 to -310, so a value changed here must also be changed in that switch.
	 */
	private static int SYS_NO_CARD = -305; // 没有SD卡
	private static int SYS_PRO_ERR = -306; // sd卡系统文件缺失
	private static int SYS_CFG_ERR = -307;
	private static int SYS_CFM_CARD = -308;// 插入SD卡
	private static int HTTP_SYS_ERR = -309;
	private static int HTTP_SYS_DG = -310;

	/**
	 * The archive is downloaded under this name plus .tmp inside APK_ASSET_DIR and renamed to this
	 * name once complete. UnzipThread is started with the same literal name.
	 */
	private static final String SYS_ZIP_NAME = "ajsys.zip";
	public static final String HTTP_SYSTEMFILE_GET = "HTTP_SYSTEMFILE_GET";
	public static final String HTTP_SYSTEMFILE_DOWNLOAD = "HTTP_SYSTEMFILE_DOWNLOAD";
	public static final String HTTP_SYSTEMFILE_DOWNLOADED = "HTTP_SYSTEMFILE_DOWNLOADED";
	public static final String HTTP_SYSTEMFILE_RESETDOWNLOAD = "HTTP_SYSTEMFILE_RESETDOWNLOAD";
	/**
	 * Sub-folder under the plugin's system dir that holds the player data and tefont.dll when
	 * CreatePlayer takes its default branch.
	 */
	public static String SYS_LIB_HEADER = "lib";
	/**
	 * A non-empty value selects the mode in which the system folder is searched for on storage or
	 * downloaded. onCreate and StartSystem overwrite it with the chosen folder, which ends in
	 * APP_SYSTEM_DIR, and DownloadRunnable cuts that suffix off to find the volume.
	 */
	public static String APK_ASSET_DIR = "/data/data/com.zallanor.sparklehome/";

	/**
	 * show downloadfile menu
	 */
	public static final String SHOW_DOWN_PROCESS = "com.update.process";

	/**
	 * show unpack progress
	 */
	public static final String SHOW_UNPACK = "com.unpack.process";

	/**
	 * show sys file is hiding
	 */
	public static final String HIDE_DIALOG = "com.hide.process";
	public static final String MISSFILE = "com.miss.sys.file";
	public static final String MSG_QUIT_PROGRESSBAR = "MSG_QUIT_PROGRESSBAR";
	public static final String UPDATE_PROGRESS_DOWNLOAD = "UPDATE_PROGRESS_DOWNLOAD";
	public static final String UPDATE_PROGRESS_ZIP = "UPDATE_UNZIPSYS_ZIP";
	public static final String UPDATE_UNZIPSYS_COMPLETE = "UPDATE_UNZIPSYS_COMPLETE";
	public static final String UPDATE_UNZIPSYS_FAILED = "UPDATE_UNZIPSYS_FAILED";
	public static final String DISK_SPACE_ERR = "DISK_SPACE_ERR";
	public static final String DISK_SPACE_UNENOUGH = "DISK_SPACE_UNENOUGH";

	public static final boolean isPrintLog = true; // 是否打印日志标志
	/**
	 * The current instance. Static helpers, worker threads and dialog callbacks reach the activity
	 * through it, so onCreate sets it before getExtSDCardPaths or any worker runs.
	 */
	static SparkleHome _this;
	public static String AppDataPath = "";
	public static final long version = 3; // 软件版本号

	/**
	 * Created in StartSystem. QueryDownloadSysFile, DownloadRunnable and StartDownloadSysFile all
	 * use it, so they are only reached after StartSystem has run.
	 */
	private static DownLoadManager downloadManager = null; // 下载管理对象
	private static boolean isnewman = false;
	private static boolean isSdcard = false; // 是否检测到SD卡
	/**
	 * Set by onPause and cleared by the next back-key release, which then skips sending
	 * SYS_MSG_GOBACK.
	 */
	private static boolean ispause = false;

	public static Context mContext = null;
	static EditText inputtext;
	private static int displayMaxX;
	private static int displayMaxY;
	private static int ix;
	private static int iy;
	private static int tx;
	private static int ty;
	private LinearLayout btncontain;
	InputMethodManager inputManager;
	InputConnection inputConnection;
	Button inputBtn;
	LinearLayout inputcont;

	private static AbsoluteLayout.LayoutParams inputLayout;
	/**
	 * Shared layout for the video view. It starts as an 11 by 11 box at -11,-11, so the view sits
	 * off-screen until a mediaplayaction broadcast gives real bounds.
	 */
	static AbsoluteLayout.LayoutParams videolayout = new AbsoluteLayout.LayoutParams(
			11, 11, -11, -11);

	/**
	 * Time of the last creation try in CreatePlayer. onCreate resets it to 0, so the first try
	 * after creation is never throttled.
	 */
	private static long reqtime = 0;
	/**
	 * Tracks whether SDCardReceiver is registered. onResume and onPause register and unregister it
	 * in pairs, and removeAllReceivers checks it before unregistering.
	 */
	private static boolean sdReceiverRegistered = false; // SD卡加载删除接收监听是否注册
	/**
	 * Version sub-path from PluginBuilder for the current screen size, set in onCreate. It is
	 * appended to the system dir to find sparkle.tem and is passed to ApkManager.CheckSystemFile.
	 */
	public static String tempath = "";
	AbsoluteLayout m_absView;
	static boolean instart = false;
	static RandomAccessFile logout = null;

	mySparklePlayer m_player = null;
	CanvasView m_canvas = null;
	/**
	 * True only while m_player holds a created native player. Lifecycle methods check it before
	 * touching m_player or smApkMgr.
	 */
	boolean m_createOK = false;
	ProgressDialog mPdlg = null;
	private ApkManager smApkMgr;
	private int m_width;
	private int m_height;

	static {
		// The libraries are first loaded from the normal library path. If any load fails,
		// UnzipLib.unzip must unpack them and return 0, and all of them are then loaded again by
		// absolute path; any other return value makes class loading fail with an Error.
		UnzipLib.isSys = true;
		try {
			System.loadLibrary("hz_check");
			System.loadLibrary("cthore");
			System.loadLibrary("tbdc");
			System.loadLibrary("tbkb");
			System.loadLibrary("dlEdict");
			System.loadLibrary("tee");
			System.loadLibrary("mediaplayer");
			System.loadLibrary("book");
			System.loadLibrary("wzplayer");
			System.loadLibrary("msg");
		} catch (Exception | Error e) {
			UnzipLib.isSys = false;
		}
		if (!UnzipLib.isSys) {
			int result = UnzipLib.unzip();// 解压安装文件
			if (result != 0)
			{
				throw new Error("Erorr so not found");
			}

			System.load("/data/data/com.zallanor.sparklehome/libs/libhz_check.so");
			System.load("/data/data/com.zallanor.sparklehome/libs/libcthore.so");
			System.load("/data/data/com.zallanor.sparklehome/libs/libtbdc.so");
			System.load("/data/data/com.zallanor.sparklehome/libs/libtbkb.so");
			System.load("/data/data/com.zallanor.sparklehome/libs/libdlEdict.so");
			System.load("/data/data/com.zallanor.sparklehome/libs/libtee.so");
			System.load("/data/data/com.zallanor.sparklehome/libs/libmediaplayer.so");
			System.load("/data/data/com.zallanor.sparklehome/libs/libbook.so");
			System.load("/data/data/com.zallanor.sparklehome/libs/libwzplayer.so");
			System.load("/data/data/com.zallanor.sparklehome/libs/libmsg.so");
		}
	}

	/**
	 * Tries to build the native player on the canvas and returns whether one now exists. It
	 * returns false unless system files were found or APK_ASSET_DIR is set, and unless storage is
	 * mounted or APK_ASSET_DIR is empty. It also sets isstarted, which lets a later SD_CHECKED
	 * broadcast call onStart.
	 */
	private synchronized boolean CreatePlayer() {
		long time = System.currentTimeMillis();
		isstarted = true;
		if (isFindFile || !APK_ASSET_DIR.isEmpty()) {
			if (sdmounted || APK_ASSET_DIR.isEmpty()) {
				File tmFile;
				String progpath = PluginBuilder.Instance().plugin
						.getSystemDir();
				tmFile = new File(progpath + tempath + "sparkle.tem");
				// at most one creation attempt per second
				if (time - reqtime >= 1000) {
					// Example: with reqtime at 10,000 ms, a call at 10,400 ms falls through to
					// return false, while a call at 11,000 ms tries again.
					reqtime = time;
					// An existing player is reported without building another, but only after the
					// time check has passed.
					if (m_createOK) {
						return true;
					}
					String ImgConfig = PluginBuilder.Instance()
							.getSparkleResolution(m_width, m_height)
							+ "";

					// The Java wrapper is kept across retries, so only the native creation below
					// is repeated.
					if (m_player == null) {
						m_player = new mySparklePlayer(this);
						m_player.setDataPath(progpath + "/" + SYS_LIB_HEADER
								+ "/", ImgConfig);
					}
					// isnewman selects the template at data/sparkle.tem. The other branch uses the
					// tempath sub-path and, on success, also clears needinsertcard.
					if (isnewman) {
						m_createOK = m_player.CreatePlayer(progpath
								+ "/data/sparkle.tem", m_width, m_height,
								m_canvas);
						SparklePlayer.isDestroyed = false;
						if (m_createOK && PluginBuilder.Instance().plugin != null) {
							String fontPath = PluginBuilder.Instance().plugin
									.getSystemDir()
									+ "/SystemData/tefont.dll";
							m_player.SetFontPath(fontPath);
						}
					} else {
						m_createOK = m_player.CreatePlayer(progpath + tempath
								+ "sparkle.tem", m_width, m_height, m_canvas);
						if (m_createOK) {
							m_player.SetFontPath(progpath + "/" + SYS_LIB_HEADER
									+ "/tefont.dll");
							needinsertcard = false;
						}
					}
					return m_createOK;
				}
			}
		}
		return false;

	}

	/**
	 * Removing the pending callback first keeps at most one updateRunnable queued, so repeated
	 * calls reschedule the poll instead of stacking polls.
	 */
	private void setTimeoutUpdate(int delayMillis) {
		updatehander.removeCallbacks(updateRunnable);
		updatehander.postDelayed(updateRunnable, delayMillis);
	}

	/**
	 * Copies an asset to tarPath unless a file is already there, creating parent folders first. It
	 * returns true when the target already existed or the copy finished, and false when opening or
	 * copying threw. An existing file is never overwritten.
	 */
	private boolean writeAssetFile(String tarPath, String assetPath) {
		String parentPath = TString.getParentPath(tarPath);
		if (!parentPath.isEmpty()) {
			File nFile = new File(parentPath);
			if (!nFile.exists()) {
				nFile.mkdirs();
			}
		}
		File dbfile = new File(tarPath);
		boolean ret = dbfile.exists();
		try {
			if (!ret) {
				AssetManager assetManager = getAssets();
				InputStream is = assetManager.open(assetPath);
				FileOutputStream fos = new FileOutputStream(dbfile);
				byte[] buffer = new byte[4 * 1024];
				while (true) {
					int count = is.read(buffer);
					if (count > 0)
						fos.write(buffer, 0, count);
					else
						break;
				}
				fos.close();
				is.close();
				ret = true;
			}

		} catch (Exception iox) {
			ret = false;
			iox.printStackTrace();
		}

		return ret;
	}

	Handler updatehander = new Handler();
	/**
	 * Polls the base download started by UpdateState. While proDialog is shown, it reads the state
	 * from SystemInfo and sets the progress. When the state equals 8, it runs SystemInfo.setup and
	 * closes the dialog; otherwise it clears the cached state and polls again after 100 ms.
	 */
	Runnable updateRunnable = new Runnable() {
		DownState state;
		int process = 0;

		public void run() {
			if (proDialog != null) {
				state = SystemInfo.query(_this);
				if (state != null) {
					// The 100L forces long arithmetic. Example: a loadsize of 250 out of a total
					// of 1000 gives 25.
					process = (int) (state.loadsize * 100L / state.total);
					proDialog.setProgress(process);
				}
			}
			if (state != null && 8 == state.state) {
				SystemInfo.setup(_this);
				proDialog.dismiss();
				proDialog = null;
			} else {
				state = null;
				setTimeoutUpdate(100);
			}
		}
	};

	/**
	 * Hides the system bars once the window exists. The hider is created lazily on m_absView, and
	 * any failure is ignored, leaving the bars shown.
	 */
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		try {
			if (mSystemUiHider == null)
				mSystemUiHider = SystemUiHider.getInstance(this, m_absView,
						HIDER_FLAGS);
			mSystemUiHider.hide();
		} catch (Exception eee) {
		}

	}

	private static final int HIDER_FLAGS = 6;
	private SystemUiHider mSystemUiHider;

	int createdep = 0;
	private String mPkgName;

	TextView logTxtView;

	/**
	 * Tears down a running player after storage is lost. It removes the video view, stops the
	 * book, the recording and audio focus, and destroys the native player. It then hides the
	 * canvas and shows the SYS_CFM_CARD dialog, whose button re-checks storage and rebuilds the
	 * player. Nothing happens when no player exists.
	 */
	private void UDiskQuitMsg() {
		if (m_createOK) {
			sendVideoMSG("sparkle_remove_video");
			ApkManager.DestoryBook();
			smApkMgr.stopRecord();
			ApkManager.abandonAudioFocus();
			m_player.DestroyPlayer();
			m_createOK = false;
			m_canvas.setVisibility(View.INVISIBLE);
			createDialog("确定", "", "请插入学习卡.", 0, SYS_CFM_CARD);
		}
	}

	/**
	 * Registers mReceiver at once for the activity's own actions, but only builds SDCardReceiver
	 * and its filter. That receiver is registered in onResume and dropped in onPause, so media
	 * events are heard only while the activity is in front.
	 */
	private void InitSystemReceiver() {
		// 注册收听者
		mReceiver = new Receiver();
		IntentFilter inf = new IntentFilter();
		inf.addAction("com.zallanor.sparkle.PlayerStart");
		inf.addAction(SPARKLE_ACTION);
		inf.addAction("android.intent.action.BATTERY_CHANGED");
		inf.addAction("android.intent.action.ACTION_POWER_CONNECTED");
		inf.addAction(SPARKLE_EXIT);
		inf.addAction(SPARKLE_VIDEO_VISIBLE);
		inf.addAction(SPARKLE_VIDEO_INVISIBLE);
		inf.addAction(SPARKLE_RESTART);
		inf.addAction(SD_CHECKED);
		inf.addAction("com.zallanor.apkAction");
		inf.addAction("com.zallanor.mediaplayaction");
		inf.addAction(SPARKLE_SETALLOWBACKLIGHT);
		inf.addAction(MISSFILE);
		inf.addAction(SHOW_DOWN_PROCESS);
		inf.addAction(SHOW_UNPACK);
		inf.addAction(HIDE_DIALOG);
		inf.addAction("MSG_WEBVIEW_SAVELABEL");
		inf.addAction("MSG_WEBVIEW_UNMOUNTED");
		inf.addAction("SELECTED_CAMERA_PHOTO");
		inf.addAction("QUIT_CAMERA_UNMOUNDED");
		inf.addAction(DISK_SPACE_ERR);
		inf.addAction(DISK_SPACE_UNENOUGH);

		// Download and unpack actions are heard only in the mode where the system folder may be
		// downloaded.
		if (!APK_ASSET_DIR.isEmpty()) {
			inf.addAction(HTTP_SYSTEMFILE_GET);
			inf.addAction(HTTP_SYSTEMFILE_DOWNLOAD);
			inf.addAction(MSG_QUIT_PROGRESSBAR);
			inf.addAction(UPDATE_UNZIPSYS_COMPLETE);
			inf.addAction(UPDATE_UNZIPSYS_FAILED);
			inf.addAction(UPDATE_PROGRESS_ZIP);
			inf.addAction(UPDATE_PROGRESS_DOWNLOAD);
			inf.addAction(HTTP_SYSTEMFILE_DOWNLOADED);
			inf.addAction(HTTP_SYSTEMFILE_RESETDOWNLOAD);
		}

		inf.addAction(SPARKLE_CREATE_VIDEO);
		inf.addAction(SPARKLE_REMOVE_VIDEO);
		inf.addAction(SPARKLE_UPDATE_VIDEO);

		this.registerReceiver(mReceiver, inf);
		// On mount, an existing card dir sets isSdcard and, if the player is waiting for a card,
		// tells ApkManager. On any kind of removal, isSdcard is cleared; only when APK_ASSET_DIR
		// is empty is the log file closed and the player torn down.
		SDCardReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String msg = intent.getAction();
				String sURI = "/sdcard/card";
				if (PluginBuilder.Instance().plugin != null)
					sURI = PluginBuilder.Instance().plugin.getCardDir();
				if (msg.equals(Intent.ACTION_MEDIA_MOUNTED)) {
					File file = new File(sURI);
					if (file.exists()) {
						isSdcard = true;
						if (smApkMgr != null && needinsertcard) {
							smApkMgr.sendCardStatus(ApkManager.SYS_CARD_IN);
						}
					}
				} else if (msg.equals(Intent.ACTION_MEDIA_UNMOUNTED)
						|| msg.equals(Intent.ACTION_MEDIA_REMOVED)
						|| msg.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
					isSdcard = false;
					if (APK_ASSET_DIR.isEmpty()) { // 为卡量产，才移除界面，否则禁止
						needinsertcard = true;
						if (logout != null) {
							try {
								logout.close();
							} catch (IOException e) {
							}
							logout = null;
						}
						UDiskQuitMsg();
					}
				}
			}
		};
		// Media intents carry a file URI, so without this data scheme the filter would match none
		// of them.
		cardInF.addAction(Intent.ACTION_MEDIA_MOUNTED);
		cardInF.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		cardInF.addAction(Intent.ACTION_MEDIA_REMOVED);
		cardInF.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		cardInF.addDataScheme("file");

	}

	/**
	 * Builds the view tree on a single AbsoluteLayout. Each addView uses createdep as its index,
	 * which keeps logTxtView last. Once the canvas is inserted at 0, the order is canvas, the
	 * optional background image, the edit box and the button bar, and the log text is drawn over
	 * all of them.
	 */
	private void InitSystemWidgets() {
		m_absView = new AbsoluteLayout(this);
		m_absView.setSystemUiVisibility(2);
		getWindow().getDecorView().setSystemUiVisibility(2);
		logTxtView = new TextView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		logTxtView.setLayoutParams(params);
		logTxtView.setTextColor(0xFFFF0000);
		logTxtView.setTextSize(15);
		logTxtView.bringToFront();
		m_absView.addView(logTxtView, createdep);
		setContentView(m_absView);
		m_absView.setSystemUiVisibility(2);
		getWindow().getDecorView().setSystemUiVisibility(2);
		m_canvas = new CanvasView(this, m_width, m_height, View.INVISIBLE);
		AbsoluteLayout.LayoutParams params2 = new AbsoluteLayout.LayoutParams(
				m_width, m_height, 0, 0);
		m_canvas.setLayoutParams(params2);
		m_absView.addView(m_canvas, createdep);
		createdep++;
		if (!APK_ASSET_DIR.isEmpty()) {
			imgView = new ImageView(this);
			imgView.setScaleType(ImageView.ScaleType.FIT_XY);
			imgView.setImageResource(R.drawable.trialbackground);
			m_absView.addView(imgView, createdep);
			createdep++;
		}
		inputcont = new LinearLayout(this);
		inputtext = new EditText(this);
		inputtext.setBackgroundColor(Color.WHITE);
		inputtext.setTextColor(Color.BLACK);
		inputtext.setSingleLine(true);

		m_absView.addView(inputtext, createdep);
		createdep++;
		// Read after addView, so that AbsoluteLayout has already supplied its own layout params.
		inputLayout = (android.widget.AbsoluteLayout.LayoutParams) inputtext
				.getLayoutParams();
		inputtext.setVisibility(View.INVISIBLE);
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		EditorInfo info = new EditorInfo();
		inputConnection = inputtext.onCreateInputConnection(info);
		inputBtn = new Button(this);
		inputBtn.setText("完成");
		inputBtn.setTextSize(40.0f);
		inputBtn.setWidth(m_width);
		inputBtn.setHeight(150);
		inputtext.setHeight(m_height);
		inputtext.setWidth(m_width);
		inputtext.setGravity(android.view.Gravity.TOP);

		m_absView.addView(inputcont, createdep);
		createdep++;
		inputcont.addView(inputBtn);
		// The top padding pushes the 150-pixel button to the bottom edge. On a 600-pixel screen
		// the button starts at y 450.
		inputcont.setPadding(0, m_height - 150, 0, 0);
		inputcont.setVisibility(View.INVISIBLE);
	}

	private void setLogTxt(String msg) {
		if (logTxtView != null && msg != null && !msg.isEmpty())
			logTxtView.setText(msg);
	}

	/**
	 * Records DC config state in tbl_dc. An empty table, or a failed query, copies dc-config.ini
	 * from assets and adds a row. A non-empty table adds another row only when the ini file
	 * exists.
	 */
	private void InitDCConfig() {
		String szDCIniPath = StaticMethod.getDCConfigPath();
		boolean isCopy = true;
		try {
			Cursor cursor = ServerDB.rawQuery("select * from tbl_dc", null);
			if (cursor.getCount() == 0)
				isCopy = true;
			else
				isCopy = false;
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!isCopy && StaticMethod.CheckFileExists(szDCIniPath)) {
			ServerDB.execSQL("insert into tbl_dc (ID,SFlag) values (NULL,1);");
		} else if (isCopy) {
			writeAssetFile(szDCIniPath, "dc-config.ini");
			ServerDB.execSQL("insert into tbl_dc (ID,SFlag) values (NULL,1);");
		}
	}

	/**
	 * Starts the player path once a system folder is known. It shows the init dialog, which the
	 * PlayerStart or SHOW_DOWN_PROCESS broadcast later dismisses, and checks storage at once. If
	 * storage is not mounted, a thread keeps checking every 50 ms. It then copies collect.db,
	 * records the DC config, creates the system player and clears the trial background.
	 */
	private void RunSystem() {
		mPdlg = ProgressDialog.show(this, "Please wait", "Initializing...");
		CheckSd sdh = new CheckSd();
		if (!sdh.check()) {
			Thread th = new Thread(sdh);
			th.start();
		}
		copyDict();
		InitDCConfig();
		WzPlayerSystemPlayer.CreatePlayer();
		if (imgView != null)
			imgView.setImageDrawable(null);
	}

	/**
	 * The single dispatcher for the activity's broadcasts, running on the main thread, so results
	 * from worker threads change dialogs and views here. VideoType and VideoVisible remember the
	 * last video request. The battery fields keep the last battery reading, so the PlayerStart
	 * branch can report a charge level.
	 */
	private class Receiver extends BroadcastReceiver {
		private int VideoType = 0;
		private int VideoVisible = 0;
		private int btscale = -1;
		private int btlevel = -1;
		private int btstatus = -1;

		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getAction();

			if (SD_CHECKED.equals(msg)) {
				if (SparkleHome.this.isstarted)
					SparkleHome.this.onStart();
			} else if (msg.equals(SPARKLE_CREATE_VIDEO)) {
				// videoType 1 and 2 create the video view (type 2 stays hidden), 3 marks it
				// visible, which only shows a type-2 view, and 4 hides it. Any other value only
				// resets VideoVisible.
				SparkleHome.this.m_player.SetSparkleVideoStatus(1);
				int tmptype = intent.getIntExtra("videoType", 0);
				VideoVisible = 0;
				switch (tmptype) {
				case 1:
				case 2:
					VideoType = tmptype;
					createVideo(context);
					break;
				case 3:
					VideoVisible = 1;
					updateVideoVisible(context);
					break;
				case 4:
					if (m_VideoView != null)
						m_VideoView.setVisibility(View.INVISIBLE);
					break;
				}

			} else if (msg.equals(SPARKLE_UPDATE_VIDEO)) {
				updateVideoVisible(context);
			} else if (msg.equals(SPARKLE_REMOVE_VIDEO)) {
				SparkleHome.this.m_player.SetSparkleVideoStatus(0);
				removeVideo();
			} else if (msg.equals("android.intent.action.BATTERY_CHANGED")) {
				// The level is sent as a percentage of the scale. Example: level 45 on a scale of
				// 50 gives 90.
				btscale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				btlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				btstatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				if (smApkMgr != null) {
					smApkMgr.setCharge(btlevel * 100 / btscale, btstatus,
							intent.getIntExtra(
									BatteryManager.EXTRA_TEMPERATURE, -1));
				}
			} else if (msg.equals("com.zallanor.sparkle.PlayerStart")) {
				if (mPdlg != null) {
					mPdlg.dismiss();
					mPdlg = null;
				}
				if (smApkMgr != null) {
					smApkMgr.appExit = 1;
					smApkMgr.setCharge(btlevel * 100 / btscale, btstatus, 0);
					smApkMgr.sendCharge();
				}
			} else if ("com.zallanor.homeservice".equals(msg)) {
				// ignored
			} else if (SPARKLE_EXIT.equals(msg)) {
				_this.sparkleExit();
			} else if (SPARKLE_VIDEO_VISIBLE.equals(msg)
					|| SPARKLE_VIDEO_INVISIBLE.equals(msg)) {
				// ignored
			} else if ("com.zallanor.apkAction".equals(msg)) {
				// edit_action 0 opens the full-screen edit box pre-filled with ApkManager.InitStr,
				// and 1 hides it. Other values are ignored.
				int info = intent.getIntExtra("edit_action", -1);
				if (info == 0) {
					inputtext.setVisibility(View.VISIBLE);
					inputtext.setText("");
					inputcont.setVisibility(View.VISIBLE);
					inputConnection.commitText(ApkManager.InitStr,
							ApkManager.InitStr.length() + 1);
				} else if (info == 1) {
					inputtext.setVisibility(View.INVISIBLE);
					inputcont.setVisibility(View.INVISIBLE);
				}
			} else if ("com.zallanor.mediaplayaction".equals(msg)) {
				// The actionW extra is read into h and passed as the width argument, and actionH
				// likewise becomes the height. Example: actionW 320 and actionH 240 give a 320 by
				// 240 view.
				int x = intent.getIntExtra("actionX", 0);
				int y = intent.getIntExtra("actionY", 0);
				int h = intent.getIntExtra("actionW", 10);
				int w = intent.getIntExtra("actionH", 10);
				setVideoLayoutValue(x, y, h, w);
				if (m_VideoView != null) {
					if (x >= 0 && y >= 0)
						m_VideoView.setVisibility(View.VISIBLE);
					else {
						// A negative x or y hides the view and parks it far off-screen at 10 by
						// 10, replacing the -11 set by setVideoLayoutValue.
						videolayout.x = -100000;
						videolayout.y = -100000;
						videolayout.width = 10;
						videolayout.height = 10;
						m_VideoView.setVisibility(View.INVISIBLE);
					}
					m_VideoView.setLayoutParams(videolayout);
				}
			}  else if (SPARKLE_RESTART.equals(msg)) {
				_this.restartPlayer();
			} else if (SPARKLE_SETALLOWBACKLIGHT.equals(msg)) {
				// flag 0 keeps the screen on; any other value lets the screen time out.
				int flag = intent.getIntExtra("flag", 0);
				ShowLog("FLAG_KEEP_SCREEN_ON " + flag);
				if (flag == 0)
					getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			} else if (MISSFILE.equals(msg)) {
				// With needinsertcard set, the dialog offers a retry after inserting a card.
				// Otherwise its only button exits.
				if (proDialog != null)
					proDialog.dismiss();
				proDialog = null;
				if (needinsertcard)
					createDialog("确定", "", "请插入学习卡.", 0, SYS_CFM_CARD);
				else
					createDialog("退出", "", "1、请确认学习卡是否插好.\n2、请确认系统文件是否缺失.", 0, SYS_PRO_ERR);
			} else if (SHOW_DOWN_PROCESS.equals(msg)) {
				if (mPdlg != null) {
					mPdlg.dismiss();
					mPdlg = null;
				}
				createPorDialog("更新提示", "下载进度", ProgressDialog.STYLE_HORIZONTAL,
						false);
			} else if (SHOW_UNPACK.equals(msg)) {
				createPorDialog("更新提示", "正在解压", ProgressDialog.STYLE_SPINNER,
						false);
			} else if (HIDE_DIALOG.equals(msg)) {
				if (proDialog != null)
					proDialog.dismiss();
				proDialog = null;
				_this.sparkleExit();
			} else if ("MSG_WEBVIEW_SAVELABEL".equals(msg)
					|| "SELECTED_CAMERA_PHOTO".equals(msg)) {
				smApkMgr.SendMessageByString(intent.getExtras().getString(
						"URL"));
			} else if ("APKMANAGER_SEND_SETPASSWORD".equals(msg)) {
				password = intent.getStringExtra("password");
				ShowLog("APKMANAGER_SEND_SETPASSWORD ===== " + password);
			} else if (msg.equals("QUIT_CAMERA_UNMOUNDED")
					|| msg.equals("MSG_WEBVIEW_UNMOUNTED")) {
				// A web view or camera reporting lost storage is handled like a card removal,
				// whatever the value of APK_ASSET_DIR.
				isSdcard = false;
				needinsertcard = true;
				UDiskQuitMsg();
			} else if (msg.equals(DISK_SPACE_ERR)) {
				if (_tEProgressBar != null) {
					_tEProgressBar.dismiss();
					_tEProgressBar = null;
				}
				createDialog("确定", "", "获取解压空间大小失败，无法解压！", 0, HTTP_SYS_ERR);
			} else if (msg.equals(DISK_SPACE_UNENOUGH)) {
				if (_tEProgressBar != null) {
					_tEProgressBar.dismiss();
					_tEProgressBar = null;
				}
				String ShowTip = "解压空间不足";
				String nsize = intent.getStringExtra("freespace");

				if (nsize != null && !nsize.isEmpty()) {
					ShowTip = "解压空间还差" + nsize;
				}
				createDialog("确定", "", ShowTip + ",无法解压!", 0,
						HTTP_SYS_ERR);

			} else if (msg.equals(UPDATE_UNZIPSYS_COMPLETE)) {
				if (_tEProgressBar != null) {
					_tEProgressBar.dismiss();
					_tEProgressBar = null;
				}

				RunSystem();
			} else if (msg.equals(UPDATE_UNZIPSYS_FAILED)) {
				if (_tEProgressBar != null) {
					_tEProgressBar.dismiss();
					_tEProgressBar = null;
				}
				createDialog("确定", "", intent.getStringExtra("msg"), 0, HTTP_SYS_ERR);
			} else if (msg.equals(UPDATE_PROGRESS_ZIP)) {
				if (_tEProgressBar == null && _this != null) {
					_tEProgressBar = TEProgressBar.createDialog(_this);
					_tEProgressBar.setCanceledOnTouchOutside(false);
					_tEProgressBar.setMaxCount(100);
					_tEProgressBar.show();
				}
				if (_tEProgressBar != null) {
					// Guards the division below. Example: with 30 MB written of 60 MB, the bar
					// shows 50. The cap holds it at 100 if more bytes are written than the
					// recorded unpacked size.
					if (sysUZipTotalSize == 0)
						sysUZipTotalSize = 1;
					int szValue = (int) (((float) sysUZipedSize / sysUZipTotalSize) * 100);

					if (szValue > 100)
						szValue = 100;
					String message = "首次运行，系统努力初始化中，请稍等... ...  安装应用数据已完成 " + szValue + " %";
					_tEProgressBar.setMessage(message);
					_tEProgressBar.setProgress(szValue);
				}
			} else if (msg.equals(HTTP_SYSTEMFILE_GET)) {
				if (proDialog != null) {
					proDialog.dismiss();
					proDialog = null;
				}
				// hostType comes from HostRunnable. The value 0 with a host map goes on to the
				// download prompt; -2, -3 and -4 each choose a specific message, and any other
				// value keeps the default message.
				int szType = intent.getIntExtra("hostType", -1);
				String showTip = "获取数据资源路径失败。请退出后重新进入。";
				switch (szType) {
				case -2:
					showTip = "解析应用数据路径失败，请联系客服!";
					break;
				case -3:
					showTip = "获取应用数据路径失败,请确保网络畅通!";
					break;
				case -4:
					showTip = "服务器应用数据路径不存在 请联系客服!";
					break;
				}
				ShowLog("SparkleHome HTTP_SYSTEMFILE_GET 0 ==" + "HTTP_SYSTEMFILE_GET");
				ShowLog("SparkleHome szType 1 ==" + szType);
				if (szType == 0 && DownloadHashMap != null) {

					QueryDownloadSysFile(DownloadHashMap);

				} else {
					createDialog("确定", "", showTip, 0, HTTP_SYS_ERR);
				}
			} else if (msg.equals(HTTP_SYSTEMFILE_RESETDOWNLOAD)) {
				StartDownloadSysFile();
			} else if (msg.equals(UPDATE_PROGRESS_DOWNLOAD)) {
				if (_tEProgressBar == null && _this != null) {
					_tEProgressBar = TEProgressBar.createDialog(_this);
					_tEProgressBar.setCanceledOnTouchOutside(false);
					_tEProgressBar.setQuitAppButtonVisible(true);
					_tEProgressBar.setMaxCount(100);
					_tEProgressBar.show();
				}

				int downloadtotalbyte = 0;

				if (DownloadHashMap != null)
					downloadtotalbyte = Integer.valueOf(DownloadHashMap.get(
							"size").toString());
				downloadtotalbyte = dSysFileItem.getTotalSize();

				// Example: 5,242,880 bytes downloaded of a 20,971,520-byte archive shows 25. A
				// total of 0 is treated as 1.
				int downloadedbyte = (int) intent.getLongExtra("downloadedbyte", 0);
				if (downloadtotalbyte == 0)
					downloadtotalbyte = 1;
				if (_tEProgressBar != null) {

					int szValue = (int) (((float) downloadedbyte / downloadtotalbyte) * 100);
					String progressText = "正在下载应用数据，请稍等 ... ...\t已下载 "
							+ szValue + " %  ";
					String message = "正在拼命下载中，稍等，很快就好！......已下载" + szValue
							+ " %  ";
					_tEProgressBar.setMessage(message);
					_tEProgressBar.setProgress(szValue);
				}

			} else if (msg.equals(MSG_QUIT_PROGRESSBAR)) {
				if (SparkleHome.this._tEProgressBar != null) {
					_tEProgressBar.setQuitAppButtonVisible(false);
					_tEProgressBar.dismiss();
					_tEProgressBar = null;
				}
				sparkleExit();
			} else if (msg.equals(HTTP_SYSTEMFILE_DOWNLOADED)) {
				if (_tEProgressBar != null) {
					_tEProgressBar.setQuitAppButtonVisible(false);
					_tEProgressBar.dismiss();
					_tEProgressBar = null;
				}
				// The downloaded archive is unpacked on its own thread inside APK_ASSET_DIR. The
				// result returns as UPDATE_UNZIPSYS_COMPLETE or UPDATE_UNZIPSYS_FAILED.
				new Thread(new UnzipThread(null, SparkleHome.APK_ASSET_DIR,
						"ajsys.zip")).start();
			}
		}

		/**
		 * Shows a type-2 view once it is marked visible, creating the view first if it does not
		 * exist yet.
		 */
		private void updateVideoVisible(Context context) {
			if (VideoType == 2 && VideoVisible == 1) {
				if (m_VideoView == null) {
					createVideo(context);
				}
				m_VideoView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Clamps the size to at least 1 by 1 and moves negative coordinates to -11, just past the
		 * top-left edge.
		 */
		private void setVideoLayoutValue(int x, int y, int width, int height) {
			if (width < 1)
				width = 1;
			if (height < 1)
				height = 1;
			if (x < 0)
				x = -11;
			if (y < 0)
				y = -11;
			videolayout.x = x;
			videolayout.y = y;
			videolayout.width = width;
			videolayout.height = height;
		}

		/**
		 * Creates the media player's view once, above every other child and as a media overlay, so
		 * it draws over the canvas surface. Type 1 uses videolayout at once, while type 2 stays
		 * hidden until updateVideoVisible shows it.
		 */
		private void createVideo(Context context) {
			if (m_VideoView == null) {
				m_VideoView = mMediaPlayer.createView();
				m_absView.addView(m_VideoView, m_absView.getChildCount());
				m_VideoView.bringToFront();
				m_VideoView.setZOrderMediaOverlay(true);
				m_VideoView.setZOrderOnTop(true);
				if (VideoType == 2) {
					m_VideoView.setVisibility(View.INVISIBLE);
				} else {
					m_VideoView.setLayoutParams(videolayout);
				}
				setSurfaceView(m_VideoView);
			}
		}

		/**
		 * Undoes createVideo and resets the remembered type and visibility, so a later create
		 * starts from scratch.
		 */
		private void removeVideo() {
			if (m_VideoView != null) {
				if (btncontain != null)
					btncontain.setVisibility(View.INVISIBLE);
				VideoType = 0;
				VideoVisible = 0;
				mMediaPlayer.removeView();
				if (m_absView != null)
					m_absView.removeView(m_VideoView);
				m_VideoView.destroyDrawingCache();
				m_VideoView = null;
			}
		}
	}

	AlertDialog.Builder dialog;
	ImageView imgView;

	public void setFullScreen(boolean isfull) {
	}

	/**
	 * Handles SPARKLE_RESTART. An existing player is simply started again. With no player, a
	 * request within a second of the last try creates nothing.
	 */
	private void restartPlayer() {
		CreatePlayer();
		if(m_createOK)
			m_player.StartPlayer();
	}
	
	
	/**
	 * SparklePlayer.isDestroyed is static and is reset to false in onCreate. Once it is set, the
	 * stale player is dropped, so the next CreatePlayer builds a new wrapper.
	 */
	private void checkDestroyed() {
		if (SparklePlayer.isDestroyed) {
			m_createOK = false;
			m_player = null;
		}
	}

	/**
	 * Called by the framework and also by Receiver after SD_CHECKED. It creates the player if
	 * needed and starts it.
	 */
	public void onStart() {
		try {
			super.onStart();
		} catch (Exception eee) {
		}
		checkDestroyed();

		if (!m_createOK)
			CreatePlayer();
		if (m_createOK) {
			m_player.StartPlayer();
		}
	}

	private SQLiteDatabase ServerDB = null;

	private HashMap DownloadHashMap = null;

	private DownloadSysFileItem dSysFileItem = null;

	public void onResume() {
		try {
			super.onResume();
		} catch (Exception eee) {
		}
		if (!APK_ASSET_DIR.isEmpty()) {

			// In download mode, a resume after the user was sent to the settings screen from the
			// network dialog re-runs CheckNetConnection, provided no player exists and no network
			// dialog is open. isResumeConned is set after each resume, so the very first resume
			// never does this.
			if (isResumeConned && !m_createOK && !isShowNetErrDlg
					&& isSetNetIntent) {
				isResumeConned = isSetNetIntent = isResumeConned = false;
				CheckNetConnection();
			}
			isResumeConned = true;
		}

		checkDestroyed();
		if (m_createOK) {
			m_player.ResumePlayer();
			// Undoes the appExit value 3 that onPause set.
			if (smApkMgr.appExit == 3)
				smApkMgr.appExit = 1;
		} else
		if (CreatePlayer())
			m_player.StartPlayer();
		// Charge state and audio focus are sent again on each resume, because onPause gave up
		// audio focus.
		if (m_createOK) {
			smApkMgr.sendCharge();
			ApkManager.getAudioFocus();
		}
		if (PluginBuilder.Instance().plugin != null)
			PluginBuilder.Instance().plugin.setSystemUIVisibility(
					View.SYSTEM_UI_FLAG_FULLSCREEN, getWindow()
							.getDecorView(), this);

		// Registered here and removed in onPause, so card mount events reach SDCardReceiver only
		// while the activity is resumed.
		if (!sdReceiverRegistered)
			registerReceiver(SDCardReceiver, cardInF);
		sdReceiverRegistered = true;
	}

	/**
	 * Pauses the player and sets appExit to 3, unless sparkleExit already set it to 2; onResume
	 * turns 3 back into 1.
	 */
	public void onPause() {
		super.onPause();
		ispause = true;
		if (m_createOK) {
			m_player.PausePlayer();
			smApkMgr.stopRecord();
			ApkManager.abandonAudioFocus();
			if (smApkMgr.appExit != 2)
				smApkMgr.appExit = 3;
		}
		if (sdReceiverRegistered)
			unregisterReceiver(SDCardReceiver);
		sdReceiverRegistered = false;
	}

	public void onStop() {
		super.onStop();
		if (m_createOK) {
			m_player.StopPlayer();
			smApkMgr.stopRecord();
			ApkManager.abandonAudioFocus();
		}
	}

	public void onRestart() {
		super.onRestart();

	}

	/**
	 * Stops the helper server and the receivers, restores the system bars and the action bar,
	 * destroys the native player and closes the log file.
	 */
	public void onDestroy() {
		super.onDestroy();
		WzPlayerV1.StopWzplayerServer();
		_this.removeAllReceivers();
		getWindow().getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		getActionBar().show();
		if (m_createOK) {
			m_player.DestroyPlayer();
			m_createOK = false;
		}
		if (logout != null) {
			try {
				logout.close();
			} catch (IOException e) {
			}
			logout = null;
		}
	}

	/**
	 * Switches to another home screen and kills the process. While SystemInfo reports an unpack in
	 * progress, it returns after only calling showhidebar. It uses the first HOME activity from
	 * another package, and falls back to the fixed launcher names when none is found.
	 */
	public void sparkleExit() {
		showhidebar(0);
		if (SystemInfo.unpackrunning)
			return;
		if (m_createOK) {
			smApkMgr.appExit = 2;
		}
		_this.removeAllReceivers();
		String mPkgName = getPackageName();
		String launchName = "com.android.launcher2.Launcher";
		String launchPkg = "com.android.launcher";
		PackageManager mPkgMgr = getPackageManager();
		Intent mHomeIntent = new Intent("android.intent.action.MAIN", null);
		mHomeIntent.addCategory("android.intent.category.HOME");
		List<ResolveInfo> apps = mPkgMgr.queryIntentActivities(mHomeIntent, 0);
		if (apps != null) {
			int mAppCount = apps.size();
			for (int i = 0; i < mAppCount; i++) {
				ResolveInfo info = apps.get(i);
				String pkgName = info.activityInfo.applicationInfo.packageName;
				if (pkgName.equals(mPkgName))
					continue;
				launchPkg = info.activityInfo.applicationInfo.packageName;
				launchName = info.activityInfo.name;
				break;
			}
		}
		Intent i = new Intent();
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		i.setComponent(new ComponentName(launchPkg, launchName));
		try {
			// The process is killed right after the launcher starts, which is why the receivers
			// are removed above rather than left to onDestroy.
			startActivity(i);
			onBackPressed();
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Exception e) {
		}
	}

	private BroadcastReceiver SDCardReceiver = null;
	IntentFilter cardInF = new IntentFilter();
	Receiver mReceiver = null;

	private void removeAllReceivers() {
		if (mReceiver != null) {
			this.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if (sdReceiverRegistered && SDCardReceiver != null) {
			this.unregisterReceiver(SDCardReceiver);
			SDCardReceiver = null;
			sdReceiverRegistered = false;
		}

	}

	private float _x = -1000;
	private float _y = -1000;

	private float d_x = -1000;
	private float d_y = -1000;
	// 0: idle, 1: pressed, 2: moved after press
	private int touchAction = 0;
	private int ignoreCount = 0;

	/**
	 * Turns touches into player mouse events, sending 0 on press, 1 on drag and 2 on release, but
	 * only while the player is playing. The first two moves after a press are dropped and the
	 * third only sets touchAction to 2, so small jitter still ends as a tap at the press point.
	 * Example: DOWN, four MOVEs, UP sends 0, then 1 for the fourth move, then 2 at the release
	 * point. DOWN, two MOVEs, UP sends 0, then 2 at the press point.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed = true;
		if (m_createOK && m_player.isPlaying()) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {

				float __x = event.getX();
				float __y = event.getY();
				// skip the first move events after a press
				if (ignoreCount < 2) {
					ignoreCount++;
					return consumed;
				}
				if (1 == touchAction) {
					touchAction = 2;
		
					return consumed;
				}
				m_player.PushMouseEvent((int) __x, (int) __y, 1);

			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {

				d_x = event.getX();
				d_y = event.getY();
				touchAction = 1;
				ignoreCount = 0;
				m_player.PushMouseEvent((int) d_x, (int) d_y, 0);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (1 == touchAction)
					m_player.PushMouseEvent((int) d_x, (int) d_y, 2);
				if (2 == touchAction)
					m_player.PushMouseEvent((int) event.getX(),
							(int) event.getY(), 2);
				touchAction = 0;
			} else {
				consumed = super.onTouchEvent(event);
			}
		} else {
			consumed = super.onTouchEvent(event);
		}
		return consumed;
	}

	/**
	 * Consumes every generic motion event and forwards nothing to the player.
	 */
	public boolean onGenericMotionEvent(MotionEvent event) {
		if (m_createOK && m_player.isPlaying()) {
			event.getAction();
		}
		return true;
	}

	/**
	 * Translates hardware keys before they reach the player. Volume up is kept, volume down
	 * becomes 15 and back becomes 142, and 142 is also sent to ApkManager as a card message on
	 * every down and up.
	 */
	private int getKeyCode(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			keyCode = 15;
			break;
		case KeyEvent.KEYCODE_BACK:
			keyCode = 142;
			if (smApkMgr != null)
				smApkMgr.CardMeesage(keyCode);
			break;
		}
		return keyCode;
	}

	/**
	 * A translated back key is swallowed while the download or unpack bar is shown. Otherwise the
	 * translated code goes to the framework and, while playing, to the player as a press (0).
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		keyCode = getKeyCode(keyCode);
		if (142 == keyCode && _tEProgressBar != null)
			return false;
		ret = super.onKeyDown(keyCode, event);

		if (m_createOK && m_player.isPlaying()) {
			m_player.PushKeyEvent(keyCode, 0);
		}
		return ret;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;
		int statickeycode = keyCode;
		keyCode = getKeyCode(keyCode);
		if (142 == keyCode && _tEProgressBar != null)
			return false;
		ret = super.onKeyUp(keyCode, event);

		if (m_createOK && m_player.isPlaying()) {
			m_player.PushKeyEvent(keyCode, 1);
		}
		// On back release, ApkManager gets SYS_MSG_GOBACK, except on the first release after
		// onPause, which only clears ispause.
		if (KeyEvent.KEYCODE_BACK == statickeycode && smApkMgr != null)
			if (!ispause)
				smApkMgr.sendCardStatus(ApkManager.SYS_MSG_GOBACK);
			else
				ispause = false;
		return ret;
	}

	private boolean sdmounted = false;
	private boolean isstarted = false;
	private boolean isFindFile = false;

	/**
	 * Checks storage and the system files. RunSystem calls check once on its own thread, and run
	 * is used only when that fails, repeating check every 50 ms.
	 */
	class CheckSd implements Runnable {
		private boolean _isRun = false;

		public boolean isRun() {
			return _isRun;
		}

		public boolean check() {
			_isRun = true;
			String sdcardstate = Environment.getExternalStorageState();
			File sdfile = new File("/sdcard/系统文件");
			// Storage counts as present when it is mounted or when the fixed system folder exists.
			// Once sdmounted is set it stays set, so check returns true from then on and the retry
			// loop ends, whether or not the files were complete.
			if (sdcardstate.equals("mounted") || sdfile.exists()) {
				sdmounted = true;
				createHideFolder();
				// Complete files send SD_CHECKED, which Receiver answers with onStart. Missing
				// files send PlayerStart, to drop the init dialog, and MISSFILE, to show the
				// error.
				if (ApkManager.CheckSystemFile(tempath)) {
					isFindFile = true;
					Sys_Dir tmpDir = Sys_Dir.getInstance();
					tmpDir.checkAndcreateSysDir();
					sendVideoMSG(SD_CHECKED);
				} else {
					sendVideoMSG("com.zallanor.sparkle.PlayerStart");
					sendVideoMSG(MISSFILE);
				}
			}

			_isRun = false;
			return sdmounted;
		}

		@Override
		public void run() {
			while (!check()) {
				try {
					Thread.sleep(50);
				} catch (Exception e) {
				}
			}
		}

	}

	private Drawable getDrawableFromFile(String path) {
		Drawable drawable = BitmapDrawable.createFromPath(path);
		return drawable;
	}

	private ProgressBar progressBar;

	private void createProgressBar() {
		if (progressBar != null) {
			progressBar = new ProgressBar(this);
			progressBar.setMax(100);
		}
	}

	private ProgressDialog proDialog = null; // 下载压缩包进度框
	private String password = "";

	/**
	 * Replaces any shown progress dialog with a new non-cancelable one, so proDialog refers to the
	 * dialog now on screen.
	 */
	private void createPorDialog(String title, String msg, int style,
			boolean indeterminate) {
		if (proDialog != null) {
			proDialog.dismiss();
		}
		proDialog = new ProgressDialog(this);
		proDialog.setProgressStyle(style);
		proDialog.setTitle(title);
		proDialog.setMessage(msg);
		proDialog.setIndeterminate(indeterminate);
		proDialog.setCancelable(false);
		proDialog.show();
	}

	private boolean needinsertcard = false;

	/**
	 * Shows a non-cancelable alert whose positive button acts on FunCallNum. -310 starts the
	 * download; -309, -307 and -306 exit; -308 re-checks storage and files on the UI thread, then
	 * starts the player or reports MISSFILE again; -305 reopens the same dialog while ApkManager
	 * still reports no card. Only -305 and -310 get a negative button, which exits. Any exception
	 * while building the dialog is ignored, and then no dialog appears.
	 */
	private void createDialog(String Lconfirm, String Lcancel, String popstr,
			int dialogType, int FunCallNum) {
		try {
			dialog = new AlertDialog.Builder(this);
			dialog.setTitle("温馨提示");
			dialog.setMessage(popstr);
			dialog.setCancelable(false);
			final int CallNum = FunCallNum;
			final int LDT = dialogType;
			final String LCon = Lconfirm;
			final String LCan = Lcancel;
			final String Lpop = popstr;
			dialog.setPositiveButton(Lconfirm,
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							switch (CallNum) {
							case -310: // HTTP_SYS_DG
								StartDownloadSysFile();
								break;
							case -309: // HTTP_SYS_ERR
							case -307: // SYS_CFG_ERR
							case -306: // SYS_PRO_ERR
								_this.sparkleExit();
								break;
							case -308: // SYS_CFM_CARD
								dialog.dismiss();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String sdcardstate = Environment
												.getExternalStorageState();
										File sdfile = new File(
												"/sdcard/系统文件");
										if (sdcardstate.equals("mounted")) {
											if (ApkManager
													.CheckSystemFile(tempath)) {
												isFindFile = true;
												sdmounted = true;
												checkDestroyed();
												if (!m_createOK)
													CreatePlayer();
												if (m_createOK) {
													m_player.StartPlayer();
													m_canvas.post(new Runnable() {
														public void run() {
															m_canvas.setVisibility(View.VISIBLE);
														}
													});
												}

											} else
												sendVideoMSG(MISSFILE);
										} else
											sendVideoMSG(MISSFILE);
									}

								});
								// Returns before the shared dismiss below, because this case
								// already dismissed the dialog.
								return;
							case -305: // SYS_NO_CARD
								if (smApkMgr.getCardStatus() >= 0) {
									isSdcard = true;
								} else {
									isSdcard = false;
								}
								if (!isSdcard)
									_this.createDialog(LCon, LCan, Lpop,
											LDT, CallNum);
								break;
							}

							dialog.dismiss();
						}

					});
			if (FunCallNum == SYS_NO_CARD || FunCallNum == HTTP_SYS_DG) {
				dialog.setNegativeButton(Lcancel,
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								_this.sparkleExit();
								dialog.dismiss();
							}
						});
			}
			dialog.create().show();
		} catch (Exception excep) {
		}
	}
	/**
	 * Player subclass whose CreateNativeObjects builds the helper objects and registers them by
	 * name. smApkMgr is assigned there, so it stays null until that method has run. The
	 * constructor also stores the context in the static mContext.
	 */
	private class mySparklePlayer extends SparklePlayer {
		private ApkManager mApkMgr;
		private ICommon mCother;

		public mySparklePlayer(Context ctx) {
			super(ctx);
			mContext = ctx;
		}

		@Override
		public void CreateNativeObjects(Context ctx) {
			CrashHandler.getInstance().init(ctx);
			mApkMgr = new ApkManager(ctx);
			mCother = new ICommon(ctx);
			smApkMgr = mApkMgr;
			News news = new News(ctx);
			OExame oExame = new OExame(ctx);
			// A card status at or above zero counts as a card being present.
			if (smApkMgr.getCardStatus() >= 0) {
				isSdcard = true;
			} else {
				isSdcard = false;
			}
			// The edit box and its completion button are wired to ApkManager for text entry.
			if (inputtext != null) {
				mApkMgr.initInput(inputtext, inputManager);
				if (inputBtn != null)
					inputBtn.setOnClickListener(mApkMgr.new OnClickComplete());
			}

			// These names are the keys the objects are registered under, so a name changed here
			// must match on the player side.
			RegisterNativeObject("mCother", mCother);
			RegisterNativeObject("mApkMgr", mApkMgr);
			RegisterNativeObject("news", news);
			RegisterNativeObject("oexame", oExame);
		}
	}

	/**
	 * Reacts to a state report by starting the base download, polling it through updateRunnable
	 * every 100 ms, and sending SHOW_DOWN_PROCESS so Receiver opens the horizontal progress
	 * dialog.
	 */
	class UpdateState implements Istate {

		public void state(int state, int typeID) {
			SystemInfo.downloadbase(_this);
			setTimeoutUpdate(100);
			sendVideoMSG("com.update.process");
		}

	}

	private class MaxLenFilter implements InputFilter {
		private int nMax = 50;

		public MaxLenFilter(int nMax) {
			this.nMax = nMax;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// characters still allowed after replacing the selected range
			int keep = nMax - (dest.length() - (dend - dstart));
			// keep is the room left once the replaced range is removed. With nMax 50 and 48
			// characters present, typing 5 gives keep 2, so only the first 2 are accepted.
			// Returning null accepts the input unchanged, and an empty string rejects it.
			if (keep <= 0)
				return "";
			if (keep >= end - start)
				return null;
			return source.subSequence(start, start + keep);
		}
	}

	/**
	 * Creates a hidden .zallanor folder in the plugin's media dir. mkdir creates only the last
	 * level, so the media dir itself must already exist.
	 */
	private static void createHideFolder() {
		String hidepath = PluginBuilder.Instance().plugin.getMediaDir()+"/.zallanor/";
		File tfile = new File(hidepath);
		if (!tfile.exists())
			tfile.mkdir();
	}

	/**
	 * Makes the dat folder and copies collect.db from assets once. An existing database is left as
	 * it is.
	 */
	private void copyDict() {
		File f = new File(AppDataPath + "dat");
		f.mkdir();
		String dbPath = AppDataPath + "collect.db";
		writeAssetFile(dbPath, "collect.db");
	}

	public static void ShowLog(String msg) {
		if (msg != null) {
			msg.isEmpty();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// The reported orientation is forced to landscape before the framework handles the change.
		newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;
		super.onConfigurationChanged(newConfig);
	}

	private boolean sysUnZip = true;
	/**
	 * Bytes expected and bytes written while unpacking. sysUZipTotalSize is set from the stored
	 * item when the download succeeds, and UnzipThread adds to sysUZipedSize as it writes.
	 */
	private long sysUZipTotalSize = 0;
	private long sysUZipedSize = 0;

	private TEProgressBar _tEProgressBar = null;
	private List<String> _assetSysList = null;

	/**
	 * Loads, once, the list of files that a complete system folder must contain, from assets.xml.
	 * Only the root's first child is read, and only if it is a text node. That text is split into
	 * lines, and a line is kept when it has a dot after its first character: a/b.dat is kept,
	 * while .nomedia or a bare folder name is not. A parse failure leaves the list empty.
	 */
	private void InitAssetSysList() {
		if (_assetSysList == null || _assetSysList.size() == 0) {
			_assetSysList = new ArrayList<String>();
			try {
				AssetManager assetManager = getAssets();
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();

				DocumentBuilder db = factory.newDocumentBuilder();
				InputStream inputStream = assetManager.open("assets.xml");
				Document doc = db.parse(inputStream);
				Element elmtInfo = doc.getDocumentElement();
				if (elmtInfo == null) {
					inputStream.close();
					return;
				}

				NodeList nodes = elmtInfo.getChildNodes();
				if (nodes == null) {
					inputStream.close();
					return;
				}

				int subLen = nodes.getLength();

				if (subLen > 0) {
					Node result = (Node) nodes.item(0);
					if (Node.TEXT_NODE == result.getNodeType()) {
						String[] arr = result.getNodeValue()
								.split("\n");
						String file;
						for (int i = 0, len = arr.length; i < len; i++) {
							file = arr[i];
							if (file != null && file.lastIndexOf(".") > 0)
								_assetSysList.add(file);
						}
					}
				}
				inputStream.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * True only when every listed name exists under savePath. An empty list gives false, so no
	 * folder counts as complete before InitAssetSysList has filled the list.
	 */
	private boolean checkSysAllExist(String savePath) {
		if (_assetSysList == null || _assetSysList.size() == 0)
			return false;
		int excount = _assetSysList.size();
		for (int i = 0, n = _assetSysList.size(); i < n; i++) {
			File nFile = new File(savePath + _assetSysList.get(i));
			if (!nFile.exists()) {
				excount--;
				break;
			}
		}
		return excount == _assetSysList.size();
	}

	private boolean _isUnZip = true;

	/**
	 * Lists candidate storage roots. Primary external storage comes first when it is mounted and
	 * writable, then further roots found in the output of the mount command, and as a last resort
	 * the primary path even if unusable. With nPassSysFile set, a read-only root is listed only if
	 * it already holds every system file, a check made through _this.
	 */
	public static List<String> getExtSDCardPaths(boolean nPassSysFile) {
		List<String> paths = new ArrayList<String>();
		String extFileStatus = Environment.getExternalStorageState();
		File extFile = Environment.getExternalStorageDirectory();
		if (extFileStatus.endsWith(Environment.MEDIA_MOUNTED)
				&& extFile.exists() && extFile.isDirectory()
				&& extFile.canWrite()) {
			paths.add(extFile.getAbsolutePath());
		}

		// scan the output of "mount" for further storage roots
		try {
			Runtime runtime = Runtime.getRuntime();
			Process process = runtime.exec("mount");
			InputStream is = process.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line = null;

			int mountPathIndex = 1;
			while ((line = br.readLine()) != null) {
				if (!line.contains("fat") && !line.contains("fuse")
						&& !line.contains("storage")) {
					continue;
				}
				if (line.contains("secure") || line.contains("asec")
						|| line.contains("firmware") || line.contains("shell")
						|| line.contains("obb")
						|| line.contains("legacy")
						|| line.contains("data")) {
					continue;
				}
				// Lines are split on single spaces. Field 1 is taken as the mount point and field
				// 3 as the option list, whose first comma-separated entry is compared with rw.
				String[] parts = line.split(" ");
				int length = parts.length;

				if (mountPathIndex >= length) {
					continue;
				}
				String rwmode = parts[3];
				String mountPath = parts[mountPathIndex];
				if (!mountPath.contains("/") || mountPath.contains("data")
						|| mountPath.contains("Data")) {
					continue;
				}

				File mountRoot = new File(mountPath);
				if (!mountRoot.exists() || !mountRoot.isDirectory()) {
					continue;
				}
				rwmode = rwmode.substring(0, rwmode.indexOf(","));

				// read-only mounts are only kept if they hold the system files
				if (!mountRoot.canWrite() && !rwmode.equals("rw")
						&& nPassSysFile
						&& !_this.checkSysAllExist(mountPath + APP_SYSTEM_DIR)) {
					continue;
				}
				// The primary root was already handled above.
				if (mountPath.equals(extFile.getAbsolutePath())) {
					continue;
				}
				// skip paths nested in or containing an already listed path
				boolean isExist = false;
				String tmpPath;
				// A root is dropped when it contains, or is contained in, an already listed path
				// as a substring. Example: /storage/sdcard0/ext is dropped once /storage/sdcard0
				// is listed.
				for (int i = 0; i < paths.size(); i++) {
					tmpPath = paths.get(i);
					int szlen = mountPath.length();
					int szplen = tmpPath.length();
					if (szlen > szplen) {
						if (mountPath.indexOf(tmpPath) > -1)
							isExist = true;
						else
							isExist = false;
					} else {
						if (tmpPath.indexOf(mountPath) > -1)
							isExist = true;
						else
							isExist = false;
					}
					if (isExist)
						break;
				}

				if (!isExist) {
					paths.add(mountPath);
				}

			}

		} catch (IOException e) {
		}
		if (paths.size() == 0) {
			paths.add(extFile.getAbsolutePath());
		}

		return paths;
	}

	private void SetLogText(String msg) {
		if (msg != null && !msg.isEmpty()) {
			logTxtView.setText(msg);
		}
	}

	private void ShowToast(String msg) {
		if (!WString.isEmpty(msg))
			Toast.makeText(_this, msg, 0).show();
	}

	/**
	 * Sets up once per activity object, guarded by m_canvas being null. It sizes the views from
	 * the screen, registers receivers, builds the views and opens ServerDB. In download mode it
	 * then either finds a complete system folder and runs the system, or starts the network check
	 * and download; without mounted storage it exits.
	 */
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		SparklePlayer.isDestroyed = false;
		mPkgName = "/data/data/" + getPackageName();
		AppDataPath = mPkgName + "/";
		if (m_canvas == null) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (PluginBuilder.Instance().plugin != null)
				PluginBuilder.Instance().plugin.setSystemUIVisibility(
						View.SYSTEM_UI_FLAG_FULLSCREEN, getWindow()
								.getDecorView(), this);

			_this = this;

			displayMaxX = m_width = screenWidth;
			displayMaxY = m_height = screenHeight;
			tempath = PluginBuilder.Instance().getSparkleVersion(m_width,
					m_height);
			m_createOK = false;
			reqtime = 0;
			InitSystemReceiver();

			InitSystemWidgets();

			StaticMethod.setProName(getString(R.string.app_name));
			ServerInfoHelper sif = new ServerInfoHelper(this.getApplicationContext());
			ServerDB = sif.getWritableDatabase();
			try {
				// The last tbl_zip row decides sysUnZip: an ID_UZIP of 1 clears it. A failed query
				// leaves sysUnZip true.
				Cursor cursor = ServerDB.rawQuery("select * from tbl_zip", null);
				while (cursor.moveToNext()) {
					sysUnZip = cursor.getInt(1) != 1;
				}
				cursor.close();
			} catch (Exception ex) {
				sysUnZip = true;
			}

			if (!APK_ASSET_DIR.isEmpty()) {
				String sdcardState = Environment.getExternalStorageState();
				if (sdcardState.equals("mounted")) {
					InitAssetSysList();
					SYS_LIB_HEADER = "lib";
					String sPath = "";
					List<String> mlist = getExtSDCardPaths(true);
					int pIndex = mlist.size();
					// Candidates are tried from last to first. Example: with a primary and a
					// removable root, a complete folder on the removable root wins.
					while (pIndex > 0) {
						pIndex--;
						if (checkSysAllExist(mlist.get(pIndex)
								+ APP_SYSTEM_DIR)) {
							sPath = mlist.get(pIndex)
									+ APP_SYSTEM_DIR;
							break;
						}
					}
					ShowLog("SparkleHome==" + sPath);
					if (!sPath.isEmpty()) {
						ShowLog("SparkleHome ERR ==" + sPath);
						APK_ASSET_DIR = sPath;
						RunSystem();
					} else {
						ShowLog("SparkleHome OK ==" + sPath);
						CheckNetConnection();
					}
				} else {
					Toast.makeText(this, "系统无法使用,请先断开USB连接!", 0).show();
					sparkleExit();
				}
			} else {
				RunSystem();
			}

		}
	}
	private boolean isShowNetErrDlg = false;
	private boolean isSetNetIntent = false;
	private boolean isResumeConned = false;

	/**
	 * Decides whether a download can start. An available active network, a connected mobile
	 * network or a connected Wi-Fi network each count. Without any of these, it shows at most one
	 * dialog at a time, which either opens the settings screen (onResume checks again on return)
	 * or exits. With one, it calls StartSystem.
	 */
	private void CheckNetConnection() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		boolean szConnection = (null == networkInfo ? false : networkInfo
				.isAvailable());
		if (szConnection)
			ShowToast("当前的网络连接可用");
		else
			ShowToast("当前的网络连接不可用");

		NetworkInfo.State state;
		try {
			state = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
					.getState();
			if (NetworkInfo.State.CONNECTED == state) {
				ShowToast("已连接GPRS(建议在使用WIFI情况下下载)！");
				szConnection = true;
			}
		} catch (Exception excep) {
		}

		state = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.getState();
		if (NetworkInfo.State.CONNECTED == state) {
			ShowToast("已连接WIFI");
			szConnection = true;
		}

		if (!szConnection) {
			ShowLog("SparkleHome OK 1 ==" + isShowNetErrDlg);
			if (!isShowNetErrDlg) {
				isShowNetErrDlg = true;
				AlertDialog.Builder builder = new AlertDialog.Builder(_this);
				builder.setMessage("未找到系统运行文件,需要网络下载.请保持网络畅通!")
						.setTitle("设置网络")
						.setIcon(R.drawable.icon_settings)
						.setCancelable(false)
						.setNegativeButton("设置网络",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										startActivityForResult(new Intent(
												Settings.ACTION_SETTINGS), 1);
										isShowNetErrDlg = false;
										isSetNetIntent = true;
										isResumeConned = true;
									}
								})
						.setPositiveButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								isShowNetErrDlg = false;
								sparkleExit();
								dialog.dismiss();
							}
						});
				AlertDialog aldialog = builder.create();
				aldialog.show();
			}
		} else
			StartSystem();

	}

	/**
	 * Runs only while dSysFileItem is null. It takes the first candidate root as the system folder
	 * and looks in tbl_sys for a stored download of the .tmp archive. A stored row resumes status
	 * polling at once; otherwise a spinner waits. In both cases HostRunnable then fetches the host
	 * config, and its broadcast decides whether to prompt, reset or carry on.
	 */
	private void StartSystem() {
		ShowLog( "SparkleHome StartSystem 0 ==");
		if (dSysFileItem == null) {
			ShowLog( "SparkleHome StartSystem 1 ==");
			List<String> mlist = getExtSDCardPaths(true);
			APK_ASSET_DIR = mlist.get(0) + APP_SYSTEM_DIR;
			downloadManager = new DownLoadManager(_this);
			Cursor cursor = null;
			try {
				String localPath = APK_ASSET_DIR + SYS_ZIP_NAME + ".tmp"; // 下载/解压目标
				cursor = ServerDB.rawQuery(
						"select * from tbl_sys where DownloadLUrl=? limit 1;",
						new String[] { localPath });
				String _downloadID;
				String _httpurl;
				String _localurl;
				String _md5;
				int _size;
				int _usize;
				String _vName;

				// Columns are read by position: 0 id, 1 url, 2 local path, 3 md5, 4 size, 6
				// unpacked size and 7 version. StartDownloadSysFile's insert writes them in that
				// order.
				while (cursor.moveToNext()) {
					_downloadID = cursor.getString(0);
					_httpurl = cursor.getString(1);
					_localurl = cursor.getString(2);
					_md5 = cursor.getString(3);
					_size = cursor.getInt(4);
					_usize = cursor.getInt(6);
					_vName = cursor.getString(7);
					ShowLog( "SparkleHome StartSystem 3 ==" + _httpurl);
					dSysFileItem = new DownloadSysFileItem(_downloadID,
							_httpurl, _localurl, _md5, _vName, _size, _usize);
				}
			} catch (Exception ex) {
			} finally {
				if (cursor != null)
					cursor.close();
			}

			if (dSysFileItem != null) {
				QueryDownloadSysStatus(dSysFileItem.getDownloadID(),
						dSysFileItem.getHttpUrl(), dSysFileItem.getLocalUrl());
			} else {
				createPorDialog("温馨提示",
						"正在获取应用数据路径，请稍等 ... ...",
						ProgressDialog.STYLE_SPINNER, false);
			}
			new Thread(new HostRunnable()).start();
		}
	}

	/**
	 * Fetches the host config on a worker thread and parses it into entries holding http, md5,
	 * version, size and uzipsize. The app name string selects which config file is requested. The
	 * entry whose version equals this app's version name is used, or the first entry when none
	 * matches.
	 */
	class HostRunnable implements Runnable {

		@Override
		public void run() {
			String HOST_CONFIG ="http://config.example/config/";
			String domain = "ajsys.xml";
			String szAppName = _this.getString(R.string.app_name);
			if(szAppName.equals("智能教学平台"))
				domain = "aznjxsys.xml";
			else if(szAppName.equals("联想家教通"))
				domain = "aLenovo.xml";
			else if(szAppName.equals("联通家教通"))
				domain = "aChinaUnicom.xml";
				
			domain 	= HOST_CONFIG + domain;
			ShowLog( "SparkleHome HostRunnable 0 =="
					+ domain);
			// Result codes: 0 means parsed, -2 an empty list, -4 another IO failure. -3 remains
			// for a refused connection, which is caught before the broader IOException.
			int hostType = -3;
			HttpURLConnection conn;
			try {
				URL url = new URL(domain);
				conn = (HttpURLConnection) url.openConnection();
				InputStream input = conn.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(
						input));
				StringBuffer sb = new StringBuffer();

				// Lines are joined without separators, so the parser sees the whole document as
				// one line.
				do {
					String line = in.readLine();
					if (line == null)
						break;
					sb.append(line);

				} while (true);

				List<HashMap> hostlist = HostConfig.parseHostXml(sb
						.toString());
				if (hostlist != null && !hostlist.isEmpty()) {
					int hostIndex = 0;
					String vname = AppInfo.getVersionName(_this);
					if (vname != null && !vname.isEmpty()) {
						int hlen = hostlist.size();
						for (int i = 0; i < hlen; i++) {
							if (vname.equals(hostlist.get(i).get("version"))) {
								hostIndex = i;
								break;
							}
						}
					}
					DownloadHashMap = hostlist.get(hostIndex);
					hostType = 0;
				} else {
					hostType = -2;
				}
			} catch (ConnectException excep) {
			} catch (IOException e) {
				hostType = -4;
			}

			ShowLog( "SparkleHome HostRunnable 1 =="
					+ hostType);
			Intent intent = new Intent();
			// With a stored download, any difference in md5, url, size or version from the config
			// requests a fresh download. Without one, Receiver gets hostType so it can prompt or
			// report the error.
			if (dSysFileItem != null) {
				ShowLog( "SparkleHome HostRunnable 2 =="
						+ hostType);
				if (DownloadHashMap != null) {
					String _Http = DownloadHashMap.get("http").toString();
					String _MD5 = DownloadHashMap.get("md5").toString();
					String _Version = DownloadHashMap.get("version").toString();
					int _Size = Integer.valueOf(DownloadHashMap.get("size")
							.toString());

					ShowLog( "SparkleHome HostRunnable 3 =="
							+ dSysFileItem.getHttpUrl());
					if (!(dSysFileItem.getFileMD5().equals(_MD5)
							&& dSysFileItem.getHttpUrl().equals(_Http)
							&& dSysFileItem.getTotalSize() == _Size && dSysFileItem
							.getVersionName().equals(_Version))) {
						
						intent.setAction(HTTP_SYSTEMFILE_RESETDOWNLOAD);
					}

				}
			} else {
				intent.putExtra("hostType", hostType);
				intent.setAction(HTTP_SYSTEMFILE_GET);
			}
			sendBroadcast(intent);

		}
	}

	/**
	 * 查询下载文件
	 * @param szDHMap
	 */
	private void QueryDownloadSysFile(HashMap szDHMap) {
		String Http = szDHMap.get("http").toString();

		if (Http != null && !Http.isEmpty()) {
			String localPath = APK_ASSET_DIR + SYS_ZIP_NAME + ".tmp"; // 下载/解压目标

			// A leftover download for the same url and target is removed before asking.
			// getDownloadID reports that none exists as -1.
			String DownloadID = downloadManager.getDownloadID(Http, localPath);
			if (!DownloadID.equals("-1"))
				downloadManager.remove(DownloadID);

		}

		ShowQueryDownloadFile(szDHMap);
	}

	/**
	 * ShowQueryDownloadFile
	 * @param szDHMap
	 */
	private void ShowQueryDownloadFile(HashMap szDHMap) {
		int size = Integer.valueOf(szDHMap.get("size").toString());
		String StrSize = String.format("%.2f", (float) size
				/ (float) (1024 * 1024)) + " MB";
		int szType =ApkManager.getNetWorkType(_this);
		String NetType = "";
		// Network codes 0, 1 and 9 from ApkManager map to their labels; any other code shows the
		// generic label.
		switch(szType){
			case 0:
				NetType = "GPRS";
				break;
			case 1:
				NetType = "WIFI";
				break;
			case 9:
				NetType = "网线接入";
				break;
			default:
				NetType = "其他";
				break;
		}
		String confirmText = "当前网络连接类型: " + NetType+ "\n下载应用数据大小为: "
				+ StrSize + "\n是否下载?";

		String msg = "当前网络连接类型: " + NetType+"\n\n精彩即将呈现，首次使用需下载数据包，点击下载吧！";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The negative button starts the download and the positive one exits; both close the
		// dialog.
		builder.setTitle("温馨提示").setMessage(msg).setCancelable(false)
				.setNegativeButton("下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						StartDownloadSysFile();
						dialog.cancel();
					}
				}).setPositiveButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								sparkleExit();
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shows a fresh download bar and starts a DownloadRunnable for the given download. The
	 * previous poller is stopped first, so only the newest one keeps polling.
	 */
	private void QueryDownloadSysStatus(String szID
			, String HttpUrl
			, String LocalUrl) {
		if (_tEProgressBar != null) {
			_tEProgressBar.setQuitAppButtonVisible(false);
			_tEProgressBar.dismiss();
			_tEProgressBar = null;
		}
		if (_this != null) {
			_tEProgressBar = TEProgressBar.createDialog(_this);
			_tEProgressBar.setCanceledOnTouchOutside(false);
			_tEProgressBar.setMaxCount(100);
			_tEProgressBar.setProgress(0);
			_tEProgressBar.setMessage("正在下载应用数据，请稍等 ... ...");
			_tEProgressBar.setQuitAppButtonVisible(true);
			_tEProgressBar.show();
		}
		
		if (downloadRunnable != null)
			downloadRunnable.stop();
		downloadRunnable = new DownloadRunnable(szID ,HttpUrl ,LocalUrl);
		new Thread(downloadRunnable).start();

	}
	
	private DownloadRunnable downloadRunnable = null;

	/**
	 * Polls the download every 800 ms until it succeeds or fails, and reports each state by
	 * broadcast. An empty argument leaves isRun false, so run returns at once. A null result
	 * simply waits for the next poll.
	 */
	class DownloadRunnable implements Runnable{ 
		
		String DownloadID = "";
		String HttpUrl = "";
		String LocalUrl = "";
		boolean isRun = true;
		public DownloadRunnable(String szID
				, String szHttpUrl
				, String szLocalUrl) {
			DownloadID = szID;
			HttpUrl = szHttpUrl;
			LocalUrl = szLocalUrl;
			
			if(szID == null || szID.isEmpty())
				isRun = false;
			if(szHttpUrl == null || szHttpUrl.isEmpty())
				isRun = false;
			if(szLocalUrl == null || szLocalUrl.isEmpty())
				isRun = false;
				
		}
		public void stop() {
			isRun = false;
		} 
		@Override
		public void run() {

			while (isRun) {
				Result result = downloadManager
						.queryDownloadStatus(DownloadID);
				if (result != null) {
					Intent intent = new Intent();
					switch (result.getStatus()) {
					case DownloadManager.STATUS_PENDING:
					case DownloadManager.STATUS_RUNNING:
					case DownloadManager.STATUS_PAUSED: {
						intent.putExtra("downloadedbyte", result.getBytesDL());
						intent.setAction(UPDATE_PROGRESS_DOWNLOAD);
						sendBroadcast(intent);
						break;
					}
					case DownloadManager.STATUS_SUCCESSFUL: {
						// On success, the archive must fit once unpacked. The free space of the
						// volume holding the system folder, found by cutting APP_SYSTEM_DIR off
						// APK_ASSET_DIR, is compared with the stored unpacked size; -1 means the
						// space could not be read.
						sysUZipTotalSize = dSysFileItem.getUZipSize();

						long fspace = StaticMethod.getPathFreeSpace(
								APK_ASSET_DIR.substring(0, APK_ASSET_DIR.indexOf(APP_SYSTEM_DIR)));
						if (fspace == -1)
							intent.setAction(DISK_SPACE_ERR);// 获取空间大小接口异常
						else if (fspace < sysUZipTotalSize) {
							// The shortfall is shown in the dialog. Example: 300 MB needed with
							// 250 MB free shows 50.00 MB.
							long szValue = sysUZipTotalSize - fspace;
							String StrSize = String.format("%.2f",
									(float) szValue / (float) (1024 * 1024))
									+ " MB";
							intent.putExtra("freespace", StrSize);
							intent.setAction(DISK_SPACE_UNENOUGH);
						} else {
						
							File file;
							// The .tmp suffix is dropped by renaming, and the md5 check then runs
							// on the renamed file.
							String nurl = LocalUrl;
							file = new File(LocalUrl);
							if(file.exists()){
								nurl = nurl.substring(0,nurl.lastIndexOf(".tmp"));
								File nfile = new File(nurl);
								file.renameTo(nfile);
							}
							if (ApkManager.checkMd5(nurl, dSysFileItem.getFileMD5()) != 1) { // damaged or altered: fetched again
								downloadManager.remove(DownloadID);
								intent.setAction(HTTP_SYSTEMFILE_RESETDOWNLOAD);
								sendBroadcast(intent);
								isRun = false;
								break;
							}
							// Marks the row finished with status 8 and stores the final path
							// without .tmp, matching the row by url. StartSystem looks rows up by
							// the .tmp path, so a finished row is not resumed.
							String updateSQL = "update tbl_sys set DownloadStatus=8,";
							updateSQL += "DownloadLUrl=?,";
							updateSQL += "DownloadFTime=? where ";
							updateSQL += "DownloadUrl=?;";
							ServerDB.execSQL(updateSQL, new Object[] { nurl,
									StaticMethod.getFormatTimeStamp("yyyy-MM-dd HH:mm:ss"),
									HttpUrl });

							intent.setAction(HTTP_SYSTEMFILE_DOWNLOADED);// 下载完成
							downloadManager.remove(DownloadID);
						}
						sendBroadcast(intent);
						isRun = false;
						break;
					}
					// A failed download is discarded and restarted through
					// HTTP_SYSTEMFILE_RESETDOWNLOAD.
					case DownloadManager.STATUS_FAILED:
						downloadManager.remove(DownloadID);
						intent.setAction(HTTP_SYSTEMFILE_RESETDOWNLOAD);// 重新下载系统压缩包
						sendBroadcast(intent);
						isRun = false;
						break;
					}

				}
				try {
					Thread.sleep(800);
				} catch (Exception excep) {
				}
			}
		}
	}

	/**
	 * Starts a clean download of the archive described by DownloadHashMap, which HostRunnable must
	 * already have set. Old final and .tmp files and their download records are deleted first. The
	 * .tmp path is then queued, and tbl_sys and dSysFileItem are updated before polling starts.
	 * The loop body runs only once either way.
	 */
	private void StartDownloadSysFile() {
		String Http = DownloadHashMap.get("http").toString();
		String MD5 = DownloadHashMap.get("md5").toString();
		String Version = DownloadHashMap.get("version").toString();
		int Size = Integer.valueOf(DownloadHashMap.get("size").toString());
		int USize = Integer.valueOf(DownloadHashMap.get("uzipsize").toString());
		String localPath = APK_ASSET_DIR + SYS_ZIP_NAME; // 下载/解压目标
		File file = new File(localPath);
		if (file.exists())
			 file.delete();
		 downloadManager.deleteByFileName(localPath);
		localPath += ".tmp";
		 file = new File(localPath);
		if (file.exists())
			 file.delete();
		 downloadManager.deleteByFileName(localPath);

		while (true) {
			// A null or empty id means the download could not be queued, and an exit dialog is
			// shown instead.
			String szID = downloadManager.downLoad(Http, localPath);
			if (szID != null && !szID.isEmpty()) {
				String tmpSQL = "";
				Object[] sqlArgs;
				String timeStamp = StaticMethod
						.getFormatTimeStamp("yyyy-MM-dd HH:mm:ss");

				// An existing item's row is updated in place, matched by the .tmp path, and its
				// old download is removed. Otherwise a new row is inserted with status 1 and 0 in
				// the sixth column.
				if (dSysFileItem != null) {
					downloadManager.remove(dSysFileItem.getDownloadID());

					tmpSQL = "update tbl_sys set ";
					tmpSQL += "DownloadID=" + szID+",";
					tmpSQL += "DownloadUrl=?,";
					tmpSQL += "DownloadMD5=?,";
					tmpSQL += "DownloadVersion=?,";
					tmpSQL += "DownloadTSize="+Size+",";
					tmpSQL += "DownloadUSize="+USize+",";
					tmpSQL += "DownloadStatus=1,";
					tmpSQL += "DownloadCTime=?,";
					tmpSQL += "DownloadFTime=?";
					tmpSQL += " where DownloadLUrl=?;";
					sqlArgs = new Object[] { Http, MD5, Version, timeStamp,
							timeStamp, localPath };

					dSysFileItem.setDownloadID(szID);
					dSysFileItem.setHttpUrl(Http);
					dSysFileItem.setLocalUrl(localPath);
					dSysFileItem.setFileMD5(MD5);
					dSysFileItem.setTotalSize(Size);
					dSysFileItem.setUZipSize(USize);
					dSysFileItem.setVersionName(Version);

				} else {
					ShowLog("SparkleHome StartDownloadSysFile 0 ==" + Http);
					dSysFileItem = new DownloadSysFileItem(szID, Http,
							localPath, MD5, Version, Size, USize);
					tmpSQL = "insert into tbl_sys values(";
					tmpSQL += szID+",";
					tmpSQL += "?,?,?,";
					tmpSQL += Size+",";
					tmpSQL += 0+",";
					tmpSQL += USize+",";
					tmpSQL += "?,";
					tmpSQL += 1+",";
					tmpSQL += "?,?);";
					sqlArgs = new Object[] { Http, localPath, MD5, Version,
							timeStamp, timeStamp };
				
				}
				ServerDB.execSQL(tmpSQL, sqlArgs);

				// Polling starts with the new id, and success or failure arrives as broadcasts.
				QueryDownloadSysStatus(szID, Http, localPath);
				break;
			} else {
				createDialog("确定", "", "下载应用数据失败，请退出后重新进入。", 0, HTTP_SYS_ERR);
				break;
			}
		}
	}

	/**
	 * Unpacks the downloaded archive into its folder, writing only files that do not exist yet and
	 * reporting progress after each buffer. Success records a row in tbl_zip and deletes the
	 * archive. The outcome is broadcast from finally, with msg holding the failure text or null.
	 */
	class UnzipThread implements Runnable {
		private static final int BUFF_SIZE = 8192; // 解压的缓冲区大小 8192
		private static final boolean isShowLog = false;
		private boolean isDebug = false;
		private String UnzipPath = ""; // 要解压的文件路径
		private String FolderPath = ""; // 保存文件夹的路径
		private String FileName = ""; // 文件名
		private String DownloadID = ""; // 关联的下载标识

		public UnzipThread(String szDid, String szSavePath, String szFileName) {
			if (isDebug) {
				szFileName = "test.zip";
				szSavePath = "/mnt/sdcard/";
			}

			if (szSavePath == null)
				szSavePath = "";
			if (!szSavePath.equals("")) {
				szSavePath = szSavePath.replace("//", "/");
			}
			DownloadID = szDid;
			FileName = szFileName;
			UnzipPath = szSavePath == null ? "" : szSavePath
					+ (szFileName == null ? "" : szFileName);

			// Example: a save path of /mnt/sd/x/ gives an UnzipPath of /mnt/sd/x/ajsys.zip and a
			// FolderPath of /mnt/sd//x. The replace on desPath and getCanonicalPath collapse the
			// double slash.
			if (!szSavePath.equals("")) {
				if (szSavePath.charAt(szSavePath.length() - 1) == '/')
					szSavePath = szSavePath.substring(0, szSavePath.length() - 1);
				int szIndex = szSavePath.lastIndexOf("/");
				String header = szSavePath.substring(szIndex, szSavePath.length());
				szSavePath = szSavePath.substring(0, szSavePath.lastIndexOf("/") + 1);
				szSavePath += header;
			}
			FolderPath = szSavePath + (isDebug ? "tmp" : "");

		}

		/**
		 * Compares canonical paths, so entry names whose resolved path lies outside FolderPath are
		 * skipped. The trailing separator stops /a/bc from passing as inside /a/b.
		 */
		private boolean isInsideFolder(File file) throws IOException {
			String base = new File(FolderPath).getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}

		
		public void run() {
			if (FolderPath.equals(""))
				return;
			if(_isUnZip)
				_isUnZip = false;
			String unzipStart, unzipDone, unzipFail = null;
			try {
				File zipFile = new File(UnzipPath);
				if (!zipFile.exists()) {
					return; // 指定的文件不存在
				}
				unzipStart = "文件:" + FileName + "正在解压...";
				File desDir = new File(FolderPath);
				if (!desDir.exists()) {
					desDir.mkdirs();
				}
				// The zip library decodes entry names as GBK, and each name is then re-read from
				// its GBK bytes as gb2312.
				ZipFile zf = new ZipFile(zipFile, "gbk");
				Enumeration<?> entries = zf.getEntries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = ((ZipEntry) entries.nextElement());
					InputStream in = zf.getInputStream(entry);
					String szName = new String(entry.getName().getBytes("GBK"), "gb2312");
					String desPath = FolderPath + File.separator + szName;
					desPath = desPath.replace("//", "/");
					File desFile = new File(desPath);
					if (!isInsideFolder(desFile)) {
						in.close();
						continue;
					}
					if (entry.isDirectory()) // 目录项
					{
						if (!desFile.exists())
							desFile.mkdirs();
						in.close();
						continue;
					}
					// Files already present are kept, so a second run only adds what is missing.
					if (!desFile.exists()) { // 目标文件不存在新建
						File parent = desFile.getParentFile();
						if (!parent.exists())
							parent.mkdirs();
						// 写文件流
						FileOutputStream fileOut = null;
						InputStream inputStream = null;
						try {
							byte[] buffer = new byte[BUFF_SIZE];
							inputStream = zf.getInputStream(entry);

							int realLength;
							fileOut = new FileOutputStream(desFile);

							while ((realLength = inputStream.read(buffer)) > 0) {

								fileOut.write(buffer, 0, realLength);
								// Every buffer of up to 8192 bytes adds to the shared total and
								// sends UPDATE_PROGRESS_ZIP. Example: a 60 MB archive sends at
								// least 7,680 broadcasts.
								sysUZipedSize += realLength;

								Intent intent = new Intent();
								intent.setAction(UPDATE_PROGRESS_ZIP);
								sendBroadcast(intent);
							}
						} finally {
							if (fileOut != null)
								fileOut.close();
							if (inputStream != null)
								inputStream.close();
						}
					}
					in.close();
				}
				unzipDone = "文件:" + FileName + "解压成功.";
				zipFile.delete();
			} catch (Exception eex) {
				unzipFail = "文件:" + FileName + "解压失败.";
			} finally {
				// finally runs on every exit path, including the early return when the archive is
				// missing, so Receiver always gets a result.
				_isUnZip = true;
				if (unzipFail == null)
					ServerDB.execSQL("insert into tbl_zip (ID,ID_UZIP,ID_Name) values(null,1,'SystemData.zip');");
				Intent intent = new Intent();
				intent.setAction(unzipFail == null ? UPDATE_UNZIPSYS_COMPLETE : UPDATE_UNZIPSYS_FAILED);
				intent.putExtra("msg", unzipFail);
				sendBroadcast(intent);
				
			}
		}
	}
}
