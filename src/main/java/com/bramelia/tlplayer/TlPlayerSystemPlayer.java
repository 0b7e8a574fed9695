/*
 * Plays media through Android's MediaPlayer behind the TlPlayerBase interface, optionally sending
 * local paths through the native server whose static methods live in TlPlayerV2. The constructor
 * can start that server on the first port from 10010 upward that accepts it. OpenUrl then rewrites
 * plain paths with EncodeUrl and that port, and builds and synchronously prepares a new
 * MediaPlayer; the control methods drive it. The MediaPlayer listeners share nState and nPercent
 * with those methods. Release stops only the server, so Close or the next OpenUrl is what frees
 * the MediaPlayer.
 */
package com.bramelia.tlplayer;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

public class TlPlayerSystemPlayer extends TlPlayerBase
{
	/**
	 * Null until OpenUrl succeeds, and again after Close or a failed OpenUrl; every control method
	 * checks it first.
	 */
	private MediaPlayer mPlayer;
	private SurfaceHolder mHolder;
	/**
	 * Kept on the Java side and never read back from MediaPlayer, so it reflects only the last
	 * control call or listener event.
	 */
	private int nState;
	/**
	 * Last buffering percentage from MediaPlayer, 0 to 100; Stop and Close reset it to 0.
	 */
	private int nPercent;
	/**
	 * First port tried; InitSystem raises it until a start succeeds, and OpenUrl encodes paths
	 * with the final value.
	 */
	private int m_port = 10010;
	private boolean m_isSupportServer = false;
	

	public TlPlayerSystemPlayer()
	{
		mPlayer = null;
		mHolder = null;
		nState = STATE_UNINIT;
		nPercent = 0;
		InitSystem(true);
	}

	public TlPlayerSystemPlayer(boolean isSupportServer)
	{
		mPlayer = null;
		mHolder = null;
		nState = STATE_UNINIT;
		nPercent = 0;
		InitSystem(isSupportServer);
	}

	/**
	 * A start result of 0 ends the search; for example, if ports 10010 and 10011 fail and 10012
	 * succeeds, m_port ends at 10012.
	 */
	private void InitSystem(boolean isSupportServer) {
		m_isSupportServer = isSupportServer;
		if (m_isSupportServer) {
			int nResult = TlPlayerV2.StartTlPlayerServer(m_port);
			while (nResult != 0 && m_port < 65535) { // a start that fails on every port ends at the last one
				TlPlayerV2.StopTlPlayerServer();// 不能启动时先关闭服务器
				m_port++;
				nResult = TlPlayerV2.StartTlPlayerServer(m_port);
			}
		}
	}

	public void SetHolder(SurfaceHolder holder) {
		mHolder = holder;
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		if (mPlayer != null && mHolder != null)
			mPlayer.setDisplay(mHolder);
	}

	/**
	 * Turns the buffered percentage into seconds of media: nPercent 40 of a 300 s duration gives
	 * 120.
	 */
	public int GetPercent() {
		return (int)(nPercent * Duration() / 100);
	}

	@Override
	public void Release()
	{
		if(m_isSupportServer){
			TlPlayerV2.StopTlPlayerServer();
		}
	}
	
	@Override
	public int GetState() {
		return nState;
	}

	@Override
	public int OpenUrl(String szFileName, int width, int height, int media) {// width, height不起作用
		return OpenUrl(szFileName, width, height, media, 0, 0);
	}
	
	@Override
	public int OpenUrl(String szFileName, int width, int height, int media,int video, int audio) {// width, height不起作用
		int nResult = 0;
		// The old player is released before a new one is built, so an instance holds at most one
		// MediaPlayer.
		if (mPlayer != null) {
			mPlayer.release();
		}
		// With the server on, a name containing "://" passes unchanged and any other name is
		// encoded with the port and mapped media type; without the server the name is used as is.
		mPlayer = createMediaPlayer(m_isSupportServer?(szFileName.indexOf("://") >= 0?szFileName:TlPlayerV2.EncodeUrl(szFileName, m_port, WzplayerTypeChanger(media))):szFileName);
		// Returns 1 when the player could not be created or prepared, 0 otherwise.
		if(mPlayer == null)
		{
			nState = STATE_UNINIT;
			nResult = 1;
		}
		return nResult;
	}

