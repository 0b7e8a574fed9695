/*
 * Displays video through an OpenGL ES 2.0 surface that uses one of two renderers, picked when the
 * surface is built. Lifecycle and layout calls go to whichever renderer exists. The static
 * refreshVideo redraws the surface registered with SetCallRefresh.
 */
package com.bramelia.wzplayer;

import android.content.Context;

import com.bramelia.wzplayer.gles2.WzPlayerGLSurfaceView;

public class WzPlayerSurface extends WzPlayerGLSurfaceView{
	private static WzPlayerSurface _callRefresh = null;
	private WzPlayerRender m_renderer = null;
	private WzPlayerRender2 m_renderer2 = null;
	private boolean m_isAsync = false;
	public WzPlayerSurface(Context context,WzPlayerV1 player,boolean isAsync) {
		super(context);
		setEGLContextClientVersion(2);
		m_isAsync = isAsync;
		// Async mode draws only on demand, so a frame shows only when requestRender runs, for
		// example through refreshVideo. The other branch sets no render mode here.
		if(m_isAsync)
		{
			m_renderer = new WzPlayerRender(player,getWidth(),getHeight());
			setRenderer(m_renderer);
			setRenderMode(RENDERMODE_WHEN_DIRTY);
		}
		else
		{
			m_renderer2 = new WzPlayerRender2(player,getWidth(),getHeight());
			setRenderer(m_renderer2);
		}
		requestFocus();
		setFocusableInTouchMode(true);
	}
	/**
	 * Stores the surface in a static field that every instance shares, so the last registration
	 * wins and refreshVideo targets it.
	 */
	public void SetCallRefresh(WzPlayerSurface sur)
	{
		_callRefresh =sur;
	}
	/**
	 * Does nothing until a surface is registered, and always returns 0.
	 */
	public static int refreshVideo()
	{
		if(_callRefresh != null)
		{
			_callRefresh.requestRender();
		}
		return 0;
	}
	public void cleanScreen()
	{
	};
	public void onRelease()
	{
		if(m_renderer!= null)
		{
			m_renderer.Release();
			m_renderer = null;
		}
		if(m_renderer2 != null)
		{
			m_renderer2.Release();
			m_renderer2 = null;
		}
	}
	@Override 
	public void onPause()
	{
		onWindowFocusChanged(false);
		super.onPause();
		if(m_renderer != null)
		{
			m_renderer.setState(WzPlayerBase.WZPLAYER_STATE_STOP);
		}
		if(m_renderer2 != null)
		{
			m_renderer2.setState(WzPlayerBase.WZPLAYER_STATE_STOP);
		}
	}
	/**
	 * Unlike onPause, this does not pause the GL view itself and stops only the async renderer.
	 */
	public void pause()
	{
		onWindowFocusChanged(false);
		if(m_renderer != null)
		{
			m_renderer.setState(WzPlayerBase.WZPLAYER_STATE_STOP);
		}
	}
	@Override 
	public void onResume()
	{
		onWindowFocusChanged(true);
		super.onResume();
		if(m_renderer != null)
		{
			m_renderer.setState(WzPlayerBase.WZPLAYER_STATE_INIT);
		}
		if(m_renderer2 != null)
		{
			m_renderer2.setState(WzPlayerBase.WZPLAYER_STATE_INIT);
		}
	}
	public void setVideo(int x,int y,int vWidth,int vHeight)
	{
		if(m_renderer != null)
		{
			m_renderer.setVideoMode(x,y,vWidth,vHeight);
		}
		if(m_renderer2 != null)
		{
			m_renderer2.setVideoMode(x,y,vWidth,vHeight);
		}
	}
	public void setVideo(int mode,int x,int y,int vWidth,int vHeight)
	{
		if(m_renderer != null)
		{
			m_renderer.setVideoMode(mode,x,y,vWidth,vHeight);
		}
		if(m_renderer2 != null)
		{
			m_renderer2.setVideoMode(mode,x,y,vWidth,vHeight);
		}
	}
}
