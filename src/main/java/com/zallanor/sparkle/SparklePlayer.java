package com.zallanor.sparkle;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zallanor.sparklehome.UnzipLib;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Subclasses supply CreateNativeObjects. The player thread calls onInit on each registered object
 * before the first frame and onDestroy on them when it stops.
 */
public abstract class SparklePlayer {
	static int testflag=-1;
    public static final String ACTION_PLAYER_START = "com.zallanor.sparkle.PlayerStart";

	private boolean isCreateVideo=false;
	Context mContext;
	private PlayerThread m_playThread;
	private volatile STATUS m_status=STATUS.STATUS_STOP;
	private CanvasView m_canvas=null;
	private SoundPlay m_audioPlay=new SoundPlay();
	private boolean threadstarted=false;
	private int m_width=0,m_height=0;
	public static boolean isDestroyed=false;
	ArrayList<String> mNativeObjNames;
	ArrayList<NativeObject> mNativeObjs;

	public final static int KEYCODE_LEFT=1;
	public final static int KEYCODE_RIGHT=2;
	public final static int KEYCODE_HOME=3;
	public final static int KEYCODE_END=4;
	public final static int KEYCODE_INSERT=5;
	public final static int KEYCODE_DELETE=6;
	public final static int KEYCODE_BACKSPACE=8;
	public final static int KEYCODE_FORWARD=18;
	public final static int KEYCODE_BACKWARD=26;
	public final static int KEYCODE_ESC=27;
	public final static int KEYCODE_ENTER=31;
	public final static int KEYCODE_SPACE=32;
	public final static int KEYCODE_MENU=82;
	
	public final static int KEYCODE_BACK=142;
	public final static int KEYCODE_VOLUM_P=24;
	public final static int KEYCODE_VOLUM_R=25;
	public final static int KEYCODE_TAB=300;
	public final static int KEYCODE_CAPS=302;
	public final static int KEYCODE_SHIFT=303;
	public final static int KEYCODE_CTRL=304;
	
	public final static int KEYCODE_SELECT=13;
	public final static int KEYCODE_UP=14;
	public final static int KEYCODE_DOWN=15;
	
	public final static int KEYCODE_ESCAPE=19;
	
	public final static int KEYCODE_PAGEUP=16;
	public final static int KEYCODE_PAGEDOWN=17;

		/**
		 * This is a non-reentrant lock. get blocks while the count is above 0 and then sets it to
		 * 1; put lowers it but never below 0.
		 */
		private class Mutex{
		  private int m_ref;
		  public Mutex(){
		    m_ref = 0;
		  }
		  public synchronized void get(){
		    /*while the ref count is greater than 0 a new calling thread should wait*/
		    while( m_ref > 0 ){
		      try{
		        wait();
		      }catch( InterruptedException e ){
			e.printStackTrace();
		      }
		    }
		    m_ref++;
		    notify();
		  } 

		  public synchronized void put(){
		    if( m_ref > 0 )
		      m_ref--;
		    notify();
		  }    
		}
		
	/**
	 * Caller threads set the REQUEST_ values. The player thread handles each one and sets the
	 * state that follows.
	 */
	public enum STATUS{
		STATUS_REQUEST_DESTROY,
		STATUS_DESTROYED,
		STATUS_REQUEST_STOP,
		STATUS_STOP,
		STATUS_CREATED,
		STATUS_PLAYING,
		STATUS_REQUEST_PAUSE,
		STATUS_PAUSED,
		STATUS_REQUEST_RESUME,
		STATUS_REQUEST_CHANGE_VIEW,
		STATUS_REQUEST_TEST
	}
	
	public SparklePlayer(Context context){
		mContext = context;
		mNativeObjNames=new ArrayList<String>(); 
		mNativeObjs=new ArrayList<NativeObject>(); 
		// This is called from the constructor, so subclass fields are not yet initialized here,
		// and both lists must already exist.
		CreateNativeObjects(mContext);
		isDestroyed=false;
	}
	/** 
	* @fn CreateNativeObjects 
	* @brief it will call RegisterNativeObject the register Interactive UI objects. 
	* @param context Android Context.
	* @todo You should inherit this class for your own UI object. 
	* @sa RegisterNativeObject 
	*/	
	public abstract void CreateNativeObjects(Context context);

	/** 
	* @fn RegisterNativeObject
	* @brief it is called by CreateNativeObjects to register the Interactive UI objects. 
	* @param objName The name of the native object.
	* @param nobj The native object.
	* @sa CreateNativeObjects
	*/
	public void RegisterNativeObject(String objName,NativeObject nobj){
		mNativeObjNames.add(objName);
		mNativeObjs.add(nobj);
	}

