/*
 * Hosts a single video/audio player and exposes static entry points that drive it, so most static
 * methods depend on fields that onCreate fills in first. onCreate measures the screen, turns it to
 * landscape order, snaps the width to a common size and builds the SparkleMediaPlayer. Playback
 * requests go to that player, or to a MadNativePlayer for audio that is not a local file. Layout
 * and video-surface changes are announced as broadcast intents. The static surfaceState field and
 * the native postPlayerMsg keep playback in step with the surface across pause, resume and surface
 * recreation.
 */
package com.zallanor.mediaplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;

import belvatia.PluginBuilder;

public class MediaPlayerActivity extends Activity implements SurfaceHolder.Callback {
	protected static SparkleMediaPlayer mMediaPlayer = null;
	private static AudioManager audioManager = null;
	private static MediaPlayerActivity __this = null;

	private static MadNativePlayer mMadPlayer = null;
	
	public static final String MEDIA_PLAYER_ACTIONS = "com.zallanor.mediaplayaction";
	public static final String ACTIONX = "actionX";
	public static final String ACTIONY = "actionY";
	public static final String ACTIONW = "actionW";
	public static final String ACTIONH = "actionH";
	public static final String VIDEO_MSG_TYPE = "videoType";

	
	/**
	 * Broadcasts the rectangle as four int extras and then moves the player window. It
	 * dereferences __this and mMediaPlayer, so it needs onCreate to have run.
	 */
	public static void sendLayout(int x, int y, int w, int h)
	{
		Intent intent = new Intent(MEDIA_PLAYER_ACTIONS);
		intent.putExtra(ACTIONX, x);
		intent.putExtra(ACTIONY, y);
		intent.putExtra(ACTIONW, w);
		intent.putExtra(ACTIONH, h);
		__this.sendBroadcast(intent);
		mMediaPlayer.setWindowPos(x, y, w, h);
	}
	
	public static void sendVideoMSG(String action)
	{
		Intent intent = new Intent(action);
		__this.sendBroadcast(intent);
	}
	
	public static void sendVideoMSG(String action, int type)
	{
		Intent intent = new Intent(action);
		intent.putExtra(VIDEO_MSG_TYPE, type);
		__this.sendBroadcast(intent);
	}
	
	
	public static SurfaceView m_VideoView = null;
	
	// 0: no video surface, 1: video surface in use, 2: surface destroyed while playing
	private static int surfaceState = 0;
	private static float seekpos = 0;
	private static boolean isVideoPlay = false;
	
	/**
	 * onResume sends state 1 and onDestroy sends state 0.
	 */
	public void showhidebar(int state) {
		Intent intent = new Intent();
		intent.setAction("com.tchip.hidebartest.action.HIDE_BAR");
		intent.putExtra("state", state);
		this.sendBroadcast(intent);
	}

	public static int screenWidth = 0;
	public static int screenHeight = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Rect rect = new Rect();
		
		// The plugin is built before setRate(0), because setRate only changes the level when a
		// plugin exists.
		PluginBuilder.Instance().build(android.os.Build.PRODUCT);
		PluginBuilder.Instance().setVersion(android.os.Build.VERSION.RELEASE);
		
		setRate(0);

		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		Configuration config = getResources().getConfiguration();

