/*
 * Holds the shared codes for media sources, player states and audio and video render modes. It
 * also holds a base player whose operations do nothing and return -1, 0 or the uninitialised
 * state, and the geometry helpers VideoSize, VideoRect and VideoMode that fit a video rectangle
 * into a window. Renderers build a VideoMode and pass sizes to modeChange, which picks a layout by
 * mode and returns a rect whose offsets centre it. doubleToTimeStr formats a second count for
 * display.
 */
package com.bramelia.wzplayer;

public class WzPlayerBase {
		
	/**
	 * The WZMEDIA_TYPE_AUDIO and WZMEDIA_TYPE_VIDEO codes below reuse the values 0 and 1, so a
	 * code alone does not say which group it belongs to.
	 */
	public static final int WZMEDIA_TYPE_FILE 			= 0x0000;
	public static final int WZMEDIA_TYPE_ENCRYPT 		= 0x0001;
	public static final int WZMEDIA_TYPE_HTTP 			= 0x0002;
	public static final int WZMEDIA_TYPE_RTSP 			= 0x0003;
	public static final int WZMEDIA_TYPE_BT			 	= 0x0004;
	
	public static final int MEDIA_TYPE_TEE				= 0x0400;
	
	public static final int WZMEDIA_TYPE_AUDIO			= 0x0000;
	public static final int WZMEDIA_TYPE_VIDEO			= 0x0001;
	public static final int WZMEDIA_TYPE_STREAM			= 0x0005;
	public static final int WZMEDIA_TYPE_MMS			= 0x0006;
	
	//播放器状态
	public static final int WZPLAYER_STATE_INIT			= 0x0000;	//初始化状态
	public static final int WZPLAYER_STATE_UNINIT		= 0x0007;	//未初始化状态
	public static final int WZPLAYER_STATE_PAUSE		= 0x0003;	//暂停状态
	public static final int WZPLAYER_STATE_PLAYING		= 0x0002;	//播放
	public static final int WZPLAYER_STATE_COMPLETED	= 0x0005;	//播放完毕后停止状态
	public static final int WZPLAYER_STATE_SEEK			= 0x0006;	//拖动中..
	public static final int WZPLAYER_STATE_BUFFERING	= 0x0004;	//缓存中
	
	/**
	 * State codes are not in lifecycle order: STOP is 1, PLAYING is 2 and UNINIT is 7, so test
	 * them for equality rather than by range.
	 */
	public static final int WZPLAYER_STATE_STOP			= 0x0001;	//停止状态或未初始化

	//视频渲染模式
	static public final int WZVIDEO_RENDER_NOVIDEO		= 0x0000;
	static public final int WZVIDEO_RENDER_GDI			= 0x0001;
	static public final int WZVIDEO_RENDER_DDRAW		= 0x0002;
	static public final int WZVIDEO_RENDER_D3D			= 0x0003;
	static public final int WZVIDEO_RENDER_OGL			= 0x0004;
	
	static public final int WZVIDEO_RENDER_ANDROID_SUF	= 0x0005;
	static public final int WZVIDEO_RENDER_IOS_SUF		= 0x0006;
	
	static public final int WZVIDEO_RENDER_OPENCV		= 0x0007;
	static public final int WZVIDEO_RENDER_OPENGLES		= 0x0008;
	static public final int WZVIDEO_RENDER_GDIPLUS		= 0x0009;
	
	static public final int WZVIDEO_RENDER_OPENGLESASYNC= 0x000a;
	
	static public final int WZVIDEO_RENDER_OPENGLES2	= 0x000b;	//opengles
	static public final int WZVIDEO_RENDER_ANDROIDBITMAP= 0x000c;		
	
	//音频渲染模式
	static public final int WZAUDIO_RENDER_WAVE			= 0x0000;
	static public final int WZAUDIO_RENDER_DSOUND		= 0x0001;
	static public final int WZAUDIO_RENDER_XAUDIO2		= 0x0002;
	static public final int WZAUDIO_RENDER_ANDROID_TRACK= 0x0003;
	static public final int WZAUDIO_RENDER_ANDROID_OPENSL= 0x0004;
	static public final int WZAUDIO_RENDER_OPENAL		= 0x0005;
	static public final int WZAUDIO_RENDER_IOS_AUDIOQUEUE= 0x0006;
	static public final int WZAUDIO_RENDER_ANDROID_TRACK2 = 0x0007;
	

	/**
	 * Sizes are floats so that aspect ratios divide without integer truncation.
	 */
	static public class VideoSize{		
		public float width = 0;
		public float height = 0;
		public VideoSize(){}
		public VideoSize(float _width,float _height){
			this.width = _width;
			this.height = _height;
		}
	}
	
	/**
	 * left and top are offsets inside the window; a rect built with the empty constructor sits at
	 * 0,0.
	 */
	static public class VideoRect{
		public float left = 0;
		public float top  = 0;
		public float width = 0;
		public float height = 0;
		
		public VideoRect(){}
		
