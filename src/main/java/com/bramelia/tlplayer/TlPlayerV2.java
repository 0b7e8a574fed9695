/*
 * Bridges to a native player through JNI, keeping an integer handle from init and passing it to a
 * private native method for each TlPlayerBase call. The constructor fetches the handle, passing
 * the class names of TlPlayerSurface and this class; Release calls quit and zeroes it. GetInstance
 * and ReleaseInstance manage one shared instance. PlayEvent hands a request code and data to the
 * listener set by SetListener. The guards differ: some methods throw when the handle is 0, some do
 * nothing or return -1 unless it is positive, and the state queries pass it to native code
 * unchecked.
 */
package com.bramelia.tlplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import javax.microedition.khronos.opengles.GL10;

@TargetApi(Build.VERSION_CODES.FROYO)
public class TlPlayerV2 extends TlPlayerBase {
	public static final String PlayerTag = "TlPlayerV2";

	public static final int TLPLAYER_CALL_CACHE = 1;
	public static final int TLPLAYER_CALL_OPEN = 2;
	public static final int TLPLAYER_CALL_PLAY = 3;
	public static final int TLPLAYER_CALL_END = 4;
	public static final int TLPLAYER_CALL_SEEK = 5;
	

	private TlPlayerEvent m_event;
	/**
	 * Native handle; 0 means none, both before init returns a value and after Release.
	 */
	private int mPlayer;
	/**
	 * Public and static; null until GetInstance runs and again after ReleaseInstance.
	 */
	public static TlPlayerV2 m_globals = null;

	// ////////////////////////////////////////////////////////////
	// openpsever
	public static native int StartTlPlayerServer(int nPort);

	public static native void StopTlPlayerServer();

	// 成功后，用该函数返回的新路径播放
	public static native String EncodeUrl(String szFileName, int nPort, int media_type);

	/**
	 * Lazily creates one shared instance. ReleaseInstance frees its native handle and clears it, so
	 * the next call builds a fresh one.
	 */
	public static TlPlayerV2 GetInstance() {
		if (m_globals == null) {
			m_globals = new TlPlayerV2();
		}
		return m_globals;
	}

	public static void ReleaseInstance() {
		if (m_globals != null) {
			m_globals.Release();
			m_globals = null;
		}
	}

	public TlPlayerV2() {

		m_event = null;
		mPlayer = 0;
		// Every later native call uses the handle stored here.
		mPlayer = init(TlPlayerSurface.class.getName(), TlPlayerV2.class.getName());
	}

	public void SetListener(TlPlayerEvent listen) { // 消息转向，由TlPlayerV2再转向到具体的播放器
		m_event = listen;
	}

	/**
	 * Returns the listener's answer and passes this player as the source. SetListener must come
	 * first, because m_event starts null.
	 */
	public int PlayEvent(int request, int data) {
		return m_event.Callback(this, request, data);
	}

	@Override
	public void Release() {
		if (mPlayer != 0) {
			quit(mPlayer);
			mPlayer = 0;
		}
	}

	@Override
	public int OpenUrl(String szFileName, int width, int height, int media) {
		// Fills in 6 and 5 as the video and audio types, where TlPlayerSystemPlayer passes 0 and
		// 0.
		return OpenUrl(szFileName, width, height, media, 6, 5);
	}
	@Override
	public int OpenUrl(String szFileName, int width, int height, int media, int videoType, int audioType) {
		// Returns -1 without a handle, otherwise the native open result.
		if (mPlayer == 0)
			return -1;
		return OpenPlayer(mPlayer, szFileName, width, height, media, videoType, audioType);
	}

	@Override
	public void Play() throws Exception {
		if (mPlayer == 0)
			throw new Exception("Tlplayer is not init.");
		play(mPlayer, 0);
	}

	@Override
	public void Resume() {
		// Resume, Pause and Stop ask the native side for its state first, so repeated or
		// mismatched calls do nothing.
		if (!IsPlaying())
			resume(mPlayer);
	}

	@Override
	public void Pause() {
		if (IsPlaying())
			pause(mPlayer);
	}

	@Override
	public void Stop() {
		if (!IsStopped())
			stop(mPlayer);
	}

	@Override
	public void Close() throws Exception {
		if (mPlayer == 0)
			throw new Exception("Tlplayer is not init.");
		// Only a positive handle is closed, and close leaves mPlayer set, so Release is still
		// needed to free the handle.
		if (mPlayer > 0)
			close(mPlayer);
	}

	@Override
	public void Seek(double fact) throws Exception {
		if (mPlayer == 0)
			throw new Exception("Tlplayer is not init.");
		seek(mPlayer, fact);
	}

	@Override
	public double Curpos() {
		// Without a handle the TlPlayerBase value is used; Duration below does the same.
		return mPlayer == 0 ? super.Curpos() : curpos(mPlayer);
	}

	@Override
	public double Duration() {
		return mPlayer == 0 ? super.Duration() : duration(mPlayer);
	}

	@Override
	public void Resize(int width, int height) {
		if (mPlayer != 0)
			resize(mPlayer, width, height);
	}