	/** 
	* @fn setDataPath
	* @brief it should be called before CreatePlayer to set the sparkle's data path 
	* @param rootPath The root parth of the whole sparkle system.such as"/data/data/com.zallanor.sparklehome"
	* @param dataPath The private data path of the sparkle presentation such as "/data/data/my.package/cache"
	* @sa CreatePlayer
	*/
	public native void setDataPath(String rootPath,String dataPath);

	/** 
	* @fn SetFontPath
	* @brief it should be called before CreatePlayer to set the system font path 
	* @param path The system font path.such as"/system/fonts"
	* @sa CreatePlayer
	*/
	public native void SetFontPath(String path); //"/system/fonts"
	
	/** 
	* @fn CreatePlayer
	* @brief it should be called before startPlayer,it open the file and ready to play 
	* @param srvFileList The SDC file list.
	* @param width The screen width
	* @param height The screen height
	* @param canvas The UI CanvasView for painting
	* @todo in this function the Player thread not start yet. so must call StartPlayer then it will start play in another thread.
	* @sa StartPlayer
	*/
	public boolean CreatePlayer(String srvFileList,int width,int height,CanvasView canvas){
		// Both 0 and -400 count as created, and -400 also broadcasts exit after 5 s. -401
		// broadcasts a restart after 1 s, or exit once it has failed that way five times. -402
		// broadcasts exit after 1 s. Other codes just return false.
		int ret=OpenFile(srvFileList,width,height);
		if(ret==0||ret==-400){
			m_status=STATUS.STATUS_CREATED;
			m_canvas=canvas;
			m_playThread=new PlayerThread(this);
			m_width=width;
			m_height=height;
			if(ret==-400){
				new Thread(new Runnable() {
					public void run() {
						try{
							Thread.sleep(5000);
						}catch(Exception ex){}
						Intent intent = new Intent("com.zallanor.sparkle_exit");
						mContext.sendBroadcast(intent);
					}
				}).start();
			}
			return true;
		}else {
			if(ret==-401){
				// This counts -401 failures on this instance: failures 1 to 4 send the restart,
				// and the fifth sends exit.
				loadcount++;
				new Thread(new Runnable() {
				public void run() {
					try{
						Thread.sleep(1000);
					}catch(Exception ex){}
					Intent intent=null;
					if(loadcount<5)
						intent = new Intent("sparkle_palyer_restart");
					else
				      	intent = new Intent("com.zallanor.sparkle_exit");
					mContext.sendBroadcast(intent);
				}
				}).start();
			}else if(ret==-402){
				new Thread(new Runnable() {
					public void run() {
						try{
							Thread.sleep(1000);
						}catch(Exception ex){
							ex.printStackTrace();
						}
				      	Intent intent = new Intent("com.zallanor.sparkle_exit");
						mContext.sendBroadcast(intent);
					}
					}).start();
			}
			return false;
		}
	}
	
	/** 
	* @fn StartPlayer
	* @brief start the play thread. 
	* @sa CreatePlayer
	*/	
	public void StartPlayer(){
		// The thread is started once, and only after a successful CreatePlayer.
		if(!threadstarted&&m_playThread!=null&&!m_playThread.isAlive()){
			m_status=STATUS.STATUS_PLAYING;
			m_playThread.start();
			threadstarted=true;
		}
	}

	/** 
	* @fn ChangeViewSize
	* @brief change canvas size. 
	* @param width width
	* @param height height
	*/
	public void ChangeViewSize(int width,int height){
		// This overrides any status. The player thread resizes and then goes to PLAYING, even from
		// pause or stop.
		m_status=STATUS.STATUS_REQUEST_CHANGE_VIEW;
		m_width=width;
		m_height=height;
	}
	
	/** 
	* @fn PausePlayer
	* @brief pause play thread 
	*/	
	public void PausePlayer(){
		if(m_status==STATUS.STATUS_PLAYING){
			m_status=STATUS.STATUS_REQUEST_PAUSE;
		}
	}

	/** 
	* @fn ResumePlayer
	* @brief resume play thread 
	*/
	public void ResumePlayer(){
		// This also applies from STOP; the player thread calls Resume and goes to PLAYING.
		if(m_status!=STATUS.STATUS_PLAYING){
			m_status=STATUS.STATUS_REQUEST_RESUME;
		}
	}

	/** 
	* @fn StopPlayer
	* @brief stop playing,but do not exit the playthread
	* @sa DestroyPlayer
	*/
	public synchronized void StopPlayer(){
		if(m_status!=STATUS.STATUS_STOP&&m_status!=STATUS.STATUS_DESTROYED){
			m_status=STATUS.STATUS_REQUEST_STOP;
		}
	}