		public VideoRect(float _left,float _top,float _width, float _height){
			this.left = _left;
			this.top = _top;
			this.width = _width;
			this.height = _height;
		}
	}
	
	static public class VideoMode{
		static public final int VIDEO_MODE_FULL				= 0x0000;	
		static public final int VIDEO_MODE_VSIZE			= 0x0001;
		static public final int VIDEO_MODE_16_9				= 0x0002;
		static public final int VIDEO_MODE_4_3				= 0x0003;
		
		/**
		 * Returns null for an unknown mode, and the renderers check for null before using the
		 * result. Full mode stretches to the window with zero offsets.
		 */
		public VideoRect modeChange(int mode,VideoSize m_video,VideoSize m_window){
			VideoRect m_rect = null;
			float aspect = 1.0f;
			switch (mode) {
			case VIDEO_MODE_FULL:{
				m_rect = new VideoRect();
				m_rect.width 		= m_window.width;
				m_rect.height 	= m_window.height;
				break;
			}
			// aspect here is height over width, as modeAspectChange expects.
			case VIDEO_MODE_16_9:{
				aspect = 9.0f / 16.0f;
				
				m_rect = modeAspectChange(aspect,m_video,m_window);
				break;
			}
			case VIDEO_MODE_4_3:{
				aspect = 3.0f / 4.0f;
				
				m_rect = modeAspectChange(aspect,m_video,m_window);
				break;
			}
			// A 640x360 video in a 1280x720 window is smaller on both sides, so it keeps its own
			// size with left 320 and top 180; otherwise its own height-over-width ratio goes
			// through modeAspectChange.
			case VIDEO_MODE_VSIZE:{
				// The comparisons are strict, so a video that equals the window on either side
				// takes the scaling path.
				if(m_window.width > m_video.width && m_window.height > m_video.height){
					m_rect = new VideoRect();
					m_rect.width 		= m_video.width;
					m_rect.left 		= (m_window.width - m_rect.width) / 2;
					
					m_rect.height 		= m_video.height;
					m_rect.top 			= (m_window.height - m_rect.height) / 2;
				}
				else{
					// A zero video width makes this division infinite or NaN, and that value
					// reaches modeAspectChange unchanged.
					aspect = m_video.height / m_video.width;
					m_rect = modeAspectChange(aspect,m_video,m_window);
				}
				
				break;
			}
			default:break;
			}	
			
			return m_rect;
		}
		
		/**
		 * aspect is height over width. The rect spans the full window width when the video is wider
		 * than the window, else the full window height, and the other side is centred by the offset.
		 * Window 1280x720 with 16:9 (0.5625, not below 720/1280) gives height 720, width 1280, left 0;
		 * with 4:3, height 720, width 960, left 160.
		 */
		private VideoRect modeAspectChange(float aspect,VideoSize m_video,VideoSize m_window){
			VideoRect m_rect = new VideoRect();

			if(aspect < (m_window.height / m_window.width)){
				m_rect.width  = m_window.width;
				m_rect.height = m_window.width * aspect;
				m_rect.top    = (m_window.height - m_rect.height) / 2;
			}else{
				m_rect.height = m_window.height;
				m_rect.width  = m_rect.height / aspect;
				m_rect.left	  = ( m_window.width - m_rect.width) / 2;
			}
			
			return m_rect;
		}
	}
	
	public void Release(){}
	
	public int openFile(String szFileName,double start,int width,int height,int media){
		return -1;
	}
	
	public int openFile(String szFileName,double start,int width,int height,int media,int srcw,int srch,int enable){
		return -1;
	}
	
	public void playFile(){}
	
	public void play(){}
	
	public void pause(){}
	
	public void stop(){}
	
	public void close(){}
	
	public void seek(double fact){}
	
	public double curpos(){return 0;}

	public double duration(){return 0;}

	/**
	 * Takes whole seconds: 3725 gives "01:02:05", and zero or negative input gives "00:00:00".
	 * Hours are not capped, so large values print more than two hour digits.
	 */
	public static String doubleToTimeStr(int val){
		int hour 	= 0;
		int min 	= 0;
		int sec 	= 0;
		if(val > 0){
			hour 	= val / 3600;
			min 	= (val - hour * 3600) / 60;
			sec 	= (val - hour * 3600 - min * 60); 
		}
				
	    return   String.format("%02d:%02d:%02d",hour,min,sec);
	}
	
	public int  getVideoWidth(){return 0;}
	
	public int  getVideoHeight(){return 0;}
	
	/**
	 * This is the code for a player that has opened nothing; WzPlayerManager returns the same code
	 * when no player owns the file.
	 */
	public int  getState(){ return WZPLAYER_STATE_UNINIT; }
	
	public int  isPlaying(){ return 0; }
	
	public int  isStopped(){ return 0; }
	
	public interface WzPlayerListener{
		int EVENT_CACHE							= 0x0001;	//缓存
		int EVENT_OPEN							= 0x0002;	//打开成功
		int EVENT_PLAY							= 0x0003;	//播放
		int EVENT_END							= 0x0004;	//结束播放
		
		int onEnd(int event);
	}
}