	@Override
	public int GetVideoWidth() {
		return getVideoWidth(mPlayer);
	}

	@Override
	public int GetVideoHeight() {
		return getVideoHeight(mPlayer);
	}

	@Override
	public int GetState() {
		return getState(mPlayer);
	}

	@Override
	public boolean IsPlaying() {
		return isPlaying(mPlayer) != 0;
	}

	@Override
	public boolean IsStopped() {
		return isStopped(mPlayer) != 0;
	}

	@Override
	public void SetVisible(boolean isShow) {
		// The flag crosses JNI as 1 or 0, and IsVisible reads it back the same way.
		if (mPlayer > 0)
			setShow(mPlayer, isShow?1:0);
	}
	@Override
	public boolean IsVisible() {
		return (mPlayer > 0 && isShow(mPlayer) != 0);
	}

	@Override
	public void SetSpeed(float speed) throws Exception {
		if (mPlayer == 0)
			throw new Exception("Tlplayer is not init.");
		// Throws when the handle is 0, like the other speed and mute methods, rather than
		// returning a default.
		setSpeed(mPlayer, speed);
	}

	@Override
	public float GetSpeed() throws Exception {
		if (mPlayer == 0)
			throw new Exception("Tlplayer is not init.");
		return getSpeed(mPlayer);
	}

	@Override
	public void SetMutex(boolean isMutex) throws Exception {
		if (mPlayer == 0)
			throw new Exception("Tlplayer is not init.");
		setMutex(mPlayer, isMutex?1:0);
	}
	@Override
	public boolean IsMutex() throws Exception {
		if (mPlayer == 0)
			throw new Exception("Tlplayer is not init.");
		return getMutex(mPlayer) != 0;
	}


	// ////////////////////////////////////////////////////////////
	// 自己定义私有函数
	private int OpenPlayer(int nPlayer, String szFileName, int winWidth, int winHeight, int media_type, int render_type, int audio_type) {
		// 将协议名转为小写
		int nBegin = szFileName.indexOf("://");
		return nBegin < 0 ? open(nPlayer, szFileName, winWidth, winHeight, media_type, render_type, audio_type)
				: open(nPlayer, szFileName.substring(0, nBegin).toLowerCase() + szFileName.substring(nBegin), winWidth, winHeight, media_type, render_type, audio_type);
	}

	// ////////////////////////////////////////////////////////////
	// TlPlayerV2平台相关
	public int initSurface(GL10 gl) {
		// The GL10 argument is not passed on; like drawSurface and doneSurface, this returns -1
		// unless the handle is positive and otherwise returns the native result.
		return mPlayer <= 0 ? -1 : initSurface(mPlayer);
	}

	public int drawSurface() {
		return mPlayer <= 0 ? -1 : drawSurface(mPlayer);
	}

	public int doneSurface() {
		return mPlayer <= 0 ? -1 : destorySurface(mPlayer);
	}

	public TlPlayerSurface newSurface(Context context) throws Exception {
		if (mPlayer == 0)
			throw new Exception("Tlplayer is not init.");
		// Passes this player as the callback object, so the native surface view calls back into
		// this instance.
		return newSurfaceView(mPlayer, context, this);
	}

	public void destorySurface() throws Exception {
		if (mPlayer <= 0)
			throw new Exception("Tlplayer is not init.");
		// Unlike newSurface, this throws for any handle that is not positive, not just 0.
		destorySurfaceView(mPlayer);
	}

	private native TlPlayerSurface newSurfaceView(int nPlayer, Context context, TlPlayerV2 callback);

	private native void destorySurfaceView(int nPlayer);

	private native int init(String szBinder, String szCallback);

	private native void quit(int nPlayer);

	private native int open(int nPlayer, String szFileName, int winWidth, int winHeight, int media_type, int render_type, int audio_type);

	private native int close(int nPlayer);

	private native void seek(int nPlayer,double nPos);

	private native double curpos(int nPlayer);

	private native double duration(int nPlayer);

	private native void setShow(int nPlayer, int nShow);
	private native int isShow(int nPlayer);

	private native void resize(int nPlayer, int nWidth, int nHeight);

	private native int resume(int nPlayer);

	private native int play(int nPlayer, int nStartTime);

	private native int pause(int nPlayer);

	private native int stop(int nPlayer);

	private native int getState(int nPlayer);

	private native int isPlaying(int nPlayer);

	private native int isStopped(int nPlayer);

	private native int getVideoWidth(int nPlayer);

	private native int getVideoHeight(int nPlayer);

	private native int setSpeed(int nPlayer, float fSpeed);

	private native int setMutex(int nPlayer, int isMutex);

	private native int getMutex(int nPlayer);

	private native float getSpeed(int nPlayer);

	private native void volume(int nPlayer, double gain);

	private native double getVolume(int nPlayer);

	private native int isLoading(int nPlayer);

	private native float cachePercent(int nPlayer);

	private native int loadSubtitle(int nPlayer, String szFileName);

	private native int initSurface(int nPlayer);

	private native int drawSurface(int nPlayer);

	private native int destorySurface(int nPlayer);

}
