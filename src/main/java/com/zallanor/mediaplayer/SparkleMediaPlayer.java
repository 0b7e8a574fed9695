/*
 * Plays one media path at a time through either an Android MediaPlayer or a WzPlayerManager, and
 * draws video on a WzPlayerSurface that createView builds. openView picks the engine and open
 * creates it. When MediaPlayer fails, open falls back to the WzPlayerManager or hands off to
 * MediaPlayerActivity. Results and completion go back as MediaPlayerActivity.postPlayerMsg codes.
 * The holder, the manager, the GL implementation and the display-failure flag are static, so every
 * instance shares them. After open, the transport, time and volume methods act on whichever engine
 * is non-null, and close or Destroy tears it down.
 */
package com.zallanor.mediaplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bramelia.wzplayer.WzPlayerBase;
import com.bramelia.wzplayer.WzPlayerManager;
import com.bramelia.wzplayer.WzPlayerSurface;
import com.bramelia.wzplayer.WzPlayerSystemPlayer;
import com.bramelia.wzplayer.WzPlayerV1;
import com.bramelia.wzplayer.gles2.WzPlayerGL2Impl;
import com.bramelia.wzplayer.gles2.WzPlayerGL2View;

import java.io.File;

public class SparkleMediaPlayer implements SurfaceHolder.Callback {

	/**
	 * open returns this value, -1, when no engine started.
	 */
	private final static int PLAYER_INIT_VALUE = -1;
	/**
	 * createMediaPlayer sets this value, -5, when a video MediaPlayer fails in setDataSource or
	 * prepare; open counts it toward its retry limit.
	 */
	private final static int PLAYER_ERR_SURFACE_EXCEPTION = PLAYER_INIT_VALUE - 4;
	private static final String TAG = "SparkleMediaPlayer";

	private static SurfaceHolder mHolder = null;
	private static SurfaceView _surfaceView = null;
	private static WzPlayerManager wzPlayer = null;
	/**
	 * Files with these extensions go to the WzPlayer as the encrypted type, or to MediaPlayer
	 * through a URL built by WzPlayerV1.EncodeUrl.
	 */
	private static String encryptedExtFormats = ".tea;.tev;.hzvd;.ggvd;.tmv;.hgv;.dlvd;.jgv";// 限制文件格式...
	/**
	 * True when setDisplay threw; onPrepared or surfaceCreated then retries the display and clears
	 * the flag.
	 */
	private static boolean holderfail = false;
	private static WzPlayerGL2Impl _glImpl = null;
	private float mLeftVolume = 0.5f;
	private float mRightVolume = 0.5f;
	private Context mContext = null;
	private MediaPlayer mPlayer = null;
	private String mCurPath = null;
	public boolean isMusic = false;
	private boolean isMediaPlayer = false;
	private boolean useSystemPlayer = true;
	private WzPlayerSurface _glSurfaceView = null;

	private int nScreenWidth = 0;
	private int nScreenHeight = 0;

	/**
	 * Video rectangle from setWindowPos, reused each time the surface is rescaled.
	 */
	private int videoW = 1;
	private int videoH = 1;

	private int videoX = 1;
	private int videoY = 1;

	private int createPlayerRet = PLAYER_INIT_VALUE;

	/**
	 * Counts consecutive MediaPlayer failures with the surface error; open hands off to
	 * MediaPlayerActivity for the first three.
	 */
	private int FailCount = 0;

	private boolean isEncrypted = false;

	public SparkleMediaPlayer(Context context, int nWidth, int nHeight) {

		mContext = context;

		InitData();
		// Clears the holder shared by all instances, so setSurfaceHolder must be called before a
		// MediaPlayer can show video.
		mHolder = null;

		nScreenWidth = nWidth;
		nScreenHeight = nHeight;

		mPlayer = null;

	}

	public void setSurfaceHolder(SurfaceHolder holder) {
		mHolder = holder;
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		System.out.println("setSurfaceHolder " + mHolder);
	}

