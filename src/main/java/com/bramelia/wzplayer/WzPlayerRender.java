/*
 * Drives a native video renderer from a GL surface view: the constructor creates a native handle,
 * and surface creation, frames, resizes and state changes are forwarded with that handle. Layout
 * setters store a rect and raise _flag, and the next drawn frame pushes the rect to the native
 * resize and the GL viewport, then clears the flag. Frames are skipped until setState passes a
 * state other than STOP. CleanScreen makes the next frame a black clear instead of a render.
 */
package com.bramelia.wzplayer;

import android.opengl.GLES20;
import android.util.Log;

import com.bramelia.wzplayer.gles2.WzPlayerGLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WzPlayerRender implements WzPlayerGLSurfaceView.Renderer{

	public static final int FULL_VIDEO_SCREEN 		= 0;
	public static final int VIDEO_16_9_SCREEN 		= 1;
	public static final int VIDEO_4_3_SCREEN 		= 2;
	public static final int VIDEO_SCREEN_DEFAULT 	= 3;
	
    /**
     * Native handle returned by init(); every native call takes it, and Release passes it to quit.
     */
    private long    _handle = 0;
	private int  _left  = 0;
	private int  _top   = 0;
	private int  _width  = 0;
	private int  _height = 0;
	/**
	 * Starts at 1 so that the first drawn frame pushes the constructor's size to the native side.
	 */
	private int  _flag	 = 1;
	private float _aspect = 0;
	private GL10 _gl      = null;
	public int   m_video_mode = FULL_VIDEO_SCREEN;
	private boolean _isclean  = false;
	private boolean _clean    = false;
	private boolean drawstate = false;
	
	private WzPlayerV1 _player = null;
	
	public WzPlayerRender(WzPlayerV1 player,int width,int height){
		_width = width;
		_height = height;
		_handle = init();
		_player = player;
	}
	
	public void Release(){
		quit(_handle);
	}
	
	/**
	 * Only STOP disables drawing; every other code, UNINIT included, enables it. The state reaches
	 * the native side in both cases.
	 */
	public void setState(int state){
		
		if(state == WzPlayerBase.WZPLAYER_STATE_STOP){
			drawstate = false;
		}else{
			drawstate = true;
		}
		state(_handle,state);
	}
	
	/**
	 * Uses the GL10 kept from the last drawn frame and then drops it, so a second call before
	 * another frame only sets _clean.
	 */
	public void CleanScreen(){
		
		_clean = true;
		
		if(_gl != null){
			_isclean = true;
			_gl.glViewport(0,0,0,0);
			_gl.glClearColor(0.0f,0.0f,0.0f,1.0f);
			_gl = null;
		}
	}
	
	public void setVideoMode(int x,int y,int vWidth,int vHeight){
		_flag = 1;

		_left   = x;
		_top  	 = y;
		_height = vHeight;
		_width 	 = vWidth;
	}
	
	/**
	 * A zero height becomes 1 so the window ratio never divides by zero. An unknown mode gives a
	 * null rect and leaves the previous layout and flag unchanged.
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
			_left   = (int) rect.left;
			_top  	= (int) rect.top;
			_height = (int) rect.height;
			_width 	= (int) rect.width;
			_flag	= 1;
			Log.i("renderer", "_height " + _height + " " + _width + " " + vWidth);
		}
	}
	
	public int getVideoMode(){
		return m_video_mode;
	}
	
	/**
	 * aspect here is width over height, the inverse of VideoMode. Window 1280x720 with 4/3 gives
	 * width 960 and left 160.
	 */
	private void setVideoPos(float aspect,int width,int height){
		_flag = 1;
		// Full mode or a non-positive aspect fills the whole window with no offsets.
		if(aspect <= 0 || m_video_mode == FULL_VIDEO_SCREEN){
			_left   = 0;
			_top  	= 0;
			_height = height;
			_width	= width;
			
			return;
		}
		
		int wWidth = width;
		int wHeight = height;
		int nXOffset = 0;
		int nYOffset = 0;
		// When the window is wider than the target ratio, the height is kept, the width is
		// narrowed and the rect is centred horizontally; otherwise the width is kept and the rect
		// is centred vertically.
		if(((float)width / (float)height) > aspect){
			width = (int)(height * aspect);
			nXOffset = (wWidth - width)/2;
		}else{
			height =  (int)(width / aspect);
			nYOffset = (wHeight - height)/2;
		}
		
		_left   = nXOffset;
		_top    = nYOffset;
		_height = height;
		_width  = width;
	}
	
	/**
	 * Renders one frame through the handle outside onDrawFrame, without the drawstate or _flag
	 * checks.
	 */
	public void quit_block(){
		render(_handle);
	}
	
    public void onDrawFrame(GL10 gl){
    	
    	if(!drawstate){
    		return;
    	}
    	
    	if(gl != null){
			_gl = gl;
		}
    	
    	if(_flag == 1){
    		resize(_handle,_left,_top,_width,_height);
    		// The viewport starts at 0,0 with the rect's size; the offsets reach only the native
    		// resize.
    		GLES20.glViewport(0,0,_width,_height);
    		Log.i("renderer", "draw " + _flag + " _left " + _left + " " + _top + " " + _width + " _height " + _height);
    		_flag = 0;
    	}

		if(_clean){
			gl.glClearColor(0, 0, 0, 1);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			_clean = false;
		}else{
			render(_handle);
		}
    }
    
    public void onSurfaceChanged(GL10 gl , int width, int height){
    	
    }
    
    public void onSurfaceCreated(GL10 gl , EGLConfig config){
    	create(_handle);
    }

	@Override
	public void onSurfaceLost() {
		_player.destorySurface();
	}

	private native long init();
	private native int  resize(long handle,int left,int top,int width,int height);
	private native int  create(long handle);
	private native int  state(long handle,int state);
	private native int  render(long handle);
	private native int  done(long handle);
	private native int  quit(long handle);

}
