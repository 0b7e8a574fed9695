/*
 * Plays media through Android's MediaPlayer while keeping its own state code in nState. When the
 * local server is enabled, paths without "://" are turned into server URLs by
 * WzPlayerV1.EncodeUrl, using the port that the probing loop found. openFile builds and
 * synchronously prepares a new player, and playFile or play starts it. The listeners update nState
 * and the buffering percent during playback. close stops and frees the player, while Release only
 * stops the server.
 */
package com.bramelia.wzplayer;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

public class WzPlayerSystemPlayer extends WzPlayerBase  {
	/**
	 * Starting port for the local server. It is static, so each probe continues from the port the
	 * last probe reached.
	 */
	private static int m_port = 10010;
	private static boolean m_isSupportServer = false;
	private MediaPlayer mPlayer = null;
	private SurfaceHolder mHolder = null;
	private int nState = WZPLAYER_STATE_UNINIT;
	private int nPercent = 0;

	public static int getport()
    {
	    return m_port;
    }

	private class PreparedListener implements MediaPlayer.OnPreparedListener
	{
		@Override
		public void onPrepared(MediaPlayer mp) 
		{
			mp.start();
		}
	};
	private class CompletionListener implements MediaPlayer.OnCompletionListener
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			// stop sets the STOP state, which is then replaced by UNINIT to mark the finished
			// media.
			stop();
			nState = WZPLAYER_STATE_UNINIT;
		}
		
	}
	private class BufferingUpdateListener implements MediaPlayer.OnBufferingUpdateListener
	{
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent)
		{
			nPercent = percent;
		}
		
	}
	private class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener 
	{
		@Override
		public void onSeekComplete(MediaPlayer mp)
		{
			// Ends the state 6 that seek sets: playing, or paused as before the seek.
			nState = mp.isPlaying() ? WZPLAYER_STATE_PLAYING : WZPLAYER_STATE_PAUSE;
		}
		
	}
	public WzPlayerSystemPlayer(){
	}
	
	private void InitSystem(boolean isSupportServer)
	{
		m_isSupportServer = isSupportServer;
		if(m_isSupportServer)
		{
			// try successive ports until the local server starts
			int nResult = WzPlayerV1.StartWzplayerServer(m_port);
			while(nResult != 0 && m_port < 65535) // a start that fails on every port ends at the last one
			{
				WzPlayerV1.StopWzplayerServer();
				m_port++;
				nResult = WzPlayerV1.StartWzplayerServer(m_port);
			}
		}
	}
	
	public WzPlayerSystemPlayer(boolean isSupportServer)
	{
	}
	
	public static void CreatePlayer()
	{
		// Always enables the server, so the check below always passes. For example, if 10010 fails
		// and 10011 starts, m_port stays 10011 for EncodeUrl and later calls.
		m_isSupportServer = true;
		if(m_isSupportServer)
		{
			int nResult = WzPlayerV1.StartWzplayerServer(m_port);
			while(nResult != 0 && m_port < 65535)
			{
				WzPlayerV1.StopWzplayerServer();
				m_port++;
				nResult = WzPlayerV1.StartWzplayerServer(m_port);
			}
		}

	}
	
	/**
	 * Attaches the holder to the current player at once and keeps it so createMediaPlayer can
	 * attach it to later players.
	 */
	public void setHolder(SurfaceHolder holder)
	{
		mHolder = holder;
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		if(mPlayer != null && mHolder != null)
			mPlayer.setDisplay(mHolder);
		
	}
	
	/**
	 * Converts the buffered percent into seconds of duration. For example, 40 percent of 250.0
	 * seconds gives 40 * 250.0 / 100 = 100, truncated to int.
	 */
	public int getPercent()
	{
		return (int)(nPercent * duration() / 100);
	}

	public void Release() {
		if(m_isSupportServer)
		{
			WzPlayerV1.StopWzplayerServer();
		}
	}
	
	public int getState() {
		return nState;
	}
	
	public int openFile(String szFileName,double start, int width, int height, int media) 
	{
		int nResult = 0;
		if(mPlayer != null)
		{
			mPlayer.release();
		}
		String szUrl;
		if(m_isSupportServer && szFileName.indexOf("://") < 0)
		{
			szUrl = WzPlayerV1.EncodeUrl(szFileName, m_port,WzplayerTypeChanger(media));
		}else
		{
			szUrl = szFileName;
		}
		mPlayer = createMediaPlayer(szUrl);
		if(mPlayer == null)
		{
			nState = WZPLAYER_STATE_UNINIT;
			// A failed create returns 1. Success returns 0 and leaves nState at INIT.
			nResult = 1;
		}
		return nResult;
	}
	/**
	 * Follows the same path as the five-argument form; srcw, srch and enable are not read here.
	 */
	public int openFile(String szFileName,double start, int width, int height, int media,int srcw,int srch,int enable) 
	{
		int nResult = 0;
		if(mPlayer != null)
		{
			mPlayer.release();
		}
		String szUrl;
		if(m_isSupportServer && szFileName.indexOf("://") < 0)
		{
			szUrl = WzPlayerV1.EncodeUrl(szFileName, m_port,WzplayerTypeChanger(media));
		}else
		{
			szUrl = szFileName;
		}
		mPlayer = createMediaPlayer(szUrl);
		if(mPlayer == null)
		{
			nState = WZPLAYER_STATE_UNINIT;
			nResult = 1;
		}
		return nResult;
	}
	public void playFile() 
	{
		if(mPlayer != null)
		{
			mPlayer.start();
			nState = WZPLAYER_STATE_PLAYING;
		}
	}
	public void play() {
		if(mPlayer != null)
		{
			mPlayer.start();
			nState = WZPLAYER_STATE_PLAYING;
		}
		
	}
	public void pause() {
		if(mPlayer != null)
		{
			mPlayer.pause();
			nState = WZPLAYER_STATE_PAUSE;
		}
	}
	public void stop() {
		if(mPlayer != null)
		{
			mPlayer.stop();
			nState = WZPLAYER_STATE_STOP;
		}
		nPercent = 0;
	}
	public void close() {
		if(mPlayer != null)
		{
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			nState = WZPLAYER_STATE_STOP;
		}
		nPercent = 0;
		
	}
	public void seek(double fact) {
		if(mPlayer != null)
		{
			// nState stays at the seek state until SeekCompleteListener sets it back. The position
			// is converted from seconds to milliseconds, so 12.5 becomes 12500.
			nState = WZPLAYER_STATE_SEEK;
			mPlayer.seekTo((int)(fact * 1000));
		}
		
	}
	public double curpos() {
		return mPlayer == null ? 0 : mPlayer.getCurrentPosition() / 1000.;
	}

	public double duration() {
		return mPlayer == null ? 0 : mPlayer.getDuration() / 1000.;
	}

	/**
	 * Returns 0 when playing and 1 otherwise, which is the reverse of a boolean.
	 */
	public int isPlaying() {
		return nState == WZPLAYER_STATE_PLAYING ? 0 : 1;
	}
	
	/**
	 * Returns 1 while playing or paused and 0 in any other state, so nonzero means not stopped.
	 */
	public int isStopped() {
		return nState == WZPLAYER_STATE_PLAYING || nState == WZPLAYER_STATE_PAUSE ? 1 : 0;
	}
	
	public int getVideoWidth() {
		return mPlayer == null ? 0 : mPlayer.getVideoWidth();
	}
	
	public int getVideoHeight() {
		return mPlayer == null ? 0 : mPlayer.getVideoHeight();
	}

	private MediaPlayer createMediaPlayer(String szFileName) 
	{
		MediaPlayer mediaPlayer = null;
		try { 
        	mediaPlayer = new MediaPlayer();
        	mediaPlayer.setOnPreparedListener(new PreparedListener());
        	mediaPlayer.setOnCompletionListener(new CompletionListener());
        	mediaPlayer.setOnBufferingUpdateListener(new BufferingUpdateListener());
        	mediaPlayer.setOnSeekCompleteListener(new SeekCompleteListener());
        	
        	if(mHolder != null) mediaPlayer.setDisplay(mHolder); 
        	mediaPlayer.setDataSource(szFileName); 
        	mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); 
        	nState = WZPLAYER_STATE_INIT;
        	// prepare blocks until the source is ready. Any exception from setup or prepare yields
        	// null, which openFile reports as 1.
        	mediaPlayer.prepare();

        } catch(Exception e) { 
        	mediaPlayer = null;
            e.printStackTrace(); 
        }
        return mediaPlayer;
	}
	/**
	 * Passes 1 and MEDIA_TYPE_TEE through unchanged and maps every other value to 0.
	 */
	public static int WzplayerTypeChanger(int MediaType)
	{
		int type=0;
		switch(MediaType)
		{
			case 1:
			{
				type = 1; 
				break;
			}
			case MEDIA_TYPE_TEE:
			{
				type = MEDIA_TYPE_TEE;
				break;
			}
			default:
			{
				break;
			}
		}
		return type;
	}

}