	/**
	 * Needs an existing MediaPlayer; with none, mPlayer.setDisplay throws NullPointerException.
	 */
	public void setMediaPlayer(SurfaceHolder holder) {
		mPlayer.setDisplay(holder);
		System.out.println("setMediaPlayer " + mHolder);
	}

	public SurfaceView createView() {
		System.out.println("createView ");

		// A manager left by an earlier view is released before the new one replaces the shared
		// field.
		if (wzPlayer != null)
			wzPlayer.Release();

		wzPlayer = new WzPlayerManager(false, mContext);

		_glSurfaceView = new WzPlayerSurface(mContext, wzPlayer.GetWzPlayer(),
				true);
		_glSurfaceView.SetCallRefresh(_glSurfaceView);
		_glSurfaceView.getHolder().addCallback(this);
		// The surface stays paused until play or createWzPlayer resumes it for WzPlayer output.
		_glSurfaceView.onPause();

		return _glSurfaceView;
	}

	private void InitGLES2() {

		_glImpl = new WzPlayerGL2Impl(new WzPlayerGL2View(mContext),
				wzPlayer.GetWzPlayer());

		_glImpl.setListener(new WzPlayerGL2Impl.VideoWindowListener() {
			public void onVideoRenderingSurfaceReady(WzPlayerGL2Impl vw,
					SurfaceView surface) {
				_glImpl.setOpenGLESDisplay(1);
			}

			public void onVideoRenderingSurfaceDestroyed(WzPlayerGL2Impl vw) {

			}
		});

		_glImpl.init();

	}

	public void createPlay() {
	}

	public void removeView() {
		Destroy();
	}

	public SurfaceView getSurfaceView() {
		return _glSurfaceView;
	}

	private void InitData() {
		mPlayer = null;
		isMusic = false;
	}

	public int getScreenHeight() {
		return nScreenHeight;
	}

	public int getScreenWidth() {
		return nScreenWidth;
	}

	public void setWindowPos(int x, int y, int w, int h) {
		videoW = w;
		videoH = h;
		videoX = x;
		videoY = y;

		if (_glSurfaceView != null)
			_glSurfaceView.cleanScreen();

		// Music has no picture, so only video is rescaled; the source and target sizes passed here
		// are both the window size.
		if (!isMusic && _glSurfaceView != null) {
			_glSurfaceView.setVideo(0, w, h, w, h);

		}

	}

	public void stop() {
		// Runs even when no engine is open.
		MediaPlayerActivity.closePlayer();
		if (mPlayer == null && wzPlayer == null)
			return;
		if (mPlayer != null)
			mPlayer.stop();
		if (wzPlayer != null) {
			wzPlayer.stop();
			if (!isMusic && _glSurfaceView != null)
				_glSurfaceView.pause();
		}

		return;
	}

	public void pause() {
		if (mPlayer == null && wzPlayer == null)
			return;
		try {
			if (mPlayer != null)
				mPlayer.pause();
			if (wzPlayer != null) {
				wzPlayer.pause();
				if (!isMusic && _glSurfaceView != null)
					_glSurfaceView.pause();
			}

		} catch (Exception e) {

		}
		return;
	}

	public void play() {
		if (mPlayer == null && wzPlayer == null)
			return;
		if (mPlayer != null)
			mPlayer.start();
		if (wzPlayer != null) {

			wzPlayer.resume();

			// When a MediaPlayer is also open it holds the display, so the GL surface is resumed
			// only when there is none.
			if (!isMusic && _glSurfaceView != null) {
				if (mPlayer == null) {
					_glSurfaceView.onResume();
					_glSurfaceView.cleanScreen();
					_glSurfaceView.setVideo(0, videoW, videoH, videoW, videoH);
				}
			}

		}

		return;
	}

