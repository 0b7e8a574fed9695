/*
 * Draws video through WzPlayerV1 from a GL surface view. Each frame calls drawSurface, and surface
 * creation rebuilds the player's surface by destroying it and then initialising it. Layout setters
 * store a rect and raise _flag under the same VideoMode rules as WzPlayerRender; onDrawFrame
 * applies the rect as the GL viewport, offsets included, under a lock on this. CleanScreen turns
 * the next frame into a black clear, while Release and setState do nothing.
 */
package com.bramelia.wzplayer;

import com.bramelia.wzplayer.gles2.WzPlayerGLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WzPlayerRender2 implements WzPlayerGLSurfaceView.Renderer {

	public static final int FULL_VIDEO_SCREEN 		= 0;
	public static final int VIDEO_16_9_SCREEN 		= 1;
	public static final int VIDEO_4_3_SCREEN 		= 2;
	public static final int VIDEO_SCREEN_DEFAULT 	= 3;
	
    private int  _handle = 0;
	private int  _left   = 0;
	private int  _top   = 0;
	private int  _width  = 0;
	private int  _height = 0;
	/**
	 * Starts at 0, so the constructor's size is not applied until a layout setter runs.
	 */
	private int  _flag	  = 0;
	private float _aspect = 0;
	public int   m_video_mode = FULL_VIDEO_SCREEN;
	private boolean _clean    = false;
	private WzPlayerV1 _player = null;
	
	public WzPlayerRender2(WzPlayerV1 player,int width,int height){
		_width = width;
		_height = height;
		_player = player;
	}
	
	public void Release(){
	}
	
	public void setState(int state){
		
	}
	
	public void setVideoMode(int x,int y,int vWidth,int vHeight){
		_flag = 1;
		
		_left   = x;
		_top  	 = y;
		_height = vHeight;
		_width 	 = vWidth;
	}
	
	public void CleanScreen(){
		_clean = true;
	}
	
	/**
	 * A zero height becomes 1 before the ratio is taken; a null rect from an unknown mode leaves
	 * the flag and the layout unchanged.
	 */
	public void setVideoMode(int mode,int width,int height,int vWidth,int vHeight){
		int h = height == 0 ? 1 : height;
		
		//视频窗口(整个屏)比例
		WzPlayerBase.VideoMode m_mode = new WzPlayerBase.VideoMode();
		m_video_mode = mode;
		
		WzPlayerBase.VideoSize video = new WzPlayerBase.VideoSize(vWidth,vHeight);
		WzPlayerBase.VideoSize window = new WzPlayerBase.VideoSize(width,h);
		WzPlayerBase.VideoRect rect = m_mode.modeChange(mode, video, window);
		
		if(rect != null){
			_flag = 1;
			_left   = (int) rect.left;
			_top  	= (int) rect.top;
			_height = (int) rect.height;
			_width 	= (int) rect.width;
		}
	}
	
	public int getVideoMode(){
		return m_video_mode;
	}
	
	/**
	 * Same rule as WzPlayerRender.setVideoPos: 16/9 in a 1280x1024 window keeps width 1280 and
	 * gives height 720 and top 152.
	 */
	private void setVideoPos(float aspect,int width,int height){
		_flag = 1;
		if(aspect <= 0 || m_video_mode == FULL_VIDEO_SCREEN){
			_left  = 0;
			_top   = 0;
			_height = height;
			_width   = width;
			
			return;
		}
		
		int wWidth  = width;
		int wHeight = height;
		int nXOffset = 0;
		int nYOffset = 0;
		if(((float)width / (float) height) > aspect){
			width = (int)(height * aspect);
			nXOffset = (wWidth - width) / 2;
		}else{
			height =  (int)(width / aspect);
			nYOffset = (wHeight - height) / 2;
		}
		
		_left   = nXOffset;
		_top    = nYOffset;
		_height = height;
		_width   = width;
	}
	
    public void onDrawFrame(GL10 gl){
    	
    	// The lock covers the flag check, the viewport update, the clean check and the draw call
    	// as one step.
    	synchronized (this) {
			
    	
	    	if(_flag == 1){
	    		// Unlike WzPlayerRender, the offsets go into the viewport itself.
	    		gl.glViewport(_left,_top,_width,_height);
	    		_flag = 0;
	    	}
	    	
			if(_clean){
				gl.glClearColor(0, 0, 0, 1);
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
				_clean = false;
			}else{
				_player.drawSurface(0);
			}
    	}
    }
    
    public void onSurfaceChanged(GL10 gl , int width, int height){
    	
    }
    
    /**
     * Destroys before initialising, so each new GL surface starts from a freshly initialised
     * player surface.
     */
    public void onSurfaceCreated(GL10 gl , EGLConfig config){
    	_player.destorySurface();
    	_player.initSurface();
    }

	@Override
	public void onSurfaceLost() {
		_player.destorySurface();
	}

}
