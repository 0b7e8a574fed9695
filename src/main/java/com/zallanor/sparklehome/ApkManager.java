/*
 * Bridges the native engine and the Android app. The app pushes battery, card and input events
 * into the engine through native methods. The engine calls the static helpers for audio focus,
 * network type, MD5 checks, renames and system-file checks. The constructor stores the newest
 * instance in _this, and the static audio helpers reach their Context through it, so an ApkManager
 * must be built before they are used. The input box works only after initInput has supplied the
 * EditText and InputMethodManager that OnClickComplete reads.
 */
package com.zallanor.sparklehome;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import belvatia.PluginBuilder;

import com.zallanor.sparkle.NativeObject;

/**
 * The engine's bridge to the app, registered as "mApkMgr". What the app hands to the engine goes
 * through the natives of libmsg (and libbook for the book reader).
 */
public class ApkManager extends NativeObject {
	/** Card statuses sent to the engine. */
	public static final int SYS_CARD_IN = -301;
	public static final int SYS_MSG_GOBACK = -302;
	/** The text the input box starts with; the engine sets it before it asks for the box. */
	public static String InitStr = "";
	/**
	 * Set by every constructor call, so it holds the latest instance; audioManager() dereferences
	 * it and throws NullPointerException if no ApkManager exists yet.
	 */
	private static ApkManager _this;

	/** 1 running, 2 exiting, 3 paused. */
	public int appExit = 1;
	/**
	 * The three charge fields stay -1 until setCharge runs, so a sendCharge before then reports -1
	 * for level, status and temperature.
	 */
	private int chargeLevel = -1;
	private int chargeStatus = -1;
	private int chargeTemperature = -1;
	private EditText mInput;
	private InputMethodManager mInputManager;

	public ApkManager(Context ctx) {
		super(ctx);
		_this = this;
	}

	/** True when the system folder holds lib/tefont.dll and tempath's three templates. */
	public static boolean CheckSystemFile(String tempath) {
		// The trailing slash lets the relative names below be joined by plain concatenation.
		String sys = PluginBuilder.Instance().plugin.getSystemDir() + "/";
		// tempath is prepended with no separator, so a folder prefix must end in one itself:
		// "tem/" gives "tem/sparkle.tem".
		String[] files = { "lib/tefont.dll", tempath + "sparkle.tem", tempath + "launcher.tem",
				tempath + "libary.swf" };
		// Returns false at the first missing file and does not check the rest.
		for (String f : files)
			if (!new File(sys + f).exists())
				return false;
		return true;
	}

	/** 0 with the card mounted, -1 without. */
	public int getCardStatus() {
		// Every other storage state, including mounted read-only, maps to -1.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? 0 : -1;
	}

	/**
	 * Stores the values before pushing them, so a later sendCharge can resend the same reading.
	 */
	public void setCharge(int level, int status, int temperature) {
		chargeLevel = level;
		chargeStatus = status;
		chargeTemperature = temperature;
		sendCharge();
	}

	public void sendCharge() {
		ChargeChanged(chargeLevel, chargeStatus, chargeTemperature);
	}

	/**
	 * Must be called before any OnClickComplete click, because onClick dereferences both fields.
	 */
	public void initInput(EditText input, InputMethodManager inputManager) {
		mInput = input;
		mInputManager = inputManager;
	}

	/** The input box's Done: hands the text to the engine and has the box hidden. */
	public class OnClickComplete implements View.OnClickListener {
		public void onClick(View v) {
			// The text goes to the engine before the keyboard is hidden, and then a broadcast with
			// edit_action 1 tells receivers of that action that editing ended.
			InputComplete(mInput.getText().toString());
			mInputManager.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
			mContext.sendBroadcast(new Intent("com.zallanor.apkAction").putExtra("edit_action", 1));
		}
	}

	public static void getAudioFocus() {
		// With a null listener, later focus changes are never reported back to this code.
		audioManager().requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	public static void abandonAudioFocus() {
		audioManager().abandonAudioFocus(null);
	}

	private static AudioManager audioManager() {
		return (AudioManager) _this.mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	/** 0 mobile, 1 Wi-Fi, 9 ethernet (ConnectivityManager's types), -1 with no network. */
	public static int getNetWorkType(Context ctx) {
		NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when nothing is connected, which gives the -1 case.
		return info == null ? -1 : info.getType();
	}

	/** 1 when the file's MD5 is md5, else 0. */
	public static int checkMd5(String path, String md5) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(path);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				digest.update(buffer, 0, n);
			in.close();
			// %032x left-pads with zeros so the text is always 32 hex digits, e.g. a digest that
			// begins 0x0a yields "0a…"; signum 1 keeps BigInteger positive, and case is ignored in
			// the comparison.
			return String.format("%032x", new BigInteger(1, digest.digest())).equalsIgnoreCase(md5) ? 1 : 0;
		} catch (Exception e) {
			// A missing or unreadable file gives 0, the same result as a mismatch.
			return 0;
		}
	}

	public static boolean Rename(String from, String to) {
		// File.renameTo reports failure by returning false, not by throwing.
		return new File(from).renameTo(new File(to));
	}

	public native void sendCardStatus(int status);

	public native void SendMessageByString(String msg);

	/** A key the app handles itself (Back), told to the engine. */
	public native void CardMeesage(int keyCode);

	public native void stopRecord();

	/**
	 * Private, and reached only through setCharge and sendCharge.
	 */
	private native void ChargeChanged(int level, int status, int temperature);

	/**
	 * Private, and called only from OnClickComplete.onClick.
	 */
	private native void InputComplete(String text);

	public static native void DownloadComplete(String httpUrl, String localUrl, int status);

	public static native void DestoryBook();
}
