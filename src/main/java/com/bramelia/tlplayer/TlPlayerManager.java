/*
 * Chooses between a system player and the shared TlPlayerV2 instance for each opened URL, then
 * forwards every later call to whichever one opened it. The constructor always obtains the
 * TlPlayerV2 instance and creates the system player only when asked. OpenUrl tries the system
 * player first, falls back to TlPlayerV2 and records the winner in m_player. Play, Seek, the
 * getters and the other methods dispatch on that field, and Close resets it. Release must be the
 * last call, since it drops both players.
 */
package com.bramelia.tlplayer;

import android.graphics.Bitmap;

/**
 * 播放器切换管理类。
 *
 */
public class TlPlayerManager {

	/* MANAGER 状态信息 */
	public static final int MANAGER_UNKNOWN       = 0;
	public static final int MANAGER_SYSPLAYER    = 1;
	public static final int MANAGER_TLPLAYER     = 2;

	/* 播放器状态 */
	private int m_player = 0;

	/* 需要使用到的系统播放器 */
	private TlPlayerSystemPlayer m_sysPlayer = null;

	/* 需要使用到的TlPlayer播放器 */
	private TlPlayerV2 m_tlplayer = null;

	/* 默认构造函数 */
	public TlPlayerManager(boolean isUseSystem) {

		m_tlplayer = TlPlayerV2.GetInstance();

		//仅在需要时创建系统播放器
		if (isUseSystem) {
			m_sysPlayer = new TlPlayerSystemPlayer();
		}
	}

	/* 获取当前使用的播放器 */
	public int GetCurrentPlayer() {
		return m_player;
	}

	/* 获取当前系统播放器 */
	public TlPlayerSystemPlayer GetSystemPlayer() {
		return m_sysPlayer;
	}

	/* 获取当前实例播放器 */
	public TlPlayerV2 GetTlPlayer() {
		return m_tlplayer;
	}

	/* 设置播放器状态监听，监听只设置到TlPlayer播放器上 */
	public void setListener(TlPlayerBase.TlPlayerEvent listener) {
		m_tlplayer.SetListener(listener);
	}

	/* 释放播放器 */
	public void Release() throws Exception {

		//需要释放系统播放器
		if (m_sysPlayer != null) {
			// The system player is stopped, closed and released even when it did not open the
			// current media.
			m_sysPlayer.Stop();
			m_sysPlayer.Close();
			m_sysPlayer.Release();
			m_sysPlayer = null;
		}

		//需要释放资源播放器
		if (m_tlplayer != null) {

			// TlPlayerV2 is stopped and closed only when it is the active player, but its shared
			// instance is released in every case. After this, setListener and OpenUrl would
			// dereference a null field.
			if (m_player == MANAGER_TLPLAYER) {
				m_tlplayer.Stop();
				m_tlplayer.Close();
			}

			TlPlayerV2.ReleaseInstance();
			m_tlplayer = null;
		}
	}

	/* 打开播放器 */
	public int OpenUrl(String szFileName, int width, int height, int media) {
		// The start value of 1 is not RET_OK, so when no system player was created the call goes
		// straight to TlPlayerV2.
		int nResult = 1;

		if (m_sysPlayer != null) {
			nResult = m_sysPlayer.OpenUrl(szFileName, width, height, media);
		}

		/* 系统播放器打开失败 */
		if (nResult != TlPlayerBase.RET_OK) {

			// If the fallback fails, m_player is left at MANAGER_UNKNOWN and the method returns
			// TlPlayerV2's error code, not the system player's.
			if ((nResult = m_tlplayer.OpenUrl(szFileName, width, height, media)) != TlPlayerBase.RET_OK) {
				// With no open player, every control call does nothing. The getters return 0,
				// false or STATE_UNINIT.
				m_player = MANAGER_UNKNOWN;
			} else {
				m_player = MANAGER_TLPLAYER;
			}
		} else {
			m_player = MANAGER_SYSPLAYER;
		}

		return nResult;
	}

	/* 打开播放器，并指定视频与音频输出 */
	public int OpenUrl(String szFileName, int width, int height, int media, int video, int audio) {
		int nResult = 1;

		// 优先尝试系统播放器
		if (m_sysPlayer != null) {
			// Follows the same order as the four-argument form and passes the chosen video and
			// audio output codes to whichever player is tried.
			nResult = m_sysPlayer.OpenUrl(szFileName, width, height, media, video, audio);
		}

		/* 失败的时候使用TlPlayer播放器 */
		if (nResult != TlPlayerBase.RET_OK) {

			if ((nResult = m_tlplayer.OpenUrl(szFileName, width, height, media, video, audio)) != TlPlayerBase.RET_OK) {
				m_player = MANAGER_UNKNOWN;
			} else {
				m_player = MANAGER_TLPLAYER;
			}
		} else {
			m_player = MANAGER_SYSPLAYER;
		}

		return nResult;
	}

