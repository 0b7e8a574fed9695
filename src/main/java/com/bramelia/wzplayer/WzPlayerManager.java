/*
 * Wraps two players behind one API. openFile tries the system player first when one is held, falls
 * back to the WzPlayerV1 taken from GetInstance, and records which one succeeded in m_player; each
 * later control or query forwards to that one player. close resets the owner, and Release stops
 * and frees both players. Release nulls m_wzplayer, so openFile and setListener need a manager
 * that has not been released.
 */
package com.bramelia.wzplayer;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Routes each call to the player that opened the current file. m_player records which one; while
 * it is MANAGER_UNKNOWN, calls do nothing and return defaults.
 */
public class WzPlayerManager {

	/**
	 * These are the values stored in m_player; MANAGER_UNKNOWN matches the field's initial 0.
	 */
	public static final int MANAGER_UNKNOWN 		= 0x0000;
	public static final int MANAGER_SYSPLAYER	= 0x0001;
	public static final int MANAGER_WZPLAYER 	= 0x0002;
	
	//播放器类型，获取系统播放器状态
	private int 				    m_player 		    = 0;
	private WzPlayerSystemPlayer	m_sysPlayer			= null;
	private WzPlayerV1				m_wzplayer		    = null;
	
	/**
	 * isUseSystem is not read here; only the WzPlayerV1 instance is taken, so m_sysPlayer starts
	 * as null.
	 */
	public WzPlayerManager(boolean isUseSystem,Context ctx){	
		m_wzplayer = WzPlayerV1.GetInstance(ctx);
	}
	
	public int GetCurrentPlayer(){
		return m_player;
	}
	
	public WzPlayerSystemPlayer GetSystemPlayer(){
		return m_sysPlayer;
	}
	
	public WzPlayerV1 GetWzPlayer(){
		return m_wzplayer;
	}
	
	/**
	 * The listener goes to WzPlayerV1 only, whichever player later opens the file.
	 */
	public void setListener(WzPlayerBase.WzPlayerListener listener){
		m_wzplayer.setListener(listener);
	}
	
	/**
	 * The WzPlayerV1 is stopped and closed only if it owns the open file, but ReleaseInstance runs
	 * whenever an instance was obtained.
	 */
	public void Release(){
		if(m_sysPlayer != null){
			m_sysPlayer.stop();
			m_sysPlayer.close();
			m_sysPlayer.Release();
			m_sysPlayer = null;
		}
		
		if(m_wzplayer != null){
			if(m_player == MANAGER_WZPLAYER){
				m_wzplayer.stop();
				m_wzplayer.close();
			}
			WzPlayerV1.ReleaseInstance();
			m_wzplayer = null;
		}
	}
	
	/**
	 * 0 means success. nResult starts at 1 so that, with no system player, the nonzero test sends
	 * the call to WzPlayerV1. If both players fail, m_player becomes UNKNOWN and the WzPlayerV1
	 * result is returned.
	 */
	public int openFile(String szFileName,double start,int width,int height,int media){
		int nResult = 1;
		
		if(m_sysPlayer != null){
			nResult = m_sysPlayer.openFile(szFileName, start, width, height, media);
		}
		
		if(nResult != 0 ){						
			nResult = m_wzplayer.openFile(szFileName,start,width,height,media);
			if(nResult != 0){
				m_player = MANAGER_UNKNOWN;
			}else{
				m_player = MANAGER_WZPLAYER;
			}
		}else{
			m_player = MANAGER_SYSPLAYER;
		}
		
		return nResult;
	}
	
	/**
	 * Picks the owner the same way as the five-argument form; the source size and enable flag
	 * reach only the system player.
	 */
	public int openFile(String szFileName,double start,int width,int height,int media,int srcw,int srch,int enable){
		int nResult = 1;
		
		if(m_sysPlayer != null){
			nResult = m_sysPlayer.openFile(szFileName, start, width, height, media,srcw,srch,enable);
		}
		
		if(nResult != 0 ){						
			nResult = m_wzplayer.openFile(szFileName,start,width,height,media);
			if(nResult != 0){
				m_player = MANAGER_UNKNOWN;
			}else{
				m_player = MANAGER_WZPLAYER;
			}
		}else{
			
			m_player = MANAGER_SYSPLAYER;
		}
		
		return nResult;
	}
	