	public int openView(String szFileName, boolean mMusic, int start) {
		close();
		// The name needs at least two characters, or substring throws.
		String sub = szFileName.substring(0, 2);
		mCurPath = szFileName;
		useSystemPlayer = false;
		// A "?1" prefix selects the system MediaPlayer path
		if ("?1".equals(sub)) {
			useSystemPlayer = true;
			mCurPath = szFileName.substring(2);
		} else {
			if (mMusic)
				useSystemPlayer = true;
		}

		// mCurPath differs from szFileName only when the "?1" prefix was stripped, so the failure
		// count is reset only in that case.
		if (mCurPath != null && !mCurPath.equals(szFileName))
			FailCount = 0;

		isMusic = mMusic;
		createPlayerRet = PLAYER_INIT_VALUE;
		return open(mMusic, start);
	}

	/**
	 * Builds the engine for mCurPath. MediaPlayer is tried when useSystemPlayer is set and the
	 * extension is not ".tea". Listed encrypted extensions and paths with no file on disk go in as
	 * an encoded URL, and a missing ".mp3" switches to music mode. Without a player, a surface
	 * error retries through MediaPlayerActivity up to three times and then stops; any other
	 * failure falls back to createWzPlayer. Returns 0 and posts 203 when an engine is usable,
	 * otherwise returns -1 and posts 204.
	 */
	public int open(boolean mMusic, int start) {
		int nResult = 0;

		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}

		if (mCurPath != null) {
			String tmppath = mCurPath.toLowerCase();
			String tmpformat = getExtFormat(tmppath);
			isMediaPlayer = false;

			System.out.println(mCurPath + " mCurPath " + start);
			
			File file = new File(mCurPath);
			if (useSystemPlayer) {
				if (!tmpformat.equals(".tea")) {
					isMediaPlayer = true;
					String tszFileName = mCurPath;
					// ".tea" sits at index 0 of the list, so "> 0" matches only the other listed
					// extensions.
					if (encryptedExtFormats.indexOf(tmpformat) > 0
							|| !file.exists()) {
						if (!file.exists() && tmpformat.equals(".mp3")) {
							mMusic = true;
							isMusic = mMusic;
						}

						tszFileName = WzPlayerV1.EncodeUrl(mCurPath,
								WzPlayerSystemPlayer.getport(),
								WzPlayerSystemPlayer
										.WzplayerTypeChanger(WzPlayerBase.MEDIA_TYPE_TEE));
					}

					mPlayer = createMediaPlayer(tszFileName, mMusic);
				}

				if (mPlayer == null) {
					// Example: the first three surface failures each call
					// MediaPlayerActivity.openPlayer and return -1; the fourth resets FailCount to
					// 0 and open goes on without creating a new engine.
					if (createPlayerRet == PLAYER_ERR_SURFACE_EXCEPTION) {
						FailCount++;
						if (FailCount < 4) {
							MediaPlayerActivity.openPlayer(mCurPath, isMusic,
									videoX, videoY, videoW, videoH, start);
							return PLAYER_INIT_VALUE;
						} else {
							FailCount = 0;
						}
					} else {
						isMediaPlayer = false;
						wzPlayer = createWzPlayer(mCurPath, start, mMusic,
								false);
					}
				} else {
					FailCount = 0;
				}
			} else {
				isMediaPlayer = false;
				// A path with no file on disk is opened as encrypted.
				wzPlayer = createWzPlayer(mCurPath, start, mMusic,
						!file.exists());
			}
		}

		if (mPlayer != null || wzPlayer != null)
			isMusic = mMusic;
		// A manager that ends with MANAGER_UNKNOWN counts as no engine.
		if (mPlayer == null && (wzPlayer == null || wzPlayer.GetCurrentPlayer() == WzPlayerManager.MANAGER_UNKNOWN))
			nResult = PLAYER_INIT_VALUE;

		MediaPlayerActivity.postPlayerMsg(nResult == 0 ? 203 : 204);