	/* 开始播放 */
	public void Play() throws Exception {
		// When m_player is MANAGER_UNKNOWN nothing is called here, and the same holds for each
		// dispatching method below.
		if (m_player == MANAGER_TLPLAYER) {
			m_tlplayer.Play();
		} else if (m_player == MANAGER_SYSPLAYER) {
			m_sysPlayer.Play();
		}
	}

	/* 恢复播放 */
	public void Resume() {
		if (m_player == MANAGER_TLPLAYER) {
			m_tlplayer.Resume();
		} else if (m_player == MANAGER_SYSPLAYER) {
			m_sysPlayer.Resume();
		}
	}

	/* 暂停播放 */
	public void Pause() {
		if (m_player == MANAGER_TLPLAYER) {
			m_tlplayer.Pause();
		} else if (m_player == MANAGER_SYSPLAYER) {
			m_sysPlayer.Pause();
		}
	}

	/* 停止播放 */
	public void Stop() {
		if (m_player == MANAGER_TLPLAYER) {
			m_tlplayer.Stop();
		} else if (m_player == MANAGER_SYSPLAYER) {
			m_sysPlayer.Stop();
		}
	}

	/* 关闭播放器 */
	public void Close() throws Exception {

		if (m_player == MANAGER_TLPLAYER) {
			m_tlplayer.Close();
		} else if (m_player == MANAGER_SYSPLAYER) {
			m_sysPlayer.Close();
		}

		// Reached only if the close call did not throw. Once the field is reset, further control
		// calls do nothing until OpenUrl succeeds again.
		m_player = MANAGER_UNKNOWN;
	}

	/* 根据位置，即当前位置/总长度的位置来快进或快退 */
	public void Seek(double fact) throws Exception {

		if (m_player == MANAGER_TLPLAYER) {
			m_tlplayer.Seek(fact);
		} else if (m_player == MANAGER_SYSPLAYER) {
			m_sysPlayer.Seek(fact);
		}
	}

	/* 当前位置 */
	public double Curpos() {

		if (m_player == MANAGER_TLPLAYER) {
			return m_tlplayer.Curpos();
		} else if (m_player == MANAGER_SYSPLAYER) {
			return m_sysPlayer.Curpos();
		}

		return 0.0;
	}

	/* 时长 */
	public double Duration() {

		if (m_player == MANAGER_TLPLAYER) {
			return m_tlplayer.Duration();
		} else if (m_player == MANAGER_SYSPLAYER) {
			return m_sysPlayer.Duration();
		}

		return 0.0;
	}

	/* 获取视频宽度 */
	public int GetVideoWidth() {

		if (m_player == MANAGER_TLPLAYER) {
			return m_tlplayer.GetVideoWidth();
		} else if (m_player == MANAGER_SYSPLAYER) {
			return m_sysPlayer.GetVideoWidth();
		}

		return 0;
	}

	/* 获取视频高度 */
	public int GetVideoHeight() {

		if (m_player == MANAGER_TLPLAYER) {
			return m_tlplayer.GetVideoHeight();
		} else if (m_player == MANAGER_SYSPLAYER) {
			return m_sysPlayer.GetVideoHeight();
		}

		return 0;
	}

	/* 获取播放状态 */
	public int GetState() {
		if (m_player == MANAGER_TLPLAYER) {
			return m_tlplayer.GetState();
		} else if (m_player == MANAGER_SYSPLAYER) {
			return m_sysPlayer.GetState();
		}

		return TlPlayerBase.STATE_UNINIT;
	}

	/* 是否正在播放 */
	public boolean IsPlaying() {

		if (m_player == MANAGER_TLPLAYER) {
			return m_tlplayer.IsPlaying();
		} else if (m_player == MANAGER_SYSPLAYER) {
			return m_sysPlayer.IsPlaying();
		}

		return false;
	}

	/* 是否已经停止播放 */
	public boolean IsStopped() {
		if (m_player == MANAGER_TLPLAYER) {
			return m_tlplayer.IsStopped();
		} else if (m_player == MANAGER_SYSPLAYER) {
			return m_sysPlayer.IsStopped();
		}

		return false;
	}

	/* 设置播放速度，仅对TlPlayer播放器生效 */
	public void SetSpeed(float speed) throws Exception {

		if (m_player == MANAGER_TLPLAYER) {
			m_tlplayer.SetSpeed(speed);
		}
	}

	/* 获取播放速度，仅对TlPlayer播放器生效 */
	public float GetSpeed() throws Exception {

		// Returns 0.0f when the system player is active or no player is open.
		return (m_player == MANAGER_TLPLAYER) ? m_tlplayer.GetSpeed() : 0.0f;
	}

	/* 注册位图，当前未实现 */
	public int registerBitmap(Bitmap bitmap) {
		return TlPlayerBase.RET_OK;
	}
}
