/*
 * Connects GL surface events to a WzPlayerV1. init registers this object as the view's renderer;
 * from then on the GL thread calls it to create, resize, draw and lose the player's surface. A
 * listener, if one is set, hears when the surface is ready and when it is gone.
 */
package com.bramelia.wzplayer.gles2;

import android.view.SurfaceView;

import com.bramelia.wzplayer.WzPlayerV1;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Renders a WzPlayerV1's video on a WzPlayerGL2View and tells a listener when its surface comes and goes. */
public class WzPlayerGL2Impl implements WzPlayerGLSurfaceView.Renderer {
	public interface VideoWindowListener {
		void onVideoRenderingSurfaceReady(WzPlayerGL2Impl vw, SurfaceView surface);

		void onVideoRenderingSurfaceDestroyed(WzPlayerGL2Impl vw);
	}

	private final WzPlayerGL2View mView;
	private final WzPlayerV1 mPlayer;
	private VideoWindowListener mListener;
	/**
	 * Starts at 0; see setOpenGLESDisplay.
	 */
	private int mDisplay = 0;

	public WzPlayerGL2Impl(WzPlayerGL2View view, WzPlayerV1 player) {
		mView = view;
		mPlayer = player;
	}

	public void setListener(VideoWindowListener listener) {
		mListener = listener;
	}

	/** 1 shows the video frames on the surface, 0 draws without showing them. */
	public void setOpenGLESDisplay(int display) {
		mDisplay = display;
	}

	public void init() {
		// GLSurfaceView accepts a renderer only once per view, so init must be called once, before
		// the view is attached.
		mView.setRenderer(this);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mPlayer.initSurface();
		if (mListener != null)
			mListener.onVideoRenderingSurfaceReady(this, mView);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mPlayer.resize(width, height);
	}

	public void onDrawFrame(GL10 gl) {
		// The flag is inverted on its way to the player: mDisplay 1 passes 0, and any other value,
		// 0 included, passes 1.
		mPlayer.drawSurface(mDisplay == 1 ? 0 : 1);
	}

	public void onSurfaceLost() {
		// Reached from WzPlayerGLSurfaceView.surfaceDestroyed before GLSurfaceView's own teardown,
		// so the player drops its surface first and the listener is told afterwards.
		mPlayer.destorySurface();
		if (mListener != null)
			mListener.onVideoRenderingSurfaceDestroyed(this);
	}
}
