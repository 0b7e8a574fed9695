/*
 * Wraps a native player behind a long handle that the constructor creates and Release frees, with
 * 0 meaning no player. GetInstance lazily creates a static instance, and globalOnEvent forwards
 * end events to it, which reach the listener set with setListener. Public methods pass the handle
 * to native methods of the same name. The open paths go through OpenPlayer with fixed video and
 * audio renderer choices. WzPlayerSystemPlayer also uses the static server methods.
 */
package com.bramelia.wzplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

public class WzPlayerV1 extends WzPlayerBase{

	public static final String PlayerTag = "WzPlayerV1";
	private static WzPlayerV1 m_wzplayer = null;
	private long mPlayer = 0;
	private WzPlayerListener m_listener;
	public static WzPlayerV1 GetInstance(Context ctx){
		if(m_wzplayer == null){
			m_wzplayer = new WzPlayerV1(ctx);
		}
		return m_wzplayer;
	}
	/**
	 * Only valid after GetInstance; with no instance this throws.
	 */
	public static void ReleaseInstance(){
		m_wzplayer.Release();
		m_wzplayer = null;
	}
	/**
	 * Only event 4 is handled, by passing nResult to the singleton's listener. Other events, a
	 * missing instance or a missing listener give 0.
	 */
	public static int globalOnEvent(int event,int nResult)
	{
		int nReturn = 0;
		if(m_wzplayer != null){
			switch (event){
			case 4:
				nReturn = m_wzplayer.EndEvent(nResult);
				break;
			}
		}
		return nReturn;
	}
	
	public WzPlayerV1(Context ctx) {
		mPlayer = 0;
		// The handle comes from native init with this class's name; openFile, openFileNoVideo,
		// willclose, close and Release check it against 0.
		mPlayer = init(ctx, WzPlayerV1.class.getName());
	}

	public void Release() {
		if (mPlayer != 0) {
			quit(mPlayer);
			// Zeroing the handle makes a second Release do nothing.
			mPlayer = 0;
		}
	}
	private int EndEvent(int nResult){
		int nReturn =0;
		if(m_listener != null){
			nReturn = m_listener.onEnd(nResult);
		}
		return nReturn;
	}

	public void setListener(WzPlayerListener listener){
		m_listener = listener;
	}

	public int openFile(String szFileName,double start, int width, int height, int media) {
		// Returns -1 without a handle. Otherwise it opens with the async GLES video renderer and
		// the Android track audio renderer.
		return mPlayer == 0 ? -1 : OpenPlayer(mPlayer, szFileName,start, width, height,media,WZVIDEO_RENDER_OPENGLESASYNC,WZAUDIO_RENDER_ANDROID_TRACK2);
	}
	public int openFile(String szFileName,double start, int width, int height, int media,int srcw,int srch,int enable) {
		if (mPlayer == 0)
		{
			return -1;
		}
		else
		{
			int nReturn = OpenPlayer(mPlayer, szFileName,start, width, height,media,WZVIDEO_RENDER_OPENGLESASYNC,WZAUDIO_RENDER_ANDROID_TRACK2);
			// Only a successful open applies the source size and enable flag and starts playback,
			// and the result of play is returned.
			if(nReturn == 0)
			{
				setVideoPercent(mPlayer,srcw,srch,enable);
				nReturn = play(mPlayer,0);
			}
			return nReturn;
		}
	}

	public int openFileNoVideo(String szFileName,double start, int media) {
		int nResult;
		if (mPlayer != 0)
		{
			// Opens with a zero window size, the GLES video renderer and OpenSL audio output.
			nResult = OpenPlayer(mPlayer, szFileName,start, 0, 0,media,WZVIDEO_RENDER_OPENGLES,WZAUDIO_RENDER_ANDROID_OPENSL);
		} else
		{
			Log.e(PlayerTag, "not init");
			nResult = -1;
		}
		return nResult;
	}
	
	public void playFile() {
		play(mPlayer, 0);
	}
	
	public void play() {
		// Resume runs only when native isPlaying returns nonzero, while pause below runs only on
		// 0.
		if (isPlaying(mPlayer) != 0) {
			resume(mPlayer);
		}
	}
	
	public void pause() {
		if (isPlaying(mPlayer) == 0) {
			pause(mPlayer);
		}
	}
	
	public void stop() {
		if (isStopped(mPlayer) != 0) {
			stop(mPlayer);
		}
	}

	public void willclose() {
		if (mPlayer != 0) {
			willclose(mPlayer);
		}
	}
	public void close() {
		if (mPlayer != 0) {
			close(mPlayer);
		}
	}
	