		// Portrait stores the rectangle with width and height swapped. Any other orientation
		// leaves both values as they were, which is zero on the first launch.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			screenWidth = rect.width();
			screenHeight = rect.height();
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			screenHeight = rect.width();
			screenWidth = rect.height();
		}
		
		// Swaps without a temporary, so width always holds the larger side: width 600, height 1024
		// gives 1624, then 600, then 1024.
		if (screenHeight > screenWidth)
		{
			screenWidth += screenHeight;
			screenHeight = screenWidth - screenHeight;
			screenWidth -= screenHeight;
		}

		// A width within 49 pixels of a common size is snapped to it: 1232 becomes 1280. 1200 is
		// 80 away from 1280 and 176 from 1024, so it stays 1200.
		if (screenWidth >= 700)
		{
			if (Math.abs(800 - screenWidth) < 50) 
			{
				screenWidth = 800;
			} 
			else if (Math.abs(1024 - screenWidth) < 50) 
			{
				screenWidth = 1024;
			} 
			else if (Math.abs(1280 - screenWidth) < 50) 
			{
				screenWidth = 1280;
			} 
			else if (Math.abs(1920 - screenWidth) < 50) 
			{
				screenWidth = 1920;
			} 
			else if (Math.abs(2048 - screenWidth) < 50) 
			{
				screenWidth = 2048;
			}
		}

		String tmpProduct = PluginBuilder.product;
		if (tmpProduct != null)
		{
			tmpProduct = tmpProduct.toLowerCase();
			// The height is replaced only when the platform or product contains "rk", or the
			// product contains "esky", and the release version is at least 4.0.
			if (((PluginBuilder.platform != null && PluginBuilder.platform.indexOf("rk") > -1) || tmpProduct.indexOf("rk") > -1 || tmpProduct.indexOf("esky")> -1)
					&& ( PluginBuilder.Instance().getVersion() >= 4.0f))
			{
				screenHeight = PluginBuilder.Instance().getScreenHeight(screenWidth, screenHeight);
			}
		}

		mMediaPlayer = new SparkleMediaPlayer(this, screenWidth, screenHeight);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Set last, so any static sender called before onCreate finishes would dereference null.
		__this = this;
	}

	@Override
	protected void onResume() {
		// Skipped in state 2, where surfaceCreated handles recovery instead.
		if (surfaceState != 2) {
			postPlayerMsg(PLAYER_RESUME);
			playPlayer();
		}
		super.onResume();
		showhidebar(1);
	}

	@Override
	protected void onPause() {
		pausePlayer();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		showhidebar(0);
		if (mMediaPlayer != null)
			mMediaPlayer.Destroy();
	}
	
	public void setSurfaceView(SurfaceView surfaceView)
	{
		m_VideoView = surfaceView;
		if (m_VideoView != null)
		{
			m_VideoView.getHolder().addCallback(this);
			mMediaPlayer.setSurfaceHolder(m_VideoView.getHolder());
		}
	}
	
	/**
	 * A positive value selects the create message, and anything else selects remove; the value
	 * itself is passed as the type extra.
	 */
	public static void conctorSurface(int iscreate) {
		if (iscreate > 0)
			sendVideoMSG("sparkle_create_video", iscreate);
		else
			sendVideoMSG("sparkle_remove_video", iscreate);
	}
	
	/**
	 * Video sets surfaceState to 1 so that surfaceDestroyed can tell playback was running. Music
	 * that is not an existing file goes to a fresh MadNativePlayer. Everything else opens in
	 * SparkleMediaPlayer with a negative start clamped to 0.
	 */
	public static int openPlayer(String szFileName, boolean mMusic, int x, int y, int w, int h, int start) {
		int videostart = start;

		surfaceState = 0;

		isVideoPlay = !mMusic;

		if (!mMusic) {
			sendLayout(x, y, w, h);
			mMediaPlayer.setWindowPos(x, y, w, h);
			surfaceState++;
		}

		File file = new File(szFileName);
		
		// Music that is not a local file goes through the native mp3 player
		if (mMusic && !file.exists()) {
			initMadPlayer();
			return mMadPlayer.playMp3(szFileName);
		} else {
			if (videostart < 0) videostart = 0;

			return mMediaPlayer.openView(szFileName, mMusic, videostart);
		}
	}

	public static void playPlayer() {
		if (mMediaPlayer != null)
			mMediaPlayer.play();
	}

	public static void pausePlayer() {
		if (mMediaPlayer != null)
			mMediaPlayer.pause();
	}

	public static void stopPlayer() {
		if (mMediaPlayer != null)
			mMediaPlayer.stop();
	}

	public static void closePlayer() {
		quitMadPlayer();
		if (mMediaPlayer != null)
			mMediaPlayer.close();
	}

	
	public static void setWindowPosPlayer(int x, int y, int nWidth, int nHeight) {
		sendLayout(x, y, nWidth, nHeight);
	}

	/**
	 * Passes pos unscaled, unlike setCurPosPlayer, which multiplies by 1000.
	 */
	public static void seekPlayer(float pos) {
		mMediaPlayer.seek(pos);
	}

	/**
	 * Divides by 1000, the reverse of the scaling in setCurPosPlayer.
	 */
	public static float getTotalTimePlayer() {
		return ((float) mMediaPlayer.getTotalTime()) / 1000;
	}

	public static float getCurTimePlayer() {
		// While video plays, each time query also re-broadcasts a create message with type 3.
		if (isVideoPlay) sendVideoMSG("sparkle_create_video", 3);
		return ((float) mMediaPlayer.getCurTime()) / 1000;
	}

	public static void setCurPosPlayer(float pos) {
		mMediaPlayer.seek(pos * 1000);
	}

	public static float getVolumePlayer() {
		// Maps a 0–15 stream volume to 0–100 with integer division: 7 gives 700/15 = 46.
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / 15;
	}

	public static void setVolumePlayer(float volume) {
		// The fraction is truncated: 50 gives 7.5, which becomes 7.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (15 * volume / 100), 0);

	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	private static native int getServerPort();

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Only after a destroy during playback (state 2) does it post PLAYER_CLOSE to native code
		// and return to state 1.
		if (surfaceState == 2) {
			postPlayerMsg(PLAYER_CLOSE);
			surfaceState = 1;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Closing happens only when a video had the surface (state 1), and it marks state 2 so
		// that onResume skips resuming.
		if (surfaceState == 1) {
			surfaceState++;
			closePlayer();
		}
	}
	
	private static void releaseMadPlayer() {
		if (mMadPlayer != null) {
			mMadPlayer.closePlayer();
			mMadPlayer = null;
		}
	}
	
	/**
	 * Releases any existing instance first, so at most one MadNativePlayer is held.
	 */
	private static void newMadPlayer() {
		releaseMadPlayer();
		mMadPlayer = new MadNativePlayer();
	}
	
	public static int initMadPlayer() {
		newMadPlayer();
		return 0;
	}
	
	public static int playBlock(int x, int y, int nWidth, int nHeight,int nMusic, int nMenu, int nBegin, int nSize){
		int nResult = 0;
		boolean nIsMusic = false; 
		
		if (nMusic != 0)
		{
			isVideoPlay = true;
			
			int nPort =  getServerPort();
			String szFileName = "http://localhost:" + nPort + "/Block.mp4?Music=" + nMusic + ";Menu=" + nMenu + ";Begin=" + nBegin + ";Size=" + nSize;
			sendLayout(x, y, nWidth, nHeight);
			nResult = mMediaPlayer.openView(szFileName, nIsMusic, 0);
		}
		else
		{
			isVideoPlay = false;
			initMadPlayer();
			nResult = mMadPlayer.PlayBlock(nMusic, nMenu, nBegin, nSize);
		}
		return nResult;
	}
	
	/**
	 * The plugin level is reset to 0 before playing; the layout arguments are not used.
	 */
	public static int playDict(int x, int y, int nWidth, int nHeight,int nID){

		if (PluginBuilder.Instance().plugin != null)
			PluginBuilder.Instance().plugin.setLevel(0);
		
		initMadPlayer();
		return mMadPlayer.PlayDict(nID);

	}
	
	public static int PlayBin() {
		initMadPlayer();

		if (PluginBuilder.Instance().plugin != null)
			PluginBuilder.Instance().plugin.setLevel(0);
		
		return mMadPlayer.playBin();
	}
	
	private static int quitMadPlayer(){
		releaseMadPlayer();
		return 0;
	}
	
	/**
	 * Needs __this, like the other broadcasters.
	 */
	public static void exit() {
		Intent intent = new Intent("com.zallanor.sparkle_exit");
		__this.sendBroadcast(intent);
	}

	/**
	 * Returns the plugin's result, or 0 when no plugin was built.
	 */
	public static int setRate(int rate)
	{
		if (PluginBuilder.Instance().plugin != null)
			return PluginBuilder.Instance().plugin.setLevel(rate);
		return 0;
	}

	
	/**
	 * Codes passed to the native postPlayerMsg on resume and after surface recreation.
	 */
	public static final int PLAYER_RESUME = 207;
	public static final int PLAYER_CLOSE = 208;
	
	public static native int postPlayerMsg(int msg);
	
}