	/** 
	* @fn DestroyPlayer
	* @brief Destroy Player
	*/
	public synchronized void DestroyPlayer(){
		// The interrupt wakes the player thread from its sleep, so it handles the destroy request
		// sooner.
		m_audioPlay.close();
		if(m_status!=STATUS.STATUS_DESTROYED){
			m_status=STATUS.STATUS_REQUEST_DESTROY;
			if(m_playThread!=null)
				m_playThread.interrupt();
			m_playThread=null;
		}
	}
	
	public boolean isPlaying(){
		return m_status==STATUS.STATUS_PLAYING;
	}

	/** 
	* @fn MouseWheel
	* @brief when mouse trigger a wheel event ,it called to send the event to the sparkle core
	* @param delta wheel delta.
	*/
	public void MouseWheel(int delta){
		// Only up to 9 wheel values are kept between frames; any more are dropped.
		synchronized(wheellist){
			wheellist.add(delta);
		}
	}
	
	/** 
	* @fn PushMouseEvent
	* @brief queues a mouse event (0 down, 1 move, 2 up) for the sparkle core
	*/
	public void PushMouseEvent(int x,int y,int action){
		// The player thread handles at most 10 queued mouse events per frame.
		MouseEvent item=new MouseEvent(x,y,action);
		m_MouseEventList.add(item);
	}
	
	/** 
	* @fn PushKeyEvent
	* @brief when keydown or keyup event trigger, it called to send the keyevent to sparkle core
	* @param keycode as define as sparkleplayer KEYCODE_xxx 
	*/
	public void PushKeyEvent(int keycode, int keyevent){
		// A keyevent of 0 is key down; any other value is key up.
		KeyEvent item=new KeyEvent(keycode,keyevent);
		m_KeyEventList.add(item);
	}

	/** 
	* @fn OpenFile
	* @brief opens the file list to play.
	*/
private native int OpenFile(String fileList, int width, int height);
	/** 
	* @fn AdjustScreenSize
	* @brief change canvas size.
	* @param width width
	* @param height height
	*/
private native int AdjustScreenSize(int width, int height);
	/** 
	* @fn RegisterPlayer
	* @brief registers the player with the sparkle core before playing.
	*/
private native void RegisterPlayer();
	/** 
	* @fn RunFrame
	* @brief play a frame
	* @return 0 while playing, any other value ends the play thread
	*/
private native int RunFrame();
private native void Pause();
private native void Resume();
private native int Destroy();
	
public void SetSparkleVideoStatus(int isCreate){
	if(isCreate==1){
		isCreateVideo=true;
	}else{
		isCreateVideo=false;
	}	
}	

public void runtest(int i){
	m_status=STATUS.STATUS_REQUEST_TEST;
	testflag=i;
}

public native void testfunc(int i);

private native int HandleMouseWheel(int delta);
private native int HandleMouseMove(int x,int y);
private native int HandleMouseDown(int x,int y);
private native int HandleMouseUp(int x,int y);

private native int HandleKeyDown(int keycode);
private native int HandleKeyUp(int keycode);

    static int getAndroidVersion() {
        // Build.VERSION.SDK is a string, so a non-numeric value throws NumberFormatException.
        String version = Build.VERSION.SDK;
        return Integer.parseInt(version);
    }
    
    static {
        UnzipLib.unzip();
    	if(UnzipLib.isSys)System.loadLibrary("Sparkle");
        else System.load("/data/data/com.zallanor.sparklehome/libs/libSparkle.so");
    }

	class MouseEvent {
		int x;
		int y;
		int action;

		MouseEvent(int _x, int _y, int _action) {
			x = _x;
			y = _y;
			action = _action;
		}
	}

	
	class KeyEvent {
		int keycode;
		int keyevent;
		KeyEvent(int code, int event) {
			keycode = code;
			keyevent= event;
		}
	}
	
	/**
	 * Blocking queues let caller threads add events while the player thread polls them.
	 */
	private Queue<MouseEvent> m_MouseEventList = new LinkedBlockingQueue<SparklePlayer.MouseEvent>();
	private Queue<KeyEvent> m_KeyEventList = new LinkedBlockingQueue<KeyEvent>();
	class MouseWheel{
		final static int MAX=10;
		int len;
		ArrayList<Integer> list;
		MouseWheel(){
			len=0;
			list=new ArrayList<Integer>(MAX);
		}
		public void add(int wheel){
			// This holds at most MAX - 1 values, which is 9 with MAX at 10.
			if(len+1<MAX){
				list.add(wheel);
				len++;
			}
		}
	}
	
	private MouseWheel wheellist=new MouseWheel();

	/** Back to playing once a request is handled, unless a stop or destroy came in meanwhile. */
	private synchronized void playingAfter(STATUS request){
		if(m_status==request)
			m_status=STATUS.STATUS_PLAYING;
	}

	private int loadcount=0;
	
	private class PlayerThread extends Thread {