	public void resume() {
		if (isPlaying(mPlayer) != 0) {
			resume(mPlayer);
		}
	}

	public void seek(double fact) {
		seek(mPlayer, fact);
	}

	public double curpos() {
		return curpos(mPlayer);
	}

	public double duration() {
		return duration(mPlayer);
	}
	
	/**
	 * Takes whole seconds despite its name. For example, 3725 gives hour 1, left 125, min 2 and
	 * sec 5, so "01:02:05". Zero or negative input prints 00:00:00, and hours above 99 print more
	 * than two digits.
	 */
	public static String doubleToTimeStr(int val){
		int hour = 0;
		int min = 0;
		int sec = 0;
		
		if(val > 0){
			hour = val / 3600;
			int left = val -  hour * 3600;
			min = left / 60;
			sec = left - min * 60;
		}
		
		return String.format("%02d:%02d:%02d", hour,min,sec);
				
	}
	
	public void resize(int width, int height) {
		resize(mPlayer, width, height);
	}
	
	public int getVideoWidth() {
		return getVideoWidth(mPlayer);
	}
	
	public int getVideoHeight() {
		return getVideoHeight(mPlayer);
	}
	
	public int getState() {
		return getState(mPlayer);
	}
	
	public int isPlaying() {
		return isPlaying(mPlayer);
	}
	
	public int isStopped() {
		return isStopped(mPlayer);
	}
	
	/**
	 * Both isAudio and isVideo treat a native result of 0 as true.
	 */
	public boolean isAudio() {
		return isAudio(mPlayer) == 0;
	}
	
	public boolean isVideo() {
		return isVideo(mPlayer) == 0;
	}
	
	public int initSurface() {
		return initSurface(mPlayer);
	}
	
	public void drawSurface(int notShow) {
		drawSurface(mPlayer, notShow);
	}
	
	public int destorySurface() {
		return destorySurface(mPlayer);
	}
	
	public int registerBitmap(Bitmap bitmap) {
		return registerBitmap(mPlayer, bitmap);
	}

	// lower-cases the protocol part of a URL before opening it
	private int OpenPlayer(long player,String szFileName,double start, int winWidth, int winHeight,int media_type,int render_type,int audio_type)
	{
	    int nResult;
	    int i = szFileName.indexOf("://");
	    if (i < 0){
	        nResult = open(player, szFileName,start, winWidth, winHeight,media_type,render_type,audio_type);
	    }else{
	        String protocol = szFileName.substring(0,i);
	        String url = protocol.toLowerCase() + szFileName.substring(i);
	        nResult = open(player, url,start, winWidth, winHeight,media_type,render_type,audio_type);
	    }
	    return nResult;
	}

	/**
	 * Returns the native handle that the constructor stores in mPlayer.
	 */
	private native long init(Context ctx ,String className);

	//初始化SurfaceView
	private native int initSurface(long player);
	//显示SurfaceView
	private native void drawSurface(long player,int notShow);
	//销毁SurfaceView
	private native int destorySurface(long player);
	//注册要显示的图片
	private native int registerBitmap(long player, Bitmap bitmap);
	
	private native int open(long player, String szFileName,double start, int winWidth, int winHeight,int media_type,int render_type,int audio_type);

	private native int play(long player, int xid);//开始播放
	
	private native int resume(long player);//恢复暂停的播放
	
	private native int pause(long player);//暂停播放
	
	private native int stop(long player);//停止播放
	
	private native int close(long player);//关闭播放
	private native int willclose(long player);
	private native void quit(long player);
	
	private native int getState(long player);
	
	private native int isPlaying(long player);//是否正在播放
	
	private native int isStopped(long player);//是否停止播放

    private native int isAudio(long player);
    
    private native int isVideo(long player);
    
    private native void seek(long player,double fact);
    
    private native double curpos(long player);

    private native double duration(long player);
    
    private native void resize(long player,int width,int height);
    
    private native int getVideoWidth(long player);

    private native int getVideoHeight(long player);

    private native int bufferSize(long player);

    private native double buffering(long player);
    
    private native void volume(long player,double vol);

    private native double getVolume(long player);

    private native int loadSubtitle(long player,String szFileName);

    private native void setVideoPercent(long player,int srcw,int srch,int enable);

	/**
	 * The port loop in WzPlayerSystemPlayer reads a result of 0 as a successful start.
	 */
	public native static int StartWzplayerServer(int port);
	public native static String EncodeUrl(String url,int port,int type);
	public native static void StopWzplayerServer();

}
