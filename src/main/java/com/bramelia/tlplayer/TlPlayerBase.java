/*
 * Holds the player's shared constants and value types, plus a default player whose methods report
 * failure or neutral values. VideoMode.modeChange turns a display mode, the video size and the
 * window size into a VideoRect, and uses modeAspectChange for the modes that keep a ratio. The
 * short form of OpenUrl adds default video and audio output codes and calls the long form, which
 * here returns RET_FAILED. TlPlayerEvent receives numbered events, each with one int of data.
 */
package com.bramelia.tlplayer;

/**
 * Default implementations: OpenUrl fails with -1, getters return 0 or false, GetState returns
 * STATE_UNINIT, and the other methods do nothing.
 */
public class TlPlayerBase {

	/* 返回值 */
	public static final int RET_OK = 0; // 成功
	public static final int RET_FAILED = -1; // 失败

	/* dump 类型 */
	public static final int DUMP_AUDIO = 0;
	public static final int DUMP_VIDEO = 1;
	public static final int DUMP_SUB = 2;
	public static final int DUMP_PIC = 3;

	public static final int STREAM_DEFAULT = 0;
	public static final int STREAM_FILE = 1;
	public static final int STREAM_NETSTREAM = 2;
	public static final int STREAM_ENCRYPT = 3;
	public static final int STREAM_ENCRYPT2 = 4;

	/* 音频指针 */
	public static final int AUDIO_DEFAULT = 5;
	public static final int AUDIO_TRACK = 5;
	public static final int AUDIO_OPENSLES = 6;
	public static final int AUDIO_TRACK2 = 9;

	/* 视频指针 */
	public static final int VIDEO_DEFAULT = 6;
	public static final int VIDEO_GLES2 = 6;

	/* 播放状态 */
	public static final int STATE_INIT = 0;
	public static final int STATE_OPEN = 1;
	public static final int STATE_STOP = 2;
	public static final int STATE_PLAYING = 3;
	public static final int STATE_PAUSE = 4;
	public static final int STATE_BUFFERING= 5;
	/**
	 * GetState here returns this value, and so does TlPlayerManager.GetState when no player is
	 * open.
	 */
	public static final int STATE_UNINIT = 6;

	// 画面显示的模式
	public static class VideoMode {

		static public final int VIDEO_MODE_FULL = 0;
		static public final int VIDEO_MODE_VSIZE = 1;
		static public final int VIDEO_MODE_16_9 = 2;
		static public final int VIDEO_MODE_4_3 = 3;

		/**
		 * aspect is height over width. The rect fills the window along one axis and keeps the
		 * ratio on the other. Example: window 1920x1080 (ratio 0.5625), aspect 0.75 gives width
		 * 1920, height 1440, top -180, left 0.
		 */
		private VideoRect modeAspectChange(float aspect, VideoSize m_video, VideoSize m_window) {
			VideoRect m_rect = new VideoRect();

			// The window's height-over-width decides which axis is filled. With a 1920x1080 window
			// (0.5625) and aspect 0.5, width stays 1920, height is 960, top is 60 and left is 0.
			// With aspect 0.75 the else branch keeps height 1080, width becomes 1440, left is 240
			// and top stays 0.
			if (aspect < m_window.height / m_window.width) {
				m_rect.width = m_window.width;
				m_rect.height = (m_window.width * aspect);
				m_rect.top = (m_window.height - m_rect.height) / 2;
			} else {
				m_rect.height = m_window.height;
				m_rect.width = (m_rect.height / aspect);
				m_rect.left = (m_window.width - m_rect.width) / 2;
			}
			return m_rect;
		}

		public VideoMode() {

		}