		SparklePlayer mPlayer=null;
		int ret = 0;
		boolean run = true;
		int noCount;

		PlayerThread(SparklePlayer player) {
			mPlayer=player;
		}
		/**
		 * Each queue yields at most MAX_EVENT items per call, and the rest wait for the next
		 * frame. All wheel values are sent.
		 */
		private int ProcMsg(){
			for(int i=0;!m_MouseEventList.isEmpty()&&i<MAX_EVENT;i++){
				MouseEvent item=m_MouseEventList.poll();
				switch(item.action){
					case 0: // down
						HandleMouseDown(item.x,item.y);
					  break;
					case 1: // move
						HandleMouseMove(item.x,item.y);
					  break;
					case 2: // up
						HandleMouseUp(item.x,item.y);			
					  break;
					default:
					  break;
				}
			}
			synchronized(wheellist){
				for(int i=0;i<wheellist.len;i++){
					HandleMouseWheel(wheellist.list.get(i));
				}
				// len is reset along with the list because add checks len, not the list size.
				wheellist.len=0;
				wheellist.list.clear();
			}
			for(int i=0;!m_KeyEventList.isEmpty()&&i<MAX_EVENT;i++){
				KeyEvent kevt=m_KeyEventList.poll();
				if(kevt.keyevent==0)
					HandleKeyDown(kevt.keycode);
				else 
					HandleKeyUp(kevt.keycode);
			}
			return 0;
		}
		
		public void run() {
			// The count is taken once, so objects registered after this point are neither
			// initialized nor destroyed by this thread. Names and objects are paired by index.
			this.noCount=mNativeObjs.size();

				for(int i=0;i<noCount;i++){
					NativeObject no=mNativeObjs.get(i);
					no.onInit(mNativeObjNames.get(i),mPlayer);
				}
				
				RegisterPlayer();
				runAllow(true);
		}

		private void destroyObj(){
			for(int i=0;i<noCount;i++){
				NativeObject no=mNativeObjs.get(i);
				no.onDestroy();
			}
		}
		
		private void runAllow(boolean isallow) {
			boolean sendBroadcastFirst=true;
			int FrameNo=0;
			while (run) {
				if(m_status==STATUS.STATUS_PLAYING){
					this.ProcMsg();	

					ret = RunFrame();	
					// FrameNo reaches 11 before the start broadcast is sent.
					FrameNo++;
					// announce the start once the first frames have been played
					if(sendBroadcastFirst&&FrameNo>10){
						sendBroadcastFirst=false;
						Intent intent = new Intent(ACTION_PLAYER_START);
						mContext.sendBroadcast(intent);
					}
					
					// Any non-zero frame result tears down native state and objects and ends the
					// thread.
					if (ret != 0){
						isDestroyed=true;
						Destroy();
						destroyObj();
						run=false;
					}
				}
				else if(m_status==STATUS.STATUS_REQUEST_PAUSE){
					Pause();
					m_status=STATUS.STATUS_PAUSED;
				}
				else if(m_status==STATUS.STATUS_REQUEST_RESUME){
					Resume();
					playingAfter(STATUS.STATUS_REQUEST_RESUME);
				}
				else if(m_status==STATUS.STATUS_REQUEST_STOP){
					// Stop only changes the status; the thread keeps running and polls every 300
					// ms.
					m_status=STATUS.STATUS_STOP;
				}
				else if(m_status==STATUS.STATUS_REQUEST_DESTROY){
					// isDestroyed is static, so it flags every player instance.
					isDestroyed=true;
					Destroy();
					destroyObj();
					m_status=STATUS.STATUS_DESTROYED;
					run=false;
				}
				else if(m_status==STATUS.STATUS_REQUEST_CHANGE_VIEW){
					AdjustScreenSize(m_width,m_height);
					playingAfter(STATUS.STATUS_REQUEST_CHANGE_VIEW);
				}else if(m_status==STATUS.STATUS_REQUEST_TEST){
					testfunc(testflag);
					playingAfter(STATUS.STATUS_REQUEST_TEST);
				}
				// Sleep depends on the current status: 10 ms per frame when video is created, else
				// 3 ms; 300 ms when stopped; 400 ms on a pending destroy; 20 ms otherwise. An
				// interrupt ends the sleep early and is ignored.
				try {
					if(m_status==STATUS.STATUS_PLAYING){
						if(isCreateVideo)
						{
							sleep(10);
						}
						else{
							sleep(3);
						}
					}
					else if(m_status==STATUS.STATUS_STOP){
						sleep(300);
					}else if(m_status!=STATUS.STATUS_REQUEST_DESTROY){
						sleep(20);
					}else
						sleep(400);
				} catch (Exception ex) {
				}
			}
		}

		public final static int MAX_EVENT = 10;
	}
}
