/*
 * Builds the GL view for a TlPlayerV2 by attaching a TlPlayerRender that uses OpenGL ES 2, then
 * forwards player events and display-mode changes to that renderer. After OnRelease the renderer
 * is gone, so tlpEvent and setVideo must not be called.
 */
package com.bramelia.tlplayer;

import android.content.Context;

import com.bramelia.tlplayer.gles2.TlPlayerGLSurfaceView;

public class TlPlayerSurface extends TlPlayerGLSurfaceView {
    private TlPlayerRender m_renderer = null;

	public TlPlayerSurface(Context ctx, TlPlayerV2 _player) {
        super(ctx);
        setEGLContextClientVersion(2);
        m_renderer = new TlPlayerRender(_player, getWidth(), getHeight());
        setRenderer(m_renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        requestFocus();
     	setFocusableInTouchMode(true);
	}

	public int tlpEvent(int request, int data){
		return m_renderer.PlayerEvent(request, data);
	}

	public void OnRelease(){
		m_renderer = null;
	}

	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
	}

	public void setVideo(int mode, int width,int height, int vWidth,int vHeight) {
		m_renderer.setVideoMode(mode,width,height,vWidth,vHeight);
	}
}
