/*
 * Screen that asks native code to unregister this device, using the WiFi MAC address as its ID,
 * and retries when the answer is not recognised. A click on the unregister button checks the
 * network and the ID, shows a progress dialog and schedules mHideRunnable. That runnable calls
 * UnRegister on a worker thread and passes the code to NotiyMessage on the handler's thread, which
 * either shows a result dialog or schedules the next attempt. Static fields carry the state
 * between those static callbacks and the instance. Closing the progress dialog and re-enabling the
 * button go through a HIDE_PROGRESS broadcast handled by mReceiver.
 */
package com.zallanor.unregister;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zallanor.devinfo.Dev_MountInfo;
import com.zallanor.sparklehome.R;

import java.io.File;

public class LogoActivity extends Activity {
	// Load the native libraries when the class is loaded.
	static {
		// Both libraries are loaded before any native method below can be called.
		System.loadLibrary("cthore");
		System.loadLibrary("unreg");
	}

	/**
	 * Set in onCreate; every static method here goes through it, so they rely on onCreate having
	 * run.
	 */
	private static LogoActivity _this = null;
	private static String quit_query_str = "是否退出当前应用?";
	private static WifiManager mWifiManager;
	private static WifiInfo mWifiInfo;
	private static String equmentID = "";
	/**
	 * Counts retries after unrecognised codes; with a maximum of 10, one click makes at most 11
	 * UnRegister calls.
	 */
	private static int unregCount = 0;
	private static int unregMaxCount = 10;
	/**
	 * False once the retries are used up, which makes the next mHideRunnable run report failure
	 * instead of calling the server.
	 */
	private static boolean ThreadRun = true;
	private static Thread myThread = null;
	static ProgressDialog mPdlg = null;
	private static String HIDE_PROGRESS = "HIDE_PROGRESS";
	private static String SHOW_PROGRESS = "SHOW_PROGRESS";

	private Dev_MountInfo dev = null;
	private AlertDialog.Builder dialog = null;
	private TextView reg_txt = null;
	private static Button reg_btn = null;

	private Thread mThread = null;
	private boolean isThreadShow = false;