		/**
		 * Returns null for a mode outside the four constants, so callers must check the result
		 * before using it. FULL stretches the rect to the window with no offsets and ignores the
		 * video size.
		 */
		public VideoRect modeChange(int mode, VideoSize m_video, VideoSize m_window) {
			VideoRect rect = null;

			switch (mode) {
				case VIDEO_MODE_16_9: {
					rect = modeAspectChange(9.0f / 16.0f, m_video, m_window);
					break;
				}
				case VIDEO_MODE_4_3: {
					rect = modeAspectChange(3.0f / 4.0f, m_video, m_window);
					break;
				}
				case VIDEO_MODE_VSIZE: {
					// The video keeps its native size, centred, only when the window is strictly
					// larger on both axes. Otherwise the video's own height-over-width goes to
					// modeAspectChange so the video shrinks to fit. Example: a 640x360 video in a
					// 1920x1080 window gives left 640 and top 360.
					if (m_window.width > m_video.width && m_window.height > m_video.height) {
						rect = new VideoRect();
						rect.width = m_video.width;
						rect.left = (m_window.width - rect.width) / 2;
						rect.height = m_video.height;
						rect.top = (m_window.height - rect.height) / 2;
						break;
					} else {
						rect = modeAspectChange(m_video.height / m_video.width, m_video, m_window);
						break;
					}
				}
				case VIDEO_MODE_FULL: {
					rect = new VideoRect();
					rect.width = m_window.width;
					rect.height = m_window.height;
					break;
				}
				default:
					break;
			}
			return rect;
		}
	}

	// 视频窗口描述
	public static class VideoSize {
		public VideoSize() {

		}

		public VideoSize(float _width, float _height) {
			width = _width;
			height = _height;
		}

		public float width = 0;
		public float height = 0;
	}

	// 视频实际显示位置及区域
	public static class VideoRect {
		public VideoRect() {

		}

		public VideoRect(float _left, float _top, float _width, float _height) {
			left = _left;
			top = _top;
			width = _width;
			height = _height;
		}

		public float left = 0;
		public float top = 0;
		public float width = 0;
		public float height = 0;
	}

	// 播放器状态回调接口
	public interface TlPlayerEvent {

		public static final int EVENT_CACHE = 1;
		public static final int EVENT_OPEN = 2;
		public static final int EVENT_PLAY = 3;
		public static final int EVENT_END = 4;
		public static final int EVENT_SEEK = 5;

		public int Callback(TlPlayerV2 _player, int _request, int _data);
	}

	// 打开网络媒体
	public int OpenUrl(String _url, int _width, int _height, int _isEncryption) {
		return OpenUrl(_url, _width, _height, _isEncryption, VIDEO_DEFAULT, AUDIO_OPENSLES);
	}

	public int OpenUrl(String _url, int _width, int _height, int _isEncryption, int _videoOutput, int _audioOutput) {
		return -1;
	}

	public void Play() throws Exception {

	}

	public void Resume() {

	}

	public void Pause() {

	}

	public void Stop() {

	}

	public void Close() throws Exception {

	}

	public void Seek(double _fact) throws Exception {

	}

	public double Curpos() {
		return 0.0;
	}

	public double Duration() {
		return 0.0;
	}

	/**
	 * Takes whole seconds despite its name, and zero or negative input gives 00:00:00. Example:
	 * 3725 gives hour 1 with 125 left over, then min 2 and sec 5, so the result is 01:02:05. Hours
	 * of 100 or more print all their digits, because %02d only sets a minimum width.
	 */
	public static String doubleToTimeStr(int value) {
		int hour = 0;
		int min = 0;
		int sec = 0;
		if (value > 0) {
			hour = value / 3600;
			value = value - hour * 3600;
			min = value / 60;
			sec = value - min * 60;
		}
		return String.format("%02d:%02d:%02d", hour, min, sec);
	}

	// 获取视频宽度
	public int GetVideoWidth() {
		return 0;
	}

	// 获取视频高度
	public int GetVideoHeight() {
		return 0;
	}

	public void Resize(final int szWidth, final int szHeight) {

	}

	// 获取状态
	public int GetState() {
		return STATE_UNINIT;
	}

	// 播放状态
	public boolean IsPlaying() {
		return false;
	}

	// 停止状态
	public boolean IsStopped() {
		return false;
	}

	// 释放播放
	public void Release() {

	}

	// 设置播放窗口是否显示
	public void SetVisible(boolean _show) {
	}

	// 播放窗口是否显示
	public boolean IsVisible() {
		return false;
	}

	// 播放速度设置
	public void SetSpeed(float _speed) throws Exception {
	}

	// 播放速度获取
	public float GetSpeed() throws Exception {
		return 0.0f;
	}

	public void SetMutex(boolean _mutex) throws Exception {

	}

	public boolean IsMutex() throws Exception {
		return false;
	}
}