	@Override
	public void Play() throws Exception {
		if (mPlayer== null) return;
		mPlayer.start();
		nState = STATE_PLAYING;
	}

	@Override
	public void Resume() {
		if (mPlayer== null) return;
		mPlayer.start();
		nState = STATE_PLAYING;
	}

	@Override
	public void Pause() {
		if (mPlayer== null) return;
		mPlayer.pause();
		nState = STATE_PAUSE;
	}

	@Override
	public void Stop() {
		if (mPlayer != null) {
			mPlayer.stop();
			nState = STATE_STOP;
		}
		nPercent = 0;
	}

	@Override
	public void Close() throws Exception {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			nState = STATE_STOP;
		}
		nPercent = 0;
	}

	@Override
	public void Seek(double fact) throws Exception {
		if (mPlayer== null) return;
		if (nState != STATE_PAUSE) nState = STATE_PLAYING; // a paused player stays paused
		// fact is in seconds and seekTo takes milliseconds, so 12.5 becomes 12500.
		mPlayer.seekTo((int)(fact*1000));
	}

	@Override
	public double Curpos() {
		double curpos = 0;
		if (mPlayer!= null) {
			curpos = mPlayer.getCurrentPosition()/1000.0;
		}
		return curpos;
	}

	@Override
	public double Duration() {
		double duration = 0;
		if (mPlayer!= null) {
			duration = mPlayer.getDuration()/1000.0;
		}
		return duration;
	}

	@Override
	public boolean IsPlaying() {
		return nState == STATE_PLAYING;
	}

	@Override
	public boolean IsStopped() {
		// Every state other than playing or paused, including init and uninit, counts as stopped.
		return !(nState == STATE_PLAYING || nState == STATE_PAUSE);
	}

	@Override
	public int GetVideoWidth() {
		int width = 0;
		if(mPlayer != null)
		{
			width = mPlayer.getVideoWidth();
		}
		return width;
	}

	@Override
	public int GetVideoHeight() {
		int height = 0;
		if(mPlayer != null)
		{
			height = mPlayer.getVideoHeight();
		}
		return height;
	}

	/**
	 * Listeners and display are attached before setDataSource and prepare, and prepare blocks. Any
	 * exception along the way is printed and yields null, which OpenUrl treats as failure.
	 */
	private MediaPlayer createMediaPlayer(String szFileName) {
		MediaPlayer player = null;
		try {
			player = new MediaPlayer();
			player.setOnPreparedListener(new PreparedListener());
			player.setOnCompletionListener(new CompletionListener());
			player.setOnBufferingUpdateListener(new BufferingUpdateListener());
			player.setOnSeekCompleteListener(new SeekCompleteListener());
			if (mHolder != null)
				player.setDisplay(mHolder);
			player.setDataSource(szFileName);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			nState = STATE_INIT;
			player.prepare();
		} catch (Exception e) {
			player = null;
			e.printStackTrace();
		}
		return player;
	}

	private class PreparedListener implements MediaPlayer.OnPreparedListener {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Starts playback without changing nState.
			mp.start();
		}
	}

	private class CompletionListener implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Stop sets STATE_STOP and clears nPercent; the next line then sets STATE_UNINIT, so
			// GetState after the end differs from after a user stop, while IsStopped is true for
			// both.
			TlPlayerSystemPlayer.this.Stop();
			nState = STATE_UNINIT;
		}
	}

	private class BufferingUpdateListener implements MediaPlayer.OnBufferingUpdateListener {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			nPercent = percent;
		}
	}

	private class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			if (nState != STATE_PAUSE) nState = STATE_PLAYING;
		}
	}

	/**
	 * Keeps 3 and maps every other value to 0 before it reaches EncodeUrl.
	 */
	private int WzplayerTypeChanger(int MediaType) {
		int nResult = 0;
		switch (MediaType) {
		case 3:
			nResult = 3;
			break;
		default:
			nResult = 0;
			break;
		}
		return nResult;
	}
}