		return nResult;
	}

	/**
	 * Returns the extension with its dot; "/a/b.tev" gives ".tev". A name with no '.' after its
	 * last '/' gives "".
	 */
	public static String getExtFormat(String filename) {
		int dot = filename.lastIndexOf(".");
		return dot > filename.lastIndexOf("/") ? filename.substring(dot, filename.length()) : "";

	}

	public void close() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}

		if (wzPlayer != null) {
			wzPlayer.stop();
			wzPlayer.close();
			wzPlayer.Release();
			wzPlayer = null;

			if (_glSurfaceView != null)
				_glSurfaceView.onPause();

		}

		InitData();

		return;
	}

	/**
	 * pos is in milliseconds. MediaPlayer takes it as is, while the manager gets whole seconds, so
	 * 2500 becomes 2.
	 */
	public void seek(float pos) {
		if (mPlayer == null && wzPlayer == null)
			return;
		if (mPlayer != null)
			mPlayer.seekTo((int) pos);
		if (wzPlayer != null)
			wzPlayer.seek((int) (pos / 1000.0f));

		MediaPlayerActivity.postPlayerMsg(205);

		return;
	}

	/**
	 * Returns milliseconds, with the manager's duration multiplied by 1000 to match MediaPlayer.
	 * For WzPlayer playback it also rescales the surface from the video's own size to the window.
	 */
	public float getTotalTime() {
		float tm = 0;

		if (mPlayer != null) {
			try {
				tm = mPlayer.getDuration();
			} catch (Exception e) {
			}
		}

		// isMediaPlayer is false whenever MediaPlayer is not the chosen engine, and then the
		// manager's value replaces any MediaPlayer reading.
		if (!isMediaPlayer) {

			if (wzPlayer != null)
				tm = (float) wzPlayer.duration() * 1000.0f;

			if (_glSurfaceView != null) {

				_glSurfaceView.cleanScreen();

				if (wzPlayer != null)
					_glSurfaceView.setVideo(0, videoW, videoH,
							wzPlayer.getVideoWidth(), wzPlayer.getVideoHeight());

			}
		}

		return tm;
	}

	public float getCurTime() {
		float tm = 0;

		if (mPlayer != null) {
			try {
				tm = mPlayer.getCurrentPosition();
			} catch (Exception e) {
			}
		}

		if (!isMediaPlayer && wzPlayer != null) {
			tm = (float) wzPlayer.curpos() * 1000.0f;

			// A completed state posts 204, the same message CompletionListener posts.
			if (wzPlayer.getState() == WzPlayerBase.WZPLAYER_STATE_COMPLETED) {
				isMediaPlayer = false;
				MediaPlayerActivity.postPlayerMsg(204);
			} else if (tm < 1000) {
				if (_glSurfaceView != null)
					_glSurfaceView.setVideo(0, videoW, videoH, videoW, videoH);
			}
		}

		return tm;
	}

	public float getVolume() {
		// Reports the cached average rather than a value read back from the player, and 0 when
		// there is no MediaPlayer.
		float vol = 0.0f;
		if (mPlayer != null) {
			vol = (mLeftVolume + mRightVolume) / 2;
		}
		return vol;
	}

	public void setVolume(float volume) {
		// Only MediaPlayer volume is set; the call is ignored when only the manager is open.
		if (mPlayer == null)
			return;

		mLeftVolume = mRightVolume = volume;
		mPlayer.setVolume(mLeftVolume, mRightVolume);
	}

	private MediaPlayer createMediaPlayer(String szFileName, boolean mMusic) {

		try {
			// The GL surface is paused before MediaPlayer takes the display.
			if (_glSurfaceView != null)
				_glSurfaceView.onPause();

		} catch (Exception e) {
			e.printStackTrace();
		}

		MediaPlayer mediaPlayer = null;

		try {
			mediaPlayer = new MediaPlayer();
			// Stored in the field at once; if setup fails later, open overwrites it with the null
			// result.
			mPlayer = mediaPlayer;

			mediaPlayer.setOnPreparedListener(new PreparedListener());
			mediaPlayer.setOnCompletionListener(new CompletionListener());
			mediaPlayer.setOnErrorListener(new OnErrorListener());
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Music needs no display, so it is prepared at once and returned.
			if (mMusic) {
				mediaPlayer.setDataSource(szFileName);
				mediaPlayer.prepare();
				return mediaPlayer;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		try {
			holderfail = false;
			mediaPlayer.setDisplay(mHolder);
		} catch (Exception e) {
			System.out.println("e.printStackTrace();" + e.getMessage());

			holderfail = true;
		}

		// A display failure does not stop preparation; only a failure in setDataSource or prepare
		// marks the surface error.
		try {
			mediaPlayer.setDataSource(szFileName);
			mediaPlayer.prepare();
		} catch (Exception e) {

			try {
				mediaPlayer.release();
				mediaPlayer = null;
				createPlayerRet = PLAYER_ERR_SURFACE_EXCEPTION;
				e.printStackTrace();
			} catch (Exception er) {
				er.printStackTrace();
				return null;
			}
		}

		return mediaPlayer;
	}

	/**
	 * Opens szFileName in the shared manager and starts it when openFile returns 0. If no manager
	 * exists, one is created with true and music mode is forced, which skips the GL surface step.
	 * The encrypted type is chosen when isbin is set or the extension is in the list. Any
	 * exception nulls the shared manager and returns null.
	 */
	private WzPlayerManager createWzPlayer(String szFileName, double start,
			boolean mMusic, boolean isbin) {
		isEncrypted = isbin;
		int nResult;
		try {
			String tmppath = mCurPath.toLowerCase();
			String tmpformat = getExtFormat(tmppath);
			int encryptType = 0;
			if (wzPlayer == null) {
				wzPlayer = new WzPlayerManager(true, mContext);
				mMusic = true;
			}

			if (isbin || encryptedExtFormats.indexOf(tmpformat) > -1) {
				encryptType = WzPlayerBase.MEDIA_TYPE_TEE;
			}

			if (!mMusic) {

				nResult = wzPlayer.openFile(szFileName, start, videoW, videoH,
						encryptType);
				if (_glSurfaceView != null) {
					// The GL surface is resumed only when the manager runs the wzplayer; otherwise it is
					// paused.
					if (wzPlayer.GetCurrentPlayer() == WzPlayerManager.MANAGER_WZPLAYER) {
						_glSurfaceView.onResume();
						_glSurfaceView.setVideo(0, videoW, videoH, 0, 0);
					} else {
						_glSurfaceView.pause();
					}
				}

			} else
				nResult = wzPlayer.openFile(szFileName, start, videoW, videoH,
						encryptType);

			if (nResult == 0) {
				wzPlayer.playFile();
			}

		} catch (Exception e) {
			wzPlayer = null;
			e.printStackTrace();
		}

		return wzPlayer;
	}

	private class PreparedListener implements MediaPlayer.OnPreparedListener {

		public void onPrepared(MediaPlayer mp) {

			// For video, a display that failed during setup is attached now that the player is
			// prepared.
			if (!isMusic) {
				if (holderfail)
					mp.setDisplay(mHolder);

				holderfail = false;
			}
		}
	}

	private class CompletionListener implements MediaPlayer.OnCompletionListener {

		public void onCompletion(MediaPlayer mp) {

			// Clears the engine flag and posts 204, the same code open posts on failure.
			isMediaPlayer = false;

			MediaPlayerActivity.postPlayerMsg(204);
		}
	}

	private class OnErrorListener implements MediaPlayer.OnErrorListener {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			System.out.println("OnErrorListener " + what + " extra " + extra);
			// Returning false makes MediaPlayer go on to call its completion listener.
			return false;
		}
	}

	/**
	 * Releases the surface and the shared manager but leaves any MediaPlayer open; removeView
	 * calls this.
	 */
	public void Destroy() {
		if (_glSurfaceView != null) {
			_glSurfaceView.onRelease();
			_glSurfaceView = null;
		}

		if (wzPlayer != null) {

			wzPlayer.Release();
			wzPlayer = null;
		}

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		System.out.println("surfaceCreated " + holderfail + " " + isMusic
				+ " " + mPlayer);
		// Retries, with the new holder, a display that setDisplay failed to attach in
		// createMediaPlayer.
		if (!isMusic && mPlayer != null) {
			try {
				if (holderfail)
					mPlayer.setDisplay(holder);

				holderfail = false;
			} catch (Exception e) {
				holderfail = true;
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}
}