	public void playFile(){
		if(m_player == MANAGER_WZPLAYER){
			m_wzplayer.playFile();
		}else if(m_player == MANAGER_SYSPLAYER){
			m_sysPlayer.playFile();
		}
	}
	
	public void play(){
		System.out.println("play ");
		if(m_player == MANAGER_WZPLAYER){
			m_wzplayer.play();
		}else if(m_player == MANAGER_SYSPLAYER){
			m_sysPlayer.play();
		}
	}
	
	public void pause(){
		System.out.println("pause ");
		if(m_player == MANAGER_WZPLAYER){
			m_wzplayer.pause();
		}else if(m_player == MANAGER_SYSPLAYER){
			m_sysPlayer.pause();
		}
	}
	
	public void stop(){
		System.out.println("stop ");
		if(m_player == MANAGER_WZPLAYER){
			m_wzplayer.stop();
		}else if(m_player == MANAGER_SYSPLAYER){
			m_sysPlayer.stop();
		}
	}
	
	/**
	 * The owner is reset even when nothing was open, so later calls do nothing until openFile
	 * succeeds again.
	 */
	public void close(){
		System.out.println("close ");
		if(m_player == MANAGER_WZPLAYER){
			m_wzplayer.close();
		}else if(m_player == MANAGER_SYSPLAYER){
			m_sysPlayer.close();
		}
		m_player = MANAGER_UNKNOWN;
	}
	
	public void seek(double fact){
		System.out.println("seek " + fact);
		if(m_player == MANAGER_WZPLAYER){
			m_wzplayer.seek(fact);
		}else if(m_player == MANAGER_SYSPLAYER){
			m_sysPlayer.seek(fact);
		}
	}
	
	public double curpos(){
		double cur = 0;
		if(m_player == MANAGER_WZPLAYER){
			cur = m_wzplayer.curpos();
		}else if(m_player == MANAGER_SYSPLAYER){
			cur = m_sysPlayer.curpos();
		}
		
		return cur;
	}

	public double duration(){
		double dur = 0;
		System.out.println("duration ");
		if(m_player == MANAGER_WZPLAYER){
			dur = m_wzplayer.duration();
		}else if(m_player == MANAGER_SYSPLAYER){
			dur = m_sysPlayer.duration();
		}
		
		return dur;
	}
	
	/**
	 * Resume simply calls play, so it follows the same routing.
	 */
	public void resume(){
		play();
	}	
	
	public int getVideoWidth(){
		int width = 0;
		if(m_player == MANAGER_WZPLAYER){
			width = m_wzplayer.getVideoWidth();
		}else if(m_player == MANAGER_SYSPLAYER){
			width = m_sysPlayer.getVideoWidth();
		}
		
		return width;
	}
	
	public int getVideoHeight(){
		int height = 0;
		if(m_player == MANAGER_WZPLAYER){
			height = m_wzplayer.getVideoHeight();
		}else if(m_player == MANAGER_SYSPLAYER){
			height = m_sysPlayer.getVideoHeight();
		}
		
		return height;
	}
	
	/**
	 * Unlike the other queries, this returns UNINIT rather than 0 when no player owns the file,
	 * because 0 is WZPLAYER_STATE_INIT.
	 */
	public int getState(){
		int nstate = 0;
		if(m_player == MANAGER_WZPLAYER){
			nstate = m_wzplayer.getState();
		}else if(m_player == MANAGER_SYSPLAYER){
			nstate = m_sysPlayer.getState();
		}else{
			nstate = WzPlayerBase.WZPLAYER_STATE_UNINIT;
		}
		
		return nstate;
	}
	
	public int isPlaying(){
		int playing = 0;
		if(m_player == MANAGER_WZPLAYER){
			playing = m_wzplayer.isPlaying();
		}else if(m_player == MANAGER_SYSPLAYER){
			playing = m_sysPlayer.isPlaying();
		}
		
		return playing;
	}
	
	public int isStopped(){
		int stopped = 0;
		if(m_player == MANAGER_WZPLAYER){
			stopped = m_wzplayer.isStopped();
		}else if(m_player == MANAGER_SYSPLAYER){
			stopped = m_sysPlayer.isStopped();
		}
		
		return stopped;
	}
	
	/**
	 * Goes to WzPlayerV1 regardless of m_player, and returns -1 once Release has nulled it.
	 */
	public int registerBitmap(Bitmap bitmap){
		if(m_wzplayer != null){
			return m_wzplayer.registerBitmap(bitmap);
		}
		
		return -1;
	}
}