	/**
	 * Built with the looper of the thread that initialises the class, and both the retries and
	 * NotiyMessage run on that looper.
	 */
	static Handler mHideHandler = new Handler();
	/**
	 * Starts one unregister attempt, whose answer is handled on the thread that owns mHideHandler;
	 * once ThreadRun is false the retries are used up, so it only resets and reports.
	 */
	static Runnable mHideRunnable = new Runnable() {
		public void run() {

			if (ThreadRun) {
				new Thread(new Runnable() { // the server is asked off the UI thread, its answer shown on it
					public void run() {
						// Blocking native call; its return code picks the branch taken in
						// NotiyMessage.
						final int ret = UnRegister(equmentID);
						mHideHandler.post(new Runnable() {
							public void run() {
								NotiyMessage(ret);
							}
						});
					}
				}).start();
			} else
				resetUnregCount();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.logo);
		// Called before the other native calls in this class, including getCustomID just below.
		setPath("/data/data/com.zallanor.sparklehome/.zallanor/");

		_this = this;
		mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		mWifiInfo = mWifiManager.getConnectionInfo();

		IntentFilter inf = new IntentFilter(HIDE_PROGRESS);
		// The broadcast from resetUnregCount carries no category, and Android only requires an
		// intent's own categories to be in the filter, so it still matches.
		inf.addCategory(HIDE_PROGRESS);
		inf.addCategory(SHOW_PROGRESS);
		registerReceiver(mReceiver, inf);

		// An empty or null result makes the unregister button show an error instead of starting.
		equmentID = getWiFiMacAddress();
		reg_txt = (TextView) findViewById(R.id.reg_txt);
		reg_txt.setText("当前客户ID:" + getCustomID());

		// add unreg button
		reg_btn = (Button) findViewById(R.id.reg_btn);
		reg_btn.setTextSize(20f);
		reg_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int isCon = getNetManager();
				// getNetManager returns 1 only when some network is available or connected.
				if (1 != isCon) {
					_this.createDialog("请先连接网络!", "warning");
				} else {
					/* 弹出基本的进度条样式 */
					unregCount = 0;
					if ((equmentID == null) || (equmentID.equals("")))
						_this.createDialog("获取机器信息失败", "warning");
					else {
						if (isThreadShow) {
							// stop old thread and start with a new thread
							stopProThread();
							startProThread();
						} else {
							mPdlg = ProgressDialog.show(_this, "请稍等",
									"正在进行反注册... ...");
							ThreadRun = true;
						}
						// The first attempt starts after 50 ms; the button stays disabled until
						// mReceiver gets HIDE_PROGRESS.
						delayedHide(50);
						reg_btn.setEnabled(false);
					}
				}
			}
		});

		// add quit button
		Button quit_btn = (Button) findViewById(R.id.quit_btn);
		quit_btn.setTextSize(20f);
		quit_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_this.createDialog(quit_query_str, "query");
			}
		});
	}

	private void startProThread() {
		try {
			mThread = new Thread(new proThread());
			Looper.prepare();
			mThread.start();
		} catch (Exception e) {
		}
	}

	private void stopProThread() {
		if (null != mPdlg) {
			mPdlg.hide();
			mPdlg.dismiss();
		}

		if (null != mThread) {
			try {
				mThread.join();
				mThread = null;
			} catch (Exception e) {
			}
		}
	}

	class proThread implements Runnable {

		public void run() {
			/* 弹出基本的进度条样式 */
			{
				mPdlg = ProgressDialog.show(_this, "请稍等", "正在进行反注册... ...");
				ThreadRun = true;
			}

		}
	}

	/**
	 * Returns 1 if the active network is available or network type 0 or 1 reports CONNECTED, else
	 * 0; an exception while reading type 0 sets it back to 0, and type 1 can then raise it again.
	 */
	public int getNetManager() {
		int netType = 0;
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			boolean available = networkInfo.isAvailable();
			if (available) {
				netType = 1;
			}

		}

		try {
			android.net.NetworkInfo.State state = connManager.getNetworkInfo(0).getState();
			if (NetworkInfo.State.CONNECTED == state) {
				netType = 1;
			}
		} catch (Exception e) {
			netType = 0;
		}

		android.net.NetworkInfo.State state = connManager.getNetworkInfo(1).getState();
		if (NetworkInfo.State.CONNECTED == state) {
			if (netType != 1)
				netType = 1;
		}
		return netType;
	}

	private void setupApk(String filename) {
		File tfile = new File(filename);

		if (tfile.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(
					Uri.fromFile(new File(filename)),
					"application/vnd.android.package-archive");
			startActivity(intent);
		}

	}

	private void createDialog(String popstr, String type) {
		try {

			// Builds a fresh builder on every call, so each message opens its own dialog.
			dialog = new AlertDialog.Builder(this);
			dialog.setTitle("温馨提示");
			dialog.setMessage(popstr);
			final String pop = popstr;

			dialog.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Only the quit question and the unreg_succ_str resource text make the
							// OK button end the app; any other message just closes the dialog.
							if (pop.equals(quit_query_str)
									|| pop.equals(_this
											.getString(R.string.unreg_succ_str))) {

								// Starts as this process's pid; the first other process with the
								// name below replaces it, so that process is killed instead.
								int _pid = android.os.Process.myPid();
								ActivityManager mActivityManager = (ActivityManager) _this
										.getSystemService(ACTIVITY_SERVICE);
								String appProcessName = "com.zallanor.unregister";

								for (android.app.ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
										.getRunningAppProcesses()) {
									if (appProcess.processName
											.equals(appProcessName)
											&& _pid != appProcess.pid) {
										_pid = appProcess.pid;
										break;
									}

								}

								dialog.dismiss();
								LogoActivity.this.finish();
								android.os.Process.killProcess(_pid);
								return;
							}

						}
					});
			// Only the "query" type gets a cancel button.
			if (type.equals("query"))
				dialog.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});
			dialog.show();
		} catch (Exception e) {
		}

	}

	// Reads the WiFi MAC address, switching WiFi on temporarily if needed
	public String getWiFiMacAddress() {
		// Stays empty if reading the address throws.
		String macAddress = "";

		boolean isOpen = checkWifiOpen();

		if (isOpen == false)
			openWifi();

		try {
			mWifiInfo = mWifiManager.getConnectionInfo(); // read after the radio is on
			macAddress = mWifiInfo.getMacAddress();
		} catch (Exception e) {
		}

		// WiFi is switched back off only when this method was the one that switched it on.
		if (isOpen == false)
			closeWifi();
		return macAddress;

	}

	private boolean checkWifiOpen() {
		boolean isopen = false;
		try {
			int wifistatus = mWifiManager.getWifiState();

			// A radio that is still enabling already counts as open.
			if (mWifiManager.WIFI_STATE_ENABLING == wifistatus
					|| mWifiManager.WIFI_STATE_ENABLED == wifistatus)
				isopen = true;
			else
				isopen = false;
		} catch (Exception e) {
			isopen = false;
		}
		return isopen;
	}

	private void openWifi() {
		try {
			mWifiManager.setWifiEnabled(true);
		} catch (Exception e) {

		}
	}

	private void closeWifi() {
		try {
			mWifiManager.setWifiEnabled(false);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (mPdlg != null)
			mPdlg.dismiss();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	// print result of uregister
	public static void NotiyMessage(int msg) {
		// Set true first so that resetUnregCount, called from the final branches, does not add the
		// server-failure dialog.
		ThreadRun = true;
		switch (msg) {
		case 0:
			resetUnregCount();
			_this.createDialog("反注册失败.学习卡与注册机器不匹配.", "warning");
			break;
		case 3:
			resetUnregCount();
			_this.createDialog("非法学习卡.", "warning");
			break;
		case 4:
			resetUnregCount();
			_this.createDialog("反注册成功.", "warning");
			break;
		case 6:
			resetUnregCount();
			_this.createDialog("获取机器信息失败.", "warning");
			break;
		default:
			// Example: after ten unrecognised codes unregCount is 10, so the eleventh skips this
			// branch and retrying stops.
			if (unregCount < unregMaxCount) {
				unregCount++;
				delayedHide(100);
				break;
			}

			// With ThreadRun false, mHideRunnable runs resetUnregCount after 300 ms, which hides
			// the progress and shows the server-failure dialog.
			ThreadRun = false;
			delayedHide(300);
			break;
		}

	}

	public static void resetUnregCount() {
		// ask the receiver to hide the progress dialog
		Intent intent = new Intent(HIDE_PROGRESS);
		_this.sendBroadcast(intent);

		// Only true after the retries ran out in NotiyMessage.
		if (!ThreadRun) {
			_this.createDialog("访问服务器失败.", "warning");
		}
	}

	private static void delayedHide(int delayMillis) {
		// Removing first keeps at most one attempt pending on the handler.
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}

	// Re-enable the button and hide the progress when the process ends
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only HIDE_PROGRESS changes anything: it re-enables the button and closes the
			// progress dialog.
			String msg = intent.getAction();

			if (msg.equals(SHOW_PROGRESS)) {
			} else if (msg.equals(HIDE_PROGRESS)) {
				if (null != reg_btn)
					reg_btn.setEnabled(true);
				if (isThreadShow)
					stopProThread();
				else if (null != mPdlg) {
					mPdlg.hide();
					mPdlg.dismiss();
				}
			}
		}
	};

	/**
	 * Return codes 0, 3, 4 and 6 are final in NotiyMessage; any other code is retried.
	 */
	public static native int UnRegister(String machineId);

	public static native int getCustomID();

	public static native int CancelRun();

	public static native int setPath(String path);

}
