/*
 * Serves as the GL renderer for the player view. It passes surface creation, each frame and
 * surface loss on to TlPlayerV2, and keeps a display rectangle for the chosen mode. setVideoMode
 * stores the mode and aspect and computes the rectangle through setVideoPos. onSurfaceChanged
 * recomputes the rectangle with the stored aspect for the new surface size.
 */
package com.bramelia.tlplayer;

import com.bramelia.tlplayer.gles2.TlPlayerGLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TlPlayerRender implements TlPlayerGLSurfaceView.Renderer {
	// 全屏
	public static final int FULL_VIDEO_SCREEN = 0;
	// 16:9
	public static final int VIDEO_16_9_SCREEN = 1;
	// 4:3
	public static final int VIDEO_4_3_SCREEN = 2;
	// 按视频原始比例
	public static final int VIDEO_SCREEN_DEFAULT = 3;

	private int _left = 0;
	private int _top = 0;
	private int _width = 0;
	private int _height = 0;
	private boolean isModify = false;
	private float _aspect = 0.0f;
	public int m_video_mode = FULL_VIDEO_SCREEN;
	private TlPlayerV2 m_player = null;

	public TlPlayerRender(TlPlayerV2 player, int w, int h) {
		m_player = player;
		_width = w;
		_height = h;
	}

	public int PlayerEvent(int request, int data) {
		return m_player.PlayEvent(request, data);
	}

	//设置视频显示模式
	public void setVideoMode(int mode, int width, int height, int vWidth, int vHeight) {
		// A zero height is raised to 1 so the width-over-height ratio in setVideoPos never divides
		// by zero.
		height = (height == 0) ? 1 : height;
		m_video_mode = mode;

		switch (mode) {
			case VIDEO_16_9_SCREEN: {
				_aspect = (float) 16.0f / 9.0f;
				setVideoPos(_aspect, width, height);
				break;
			}
			case VIDEO_4_3_SCREEN: {
				_aspect = (float) 4.0f / 3.0f;
				setVideoPos(_aspect, width, height);
				break;
			}
			case VIDEO_SCREEN_DEFAULT: {
				// Here the aspect is width over height, the inverse of VideoMode's aspect.
				_aspect = (float) vWidth / vHeight;
				setVideoPos(_aspect, width, height);
				break;
			}
			default: {
				setVideoPos(0.0f, width, height);
				break;
			}
		}
	}

	public int getVideoMode() {
		return m_video_mode;
	}

	private void setVideoPos(float aspect, int width, int height) {
		isModify = true;
		// FULL mode fills the surface even if an earlier mode left a nonzero _aspect. Example for
		// the other branch: a 1920x1080 surface is wider than 4:3 (1.333), so with 4:3 the width
		// becomes 1440, left becomes 240 and the height stays 1080.
		if (aspect <= 0.0f || m_video_mode == FULL_VIDEO_SCREEN) {
			_left = 0;
			_top = 0;
			_height = height;
			_width = width;
		} else {
			int nXOffset = 0;
			int nYOffset = 0;
			int y = height;
			int x = width;

			if ((float) x / (float) y > aspect) {
				x = (int) (y * aspect);
				nXOffset = (width - x) / 2;
			} else {
				y = (int) (x / aspect);
				nYOffset = (height - y) / 2;
			}

			_left = nXOffset;
			_top = nYOffset;
			_height = y;
			_width = x;
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {

		if (isModify) {
			isModify = false;
		}
		m_player.drawSurface();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		setVideoPos(_aspect, width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		m_player.initSurface(gl);
	}

	public void onSurfaceLost() {
		m_player.doneSurface();
	}
}
