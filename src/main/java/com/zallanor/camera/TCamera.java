/*
 * Runs a full-screen capture activity that takes a still photo or records a video into the
 * directory from StaticMethod.getTECameraPath(), then reports the outcome to its caller by
 * broadcast. onCreate checks free space, registers receivers, builds the CameraSurfaceView and
 * wires the buttons. A photo goes through onPictureTaken, which saves the file, swaps the capture
 * buttons for delete and select buttons, and releases the camera until delete reopens it. Button
 * visibility moves between the capture layout and the result layout through the shared lists
 * UIList, CameraUIList and SavePhotoUIList. Camera choices persist in the tbl_option table, and
 * the quit actions (back, select, errors, media removal) end in ExitTCamera.
 */
package com.zallanor.camera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zallanor.sparklehome.R;
import com.zallanor.staticmethod.StaticMethod;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import belvatia.PluginBuilder;

public class TCamera extends Activity implements View.OnClickListener, View.OnTouchListener, Camera.PictureCallback {
	public static String TAG = "TCamera";
	/**
	 * Created only when the free-space check in onCreate passes; otherwise it stays null.
	 */
	private CameraSurfaceView mCameraSurfaceView = null;
	private View backgroundView = null;
	private Button takePhotoButton = null, takeBackButton = null, SwitchButton = null,settingButton = null;
	private Button fof_btn = null, fon_btn = null, fat_btn = null;
	private Button delphotoButton = null, selphotoButton = null;
	
	private TextView CameraTimeTxtView = null;

	private MyOrientationDetector orientationDetector = null;

	/**
	 * Every control button that gets this activity's click and touch listeners and follows device
	 * rotation; RegisterUIBtnEvent and setUIRotation walk this list, and the first casts each
	 * entry to Button.
	 */
	private List<View> UIList = new ArrayList<View>();
	/**
	 * Maps a flash mode key ("off", "auto", "on") to its button. UpdateFlashModeUI removes keys
	 * the current camera does not list, and removed keys are not put back while the activity
	 * lives.
	 */
	private HashMap<String, View> FlashModeHM = new HashMap<String, View>();
	/**
	 * Flash icons used when fewer than two cameras exist; UpdateFlashModeUI removes keys from this
	 * map in step with FlashModeHM.
	 */
	private HashMap<String, Integer> FlashModeFDrawable = new HashMap<String, Integer>();
	/**
	 * Flash icons used when two or more cameras exist, kept in step with FlashModeHM in the same
	 * way.
	 */
	private HashMap<String, Integer> FlashModeSDrawable = new HashMap<String, Integer>();

	private Context mContext = null;
	private Activity mActivity = null;

	public String DicmPath = "";
	private boolean isShowPhoto = false;

	private String selectedPath = ""; //current selected photo path

	private static final byte START = 1;

	private Receiver mReceiver = null;

	private BroadcastReceiver SDReceiver = null;

	/**
	 * Delete and select buttons, shown only after a photo is saved or a recording stops.
	 */
	private List<View> SavePhotoUIList = new ArrayList<View>();
	
	/**
	 * Buttons hidden when the result or recording layout appears, remembered so ShowCameraUI or
	 * ShowCameraVideoUI can make them visible again.
	 */
	private List<View> CameraUIList = new ArrayList<View>();

	private ListView menuListView = null;

	/**
	 * Volume stream in use before onCreate switched it, given back by resetVolumeControlStream.
	 */
	public int VolumeControlType = 0;

	private DataBaseHelper mDataBaseHelper = null;
	private SQLiteDatabase mDataBase = null;

	/**
	 * Set when the option list changes scroll state and cleared on the next touch-up, so a
	 * touch-up that ends a scroll does not close the menu.
	 */
	private boolean isChangeListView = false;
	
	/**
	 * 0 for photo capture, 1 for video; onCreate turns any other extra value into 0.
	 */
	public int CameraType = 0;
	
	/**
	 * Minimum free space in MiB needed to start: 5 for photos and 20 for video, compared with
	 * getDiskFreeSpace in onCreate.
	 */
	private int ImgMinFreeSpace = 5;
	private int VideoMinFreeSpace = 20;
	
	private LinearLayout CameraTimerLayout = null;
	
	private boolean isRunCameraVideo = false;
	
	/**
	 * Elapsed recording time shown in CameraTimeTxtView, reset when recording starts and advanced
	 * only by videotask.
	 */
	private int SecondCount = 0;
	private int MintueCount = 0;
	private int HourCount = 0;

	private boolean qrcode = false;
	
	/**
	 * Pads a value below 10 to two digits: 7 gives "07", 12 stays "12" and 100 stays "100". A
	 * negative single digit such as -5 is already two characters, so it comes back as "-5".
	 */
	public String FormatTimer(int timecount)
	{
		String ret = "" + timecount;
		if(ret.length() == 1)
		{
			ret = "0" + timecount;
		}
		return ret;
	}
	
	/**
	 * Returns free space on the file system holding szPath in whole MiB, or 0 for a null or empty
	 * path. The long division runs before Math.ceil, so the fraction is already gone: 5.9 MiB free
	 * yields 5.
	 */
	private int getDiskFreeSpace(String szPath){
		int ret = 0;
		File mFile;
		if(szPath != null && !szPath.equals("") && szPath.length() > 0){
			mFile = new File(szPath);
			ret = (int)Math.ceil(mFile.getFreeSpace() / (1024*1024));
		}
		return ret;
	}

	/**
	 * When space is short, the activity quits with "FreeSpaceErr", and none of the receivers,
	 * views or database below are set up.
	 */
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//无标题
		setContentView(R.layout.cameraview);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams. FLAG_FULLSCREEN);	//全屏显示
		if(PluginBuilder.Instance().plugin !=null)
		{
			PluginBuilder.Instance().plugin.setSystemUIVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN, this.getWindow().getDecorView(), this);
		}
		
		 mActivity = this;
		 mContext = getApplicationContext();
		 orientationDetector = new MyOrientationDetector(this);
		 
		 Bundle tmpBundle = getIntent().getExtras();
		 if(tmpBundle!=null){
			 CameraType = tmpBundle.getInt("CameraType", 0) != 1 ? 0 : 1;
		 }
		 
		 // QR mode hides the capture controls and keeps the scan rectangle; see
		 // RegisterUIBtnEvent.
		 if(tmpBundle!=null && tmpBundle.getBoolean("qrcode")){
			 qrcode = tmpBundle.getBoolean("qrcode");
		 }
		 CameraTimerLayout = (LinearLayout)findViewById(R.id.camera_video_timer_layout);
		 CameraTimerLayout.setVisibility(View.GONE);
		 
		 // The directory is created if missing before its free space is measured.
		 DicmPath = StaticMethod.getTECameraPath();		 
		 StaticMethod.CheckDirExists(DicmPath);
		 String MsgInfo = "FreeSpaceErr";
		 int MinFreeSpace = ImgMinFreeSpace;
		 if(CameraType == 1){
			 MinFreeSpace = VideoMinFreeSpace;
		 }
		 // The else branch is the only place the rest of the activity is built, so after a quit
		 // here mCameraSurfaceView, menuListView and the buttons stay null.
		 if(getDiskFreeSpace(DicmPath) < MinFreeSpace){
			 QuitCameraApp(MsgInfo);
		 }else{
			 AddBroadCastListener();
			 
			 
				//广播接收者
				IntentFilter inf=new IntentFilter();
				inf.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
				inf.addAction(Intent.ACTION_MEDIA_REMOVED);
				inf.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
				// Media mount broadcasts carry a file URI, so without the "file" scheme the filter
				// would match none of them.
				inf.addDataScheme("file");
				SDReceiver=new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent) {
						String msg=intent.getAction();
						// On unmount, removal or bad removal of storage, the caller gets
						// QUIT_CAMERA_UNMOUNDED instead of SELECTED_CAMERA_PHOTO before the
						// activity exits.
						if(msg.equals(Intent.ACTION_MEDIA_UNMOUNTED)||msg.equals(Intent.ACTION_MEDIA_REMOVED)||msg.equals(Intent.ACTION_MEDIA_BAD_REMOVAL))
						{
								Intent mIntent = new Intent();
								mIntent.setAction("QUIT_CAMERA_UNMOUNDED");
								mContext.sendBroadcast(mIntent);
								ExitTCamera();
						    	
						}	
					}
				};
				registerReceiver(SDReceiver,inf);
			 
			 // The previous stream is kept so resetVolumeControlStream can give it back; the
			 // volume keys themselves are taken over for zoom in onKeyDown.
			 VolumeControlType = this.getVolumeControlStream();
			 this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
			 
			 this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			 LinearLayout pLayout = (LinearLayout)findViewById(R.id.camera_linear_layout);
			 mCameraSurfaceView = new CameraSurfaceView(this,qrcode);
			 pLayout.addView(mCameraSurfaceView);
			 
			 
			 menuListView = (ListView)findViewById(R.id.camera_option_lv);
			 menuListView.setVisibility(View.GONE);
			 menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Applies the chosen option, stores the new state as a tbl_option row and
						// closes the menu.
						ListView view1 = (ListView) parent;
						mCameraSurfaceView.setOptionRelItemByIndex(position);
						SaveCameraOption();
						HideOptionMenu();
					}
		      
			});
			 
			menuListView.setOnScrollListener(new AbsListView.OnScrollListener() {
	   				@Override
	   				public void onScroll(AbsListView view, int firstVisibleItem, 
	                                      int visibleItemCount, int totalItemCount) {		
	   				}
	   				
	   				@Override
	   				public void onScrollStateChanged(AbsListView view, int scrollState) {
	   					isChangeListView = true;
		  			}
						
			});
			
			menuListView.setDivider(null);
			// The list shares onTouch with the buttons, so a tap on it that is not a scroll can
			// close the menu.
			menuListView.setOnTouchListener(this);
			
			// Order matters: InitUIButton finds the views that InitUIList and InitFlashModeHashMap
			// store, and RegisterUIBtnEvent walks the filled UIList.
			InitUIButton();
			InitDataBase();
			InitUIList();
			InitFlashModeHashMap();
			ShowCameraUI(); //show camera ui
			RegisterUIBtnEvent(); //register click event
		 }
	}
	
	/**
	 * Builds the plugin for this device's product and release, then requests full screen. The
	 * plugin is checked for null afterwards, and without one only the window flag applies.
	 */
	public void HiddenSysTools(){
		//Hidden System Bar
		PluginBuilder.Instance().build(android.os.Build.PRODUCT);
		PluginBuilder.Instance().setVersion(android.os.Build.VERSION.RELEASE);
		
		
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams. FLAG_FULLSCREEN);	//全屏显示
		if(PluginBuilder.Instance().plugin !=null)
		{
			PluginBuilder.Instance().plugin.setSystemUIVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN, this.getWindow().getDecorView(), this);
		}
	}

	/**
	 * Reads every tbl_option row into CameraOption. Each row overwrites the previous values, so
	 * the last row returned wins, and a null or empty FlashMode keeps CameraOption's current flash
	 * mode. Runs only once, because later calls see mDataBase non-null.
	 */
	private void InitDataBase() {
		if (mDataBase == null) {
			mDataBaseHelper = new DataBaseHelper(mContext);
			mDataBase = mDataBaseHelper.getWritableDatabase();
			String SQL = "select * from tbl_option";
			Cursor mCursor = mDataBase.rawQuery(SQL, null);
			while (mCursor.moveToNext()) {
				int mFaceIndex = mCursor.getInt(mCursor
						.getColumnIndex("FaceIndex"));
				int mBackParamIndex = mCursor.getInt(mCursor
						.getColumnIndex("BackParamIndex"));
				int mFrontParamIndex = mCursor.getInt(mCursor
						.getColumnIndex("FrontParamIndex"));

				String mFlashMode = mCursor.getString(mCursor
						.getColumnIndex("FlashMode"));

				CameraOption.setCameraFaceIndex(mFaceIndex);
				CameraOption.setCameraBackParamIndex(mBackParamIndex);
				CameraOption.setCameraFrontParamIndex(mFrontParamIndex);
				if (mFlashMode != null && !mFlashMode.equals("")) {
					CameraOption.setCameraFlashMODE(mFlashMode);
				}

			}
			mCursor.close();
		}
	}

	/**
	 * Appends a new tbl_option row with the current face, back and front indexes and a timestamp,
	 * passing NULL for ID; InitDataBase reads the rows back on the next start.
	 */
	private void SaveCameraOption() {
		String mSQL = "insert OR IGNORE into tbl_option";
		mSQL += "(ID,FaceIndex,BackParamIndex,";
		mSQL += "FrontParamIndex,FlashMode,TimeStamp) values(";
		mSQL += "NULL,";
		mSQL += (CameraOption.getCameraFaceIndex()) + ",";
		mSQL += (CameraOption.getCameraBackParamIndex()) + ",";
		mSQL += (CameraOption.getCameraFrontParamIndex()) + ",";
		mSQL += "?,";
		mSQL += (StaticMethod.getTimeStamp() + ")");
		// flash mode is bound as a parameter instead of being quoted into the statement
		mDataBase.execSQL(mSQL, new Object[] { String.valueOf(CameraOption.getCameraFlashMODE()) });
	}

	/**
	 * Every entry added here must be a non-null Button, so this runs after InitUIButton. The
	 * setting button starts hidden, and UpdateFlashModeUI shows it once the camera has options.
	 */
	private void InitUIList() {

		UIList.add(fof_btn);
		UIList.add(fon_btn);
		UIList.add(fat_btn);
		UIList.add(takePhotoButton);
		UIList.add(takeBackButton);
		UIList.add(SwitchButton);
		UIList.add(settingButton);
		settingButton.setVisibility(View.GONE);
		
		UIList.add(delphotoButton);
		UIList.add(selphotoButton);
	}

	private void InitUIButton() {
	    
		backgroundView = findViewById(R.id.camera_background_view);
		backgroundView.setOnTouchListener(this);
		
		takePhotoButton = (Button) findViewById(R.id.c_takephoto_btn);
		takeBackButton = (Button) findViewById(R.id.c_takeback_btn);
		SwitchButton = (Button) findViewById(R.id.c_switch_btn);
		
		settingButton = (Button)findViewById(R.id.camera_option_btn);
		
		fof_btn = (Button) findViewById(R.id.flash_mode_off);
		fon_btn = (Button) findViewById(R.id.flash_mode_on);
		fat_btn = (Button) findViewById(R.id.flash_mode_auto);

		delphotoButton = (Button) findViewById(R.id.c_delphoto_btn);
		selphotoButton = (Button) findViewById(R.id.c_selphoto_btn);
		
		CameraTimeTxtView = (TextView)findViewById(R.id.video_timetxtview);

		SavePhotoUIList.add(delphotoButton);
		SavePhotoUIList.add(selphotoButton);
		
		// Video mode starts with the record icon on the capture button.
		if(1 == CameraType){
			takePhotoButton.setBackgroundResource(R.drawable.camera_video_start_normal);
		}
	}

	/**
	 * Asks the surface view for camera parameters before filling the maps that UpdateFlashModeUI
	 * later prunes.
	 */
	private void InitFlashModeHashMap() {
		mCameraSurfaceView.getCameraParameters();
		FlashModeHM.put("off", fof_btn);
		FlashModeHM.put("auto", fat_btn);
		FlashModeHM.put("on", fon_btn);

		FlashModeSDrawable.put("off", R.drawable.ic_flash_full_off);
		FlashModeSDrawable.put("auto", R.drawable.ic_flash_full_auto);
		FlashModeSDrawable.put("on", R.drawable.ic_flash_full_on);

		FlashModeFDrawable.put("off", R.drawable.ic_fresh_single_open_normal);
		FlashModeFDrawable.put("auto", R.drawable.ic_fresh_single_auto_normal);
		FlashModeFDrawable.put("on", R.drawable.ic_fresh_single_close_normal);

	}

	/**
	 * Registers the camera-event receiver once. A non-null mReceiver marks it as registered, so
	 * repeated calls do nothing.
	 */
	private void AddBroadCastListener() {
		if (mReceiver == null) {
			IntentFilter inf = new IntentFilter();
			inf.addAction("RESET_CAMERA_PARAMETERS");
			inf.addAction("REFRESH_FLASHMODE_LIST");
			inf.addAction("REFRESH_FOCUSMODE_LIST");
			inf.addAction("OPEN_CAMERA_ERROR");
			inf.addAction("exitCam");
			mReceiver = new Receiver();
			registerReceiver(mReceiver, inf);
		}

	}

	/**
	 * Clearing mReceiver after unregistering lets AddBroadCastListener register again and keeps a
	 * second call from unregistering twice.
	 */
	private void RemoveBroadCastListener() {
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}

	}

	public void RegisterUIBtnEvent() {
		for (View mView : UIList) {
			Button mBtn = (Button) mView;
			mBtn.setOnClickListener(this);
			mBtn.setOnTouchListener(this);
		}
		
		// INVISIBLE keeps the layout space of the hidden controls, so the remaining buttons do not
		// shift.
		if(qrcode){
			takePhotoButton.setVisibility(View.INVISIBLE);
			SwitchButton.setVisibility(View.INVISIBLE);
			settingButton.setVisibility(View.INVISIBLE);
		}else{
			View qrcodeRect = findViewById(R.id.camera_rect);
			qrcodeRect.setVisibility(View.INVISIBLE);
		}
		
	}
	
	
	/**
	 * Writes the picture to a new DSC_ file and switches to the result layout. If the camera
	 * reports rotation or index 1 is active, the bytes are decoded and re-encoded as JPEG at
	 * quality 100; otherwise they are written as they came. The stream opens in append mode.
	 */
	public void onPictureTaken(byte[] data, Camera camera) {
		  boolean isSaveFlash = false;
		  File pFile = getOutputMediaFile();
		  if (pFile == null) return;
		  camera.stopPreview();
		  FileOutputStream fos = null;
		  BufferedOutputStream bos = null;
		  // With null data nothing is written, isSaveFlash stays false, and the preview restarts
		  // below.
		  if ((data != null))
		    try {
		      fos = new FileOutputStream(pFile,true);
		      if ((mCameraSurfaceView.getCameraIsRotation()) || (mCameraSurfaceView.getCurCameraIndex() == 1))
		      {
		        Bitmap mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		        if (mBitmap != null)
		        {
		          bos = new BufferedOutputStream(fos);
		          mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		          bos.flush();
		          isSaveFlash = true;
		        }
		      }
		      else {
		        fos.write(data);
		        fos.flush();
		        isSaveFlash = true;
		      }
		    } catch (IOException e) {
		      e.printStackTrace();
		    }
		    finally
		    {
		      try {
		        if (fos != null) fos.close();
		        if (bos != null) bos.close();
		        if (isSaveFlash)
		        {
		          // The media scanner broadcast makes the new file appear in the media store.
		          Uri localUri = Uri.fromFile(pFile);
		          Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", localUri);
		          sendBroadcast(localIntent);
		          
		          // selectedPath is set only after a successful write; the delete and select buttons
		          // act on this path.
		          selectedPath = pFile.getAbsolutePath();
		        }
		      }
		      catch (Exception ex)
		      {
		        ex.printStackTrace();
		      }
		    }
		  // On failure, the preview stopped above resumes and the capture button, disabled in
		  // onClick, is enabled again. On success, ShowSavePhotoUI releases the camera instead.
		  if (!isSaveFlash)
		  {
		    camera.startPreview();
		    takePhotoButton.setEnabled(true);
		  }
		  else {
		   
		  
			ShowSavePhotoUI();
			
			
		  }
		}

	/**
	 * Returns the smaller of the rounded height and width ratios. For a 4000x3000 image and a
	 * 1000x1000 request, the ratios are 3 and 4, so 3 is returned; an image within the request
	 * returns 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    
	    if(height > reqHeight || width > reqWidth)
	    {
	    	int heightRatio = Math.round((float)height/(float)reqHeight);
	    	int widthRatio = Math.round((float)width/(float)reqWidth);
	    	inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	    }
	    
	    return inSampleSize;
	}

	private void HideCameraPhoto() {
		if (isShowPhoto) {
			isShowPhoto = false;
		}
	}
	
	/**
	 * Starts or stops recording according to isRunCameraVideo, which onClick flips first. Starting
	 * names the file TEV_ plus a timestamp with a .3gp extension, hides every visible button
	 * except capture, and remembers the hidden ones other than delete and select. Stopping shows
	 * delete and select, hides capture and resets the clock.
	 */
	private void UpdateCameraVideoUI(){
		if(isRunCameraVideo){
			selectedPath = DicmPath+"TEV_"+StaticMethod.getTimeStamp()+".3gp";
			takePhotoButton.setBackgroundResource(R.drawable.camera_video_stop_normal);
			
			if(CameraTimerLayout!=null){
				CameraTimerLayout.setVisibility(View.VISIBLE);
			}
			CameraTimeTxtView.setVisibility(View.VISIBLE);
			
			CameraUIList.clear();
			for(View mView:UIList)
			{
				Button mBtn = (Button) mView;
				if(mBtn.getVisibility() == View.VISIBLE && mBtn.getId() != R.id.c_takephoto_btn)
				{
					mBtn.setVisibility(View.GONE);
					if(mBtn.getId() != R.id.c_delphoto_btn && mBtn.getId() != R.id.c_selphoto_btn){
						CameraUIList.add(mBtn);
					}
				}
			}
			
			
			SecondCount = 0;
			MintueCount = 0;
			HourCount = 0;
			
			// The counters are reset before the first tick, which comes one second after recording
			// starts.
			// a tick still pending from the last clip would make the timer run twice as fast
			VideoHandler.removeCallbacks(videotask);
			VideoHandler.postDelayed(videotask, 1000);
			// selectedPath already holds the new file, so delete and select act on this clip once
			// it stops.
			mCameraSurfaceView.StartRecordVideo(selectedPath);
		}else{
			for(View mView:SavePhotoUIList)
			{
				Button mBtn = (Button) mView;
				mBtn.setVisibility(View.VISIBLE);
			}
			
			takePhotoButton.setBackgroundResource(R.drawable.camera_video_start_normal);
			takePhotoButton.setVisibility(View.GONE);
			CameraTimeTxtView.setVisibility(View.GONE);
			
			
			mCameraSurfaceView.StopRecordVideo();
			
			CameraTimeTxtView.setText("00:00:00");
			CameraTimerLayout.setVisibility(View.GONE);
			
		}
	}
	
/**
 * Returns from the recorded-clip layout to recording mode. Buttons hidden when recording started
 * come back, delete and select hide, and capture reappears, since stopping hid it.
 */
public void ShowCameraVideoUI(){
		

		
		for(View mView:CameraUIList)
		{
			Button mBtn = (Button) mView;
			if(mBtn.getVisibility() == View.GONE && mBtn.getId() != R.id.c_delphoto_btn && mBtn.getId() != R.id.c_selphoto_btn)
				mBtn.setVisibility(View.VISIBLE);
		}
		
		CameraUIList.clear();
		delphotoButton.setVisibility(View.GONE);
		selphotoButton.setVisibility(View.GONE);
		takePhotoButton.setVisibility(View.VISIBLE);
		
	}

	/**
	 * Moves every visible button into CameraUIList and hides it, shows delete and select, then
	 * drops the camera-event receiver and releases the camera. The delete button undoes this by
	 * reopening the camera and registering again.
	 */
	public void ShowSavePhotoUI() {
		
		CameraUIList.clear();
		for (View mView : UIList) {
			Button mBtn = (Button) mView;
			if (mBtn.getVisibility() == View.VISIBLE) {
				CameraUIList.add(mBtn);
				mBtn.setVisibility(View.GONE);
			}
		}

		for (View mView : SavePhotoUIList) {
			Button mBtn = (Button) mView;
			mBtn.setVisibility(View.VISIBLE);
		}
		RemoveBroadCastListener();
		mCameraSurfaceView.ReleaseCamera(false);
	}

	/**
	 * Restores the buttons remembered in CameraUIList and hides the result buttons. The list is
	 * emptied so a later restore does not show stale entries, and capture is re-enabled because
	 * taking a photo disabled it.
	 */
	public void ShowCameraUI() {

		for (View mView : CameraUIList) {
			Button mBtn = (Button) mView;
			mBtn.setVisibility(View.VISIBLE);
		}
		CameraUIList.clear();
		for (View mView : SavePhotoUIList) {
			Button mBtn = (Button) mView;
			mBtn.setVisibility(View.GONE);
		}
		HideCameraPhoto();
		takePhotoButton.setEnabled(true);

	}

	/**
	 * Clicks are ignored while the option menu is open, so the menu must be closed by touch or
	 * back first.
	 */
	public void onClick(View view) {
		if(menuListView.getVisibility() == View.VISIBLE) return;
		switch (view.getId()) {
		case R.id.c_takephoto_btn:
		    // Photo mode disables capture until onPictureTaken re-enables it after a failed save,
		    // or ShowCameraUI does after a delete.
		    if(CameraType == 0){
		    	takePhotoButton.setEnabled(false);
		    	mCameraSurfaceView.takePicture(this);
		    }else{
		    	if(isRunCameraVideo){
		    		isRunCameraVideo = false;
		    		UpdateCameraVideoUI();
		    	}else{
		    		isRunCameraVideo = true;
			    	UpdateCameraVideoUI();
		    	}
		    }
			break;
		case R.id.c_delphoto_btn:
			// Deleting the file and scanning its path removes the photo or clip from the media
			// store too. selectedPath is cleared either way, so a second delete finds nothing.
			if (selectedPath != null && !selectedPath.isEmpty()) {
				File mFile = new File(selectedPath);
				if (mFile.exists()) {
					boolean isDel = mFile.delete();
					Uri localUri = Uri.fromFile(mFile);
					Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", localUri);
					sendBroadcast(localIntent);
				}
				selectedPath = "";
			}
			if(CameraType == 0){
				ShowCameraUI();
			}else{
				ShowCameraVideoUI();
			}
			// The camera was released when the result layout appeared, so it is reopened and the
			// receiver registered again here.
			mCameraSurfaceView.ReOpenCamera();
			AddBroadCastListener();
			break;
		case R.id.c_selphoto_btn:
			// The reply has the form type#path, for example "CameraPhoto#" followed by the saved
			// DSC_ file path.
			String tmpCameraType = "CameraPhoto";
			if(1 == CameraType){tmpCameraType = "CameraVideo";}
			QuitCameraApp(tmpCameraType+"#"+selectedPath);
			break;
		case R.id.c_takeback_btn:
			QuitCameraApp("CameraBack");
			break;
		case R.id.c_switch_btn:
			// UpdateFlashModeUI and SaveCameraOption are called directly afterwards because the
			// receiver is unregistered during the switch.
			RemoveBroadCastListener();
			mCameraSurfaceView.SwitchCamera();
			AddBroadCastListener();
			UpdateFlashModeUI();
			SaveCameraOption();
			break;
		// The single visible flash button cycles the mode: off goes to auto, auto to on, and on
		// back to off.
		case R.id.flash_mode_off:
			mCameraSurfaceView.setCurFlashMode("auto");
			break;
		case R.id.flash_mode_auto:
			mCameraSurfaceView.setCurFlashMode("on");
			break;
		case R.id.flash_mode_on:
			mCameraSurfaceView.setCurFlashMode("off");
			break;
		case R.id.camera_option_btn:
			this.ShowOptionMenu();
			break;
		}

	}
	
	/**
	 * Sends the message in the "URL" extra of a SELECTED_CAMERA_PHOTO broadcast, then exits.
	 * Callers here pass "CameraBack", "FreeSpaceErr", "OPEN_CAMERA_ERROR" or type#path.
	 */
	private void QuitCameraApp(String retMsg){
		Intent mIntent = new Intent();
		mIntent.putExtra("URL", retMsg);
		mIntent.setAction("SELECTED_CAMERA_PHOTO");
		mContext.sendBroadcast(mIntent);
		ExitTCamera();
	}
	
	/**
	 * A new adapter is built from the surface view's current key and list on each open, so the
	 * menu matches the active camera.
	 */
	public void ShowOptionMenu() {
		OptionAdapter mOptionAdapter = new OptionAdapter(mContext,mCameraSurfaceView.getOptionRelKey(), mCameraSurfaceView.getOptionRelList());
		menuListView.setAdapter(mOptionAdapter);
		menuListView.setVisibility(View.VISIBLE);
	}
	
	public void HideOptionMenu(){
		menuListView.setVisibility(View.GONE);
	}

	/**
	 * The name is DSC_ plus a timestamp, appended directly to DicmPath with no separator added. A
	 * null DicmPath ends the activity and returns null, which onPictureTaken treats as nothing to
	 * save.
	 */
	private File getOutputMediaFile() {
		File file = null;
		if (DicmPath != null) {
			file = new File(DicmPath+"DSC_"+ StaticMethod.getTimeStamp()+".jpg");
		} else {
			ExitTCamera();
		}
		return file;
	}

	/**
	 * Restores the volume stream and drops both receivers and the surface before finishing. Each
	 * receiver field is nulled after unregistering, so onDestroy, which runs later, skips it.
	 */
	public void ExitTCamera() {
		this.resetVolumeControlStream();
		try {
			RemoveBroadCastListener();
			if (SDReceiver != null)
			{
				unregisterReceiver(SDReceiver);
				SDReceiver = null;
			}
			if (mCameraSurfaceView != null){
				mCameraSurfaceView.otherDestroySurface();
			}

			finish();
			onBackPressed();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void resetVolumeControlStream() {
		if (mContext != null)
			this.setVolumeControlStream(VolumeControlType);
	}

	/**
	 * Orientation tracking runs only while the activity is in front; onPause turns it off.
	 */
	public void onResume() {
		super.onResume();
		this.setModEnable(true);
		if(PluginBuilder.Instance().plugin !=null)
		{
			PluginBuilder.Instance().plugin.setSystemUIVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN,
					this.getWindow().getDecorView(), this);
		}
	}

	public void onPause() { 
		super.onPause();
		this.setModEnable(false);
	}
	
	/**
	 * Repeats the receiver cleanup for exits that did not go through ExitTCamera, where the null
	 * checks skip receivers already removed. The database is closed only here.
	 */
	public void onDestroy(){
		super.onDestroy();
		this.resetVolumeControlStream();
		if (SDReceiver != null)
		{
			unregisterReceiver(SDReceiver);
			SDReceiver = null;
		}

		RemoveBroadCastListener();
		if (mDataBase != null)
			mDataBase.close();
	}

	public void setModEnable(boolean isEnable) {
		if (orientationDetector != null) {
			if (isEnable) {
				orientationDetector.enable();
			} else {
				orientationDetector.disable();
			}
		}
	}

	
	/**
	 * Mode 0 gives the switch button its cam_single_normal background and hides every flash button
	 * still in FlashModeHM; mode 1 uses cam_full_normal. Fewer than two cameras hides the switch
	 * button in either mode.
	 */
	public void setSwitchCameraMode(int devNum, int mMode) {
		if (mMode == 0) {
			SwitchButton.setBackgroundResource(R.drawable.cam_single_normal);

			for (HashMap.Entry<String, View> mEntry : FlashModeHM.entrySet()) {
				Button rBtn = (Button) mEntry.getValue();
				rBtn.setVisibility(View.GONE);
				
			}
		} else {
			SwitchButton.setBackgroundResource(R.drawable.cam_full_normal);
			
		}
		if(devNum < 2)
		{
			SwitchButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Redraws the flash and setting controls for the active camera. Keys the camera does not
	 * support are removed from all three maps. Of the remaining keys, only the button for the
	 * current mode stays visible, drawn from the single-camera icons when there is one camera.
	 * With no flash support, setSwitchCameraMode hides the flash buttons.
	 */
	private void UpdateFlashModeUI() {
		List<String> mList = mCameraSurfaceView.getFlashMode();
		int numDevs = mCameraSurfaceView.getCameraNumbers();
		if(!qrcode){
			if(!ManagerList.CheckListIsEmpty(mCameraSurfaceView.getOptionRelList()))
			{
				this.settingButton.setVisibility(View.VISIBLE);
			}else
			{
				this.settingButton.setVisibility(View.GONE);
			}
		}
		
		// For a camera reporting only off and on, the "auto" entry goes and off and on remain;
		// with current mode "on", only fon_btn shows.
		if (mList != null && !mList.isEmpty() && mList.size() > 0) {
			Iterator<Map.Entry<String, View>> it = FlashModeHM.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, View> mEntry = it.next();
				Button rBtn = (Button) mEntry.getValue();
				String rKey = mEntry.getKey().toString();
				if (!ManagerList.CheckValuesInStringList(mList, rKey)) {
					rBtn.setVisibility(View.GONE);
					rBtn.setEnabled(false);
					RemoveFlashModeItem(FlashModeFDrawable, rKey);
					RemoveFlashModeItem(FlashModeSDrawable, rKey);
					it.remove();
				} else {
					rBtn.setVisibility(View.VISIBLE);
					rBtn.setEnabled(true);
				}
			}
			if (!FlashModeHM.isEmpty() && FlashModeHM.size() > 0) {
				setSwitchCameraMode(numDevs, 1);
				HashMap<String, Integer> SHashMap = new HashMap<String, Integer>();
				if (numDevs < 2) {
					SHashMap = (HashMap<String, Integer>) FlashModeFDrawable.clone();
				} else {
					SHashMap = (HashMap<String, Integer>) FlashModeSDrawable.clone();
				}

				String cFM = mCameraSurfaceView.getCurFlashMode();
				for (HashMap.Entry<String, View> mEntry : FlashModeHM.entrySet()) {

					Button rBtn = (Button) mEntry.getValue();
					String rKey = mEntry.getKey().toString();
					if (cFM.equals(rKey))
						rBtn.setVisibility(View.VISIBLE);
					else
						rBtn.setVisibility(View.GONE);
					// The key is present in SHashMap, because each removal above takes the same
					// key out of both icon maps.
					rBtn.setBackgroundResource(SHashMap.get(rKey));
				}

			} else {
				setSwitchCameraMode(numDevs, 0);
			}
		} else {
			setSwitchCameraMode(numDevs, 0);
		}
	}

	/**
	 * Removes the entry whose key equals values and leaves the map unchanged for null or empty
	 * input.
	 */
	private void RemoveFlashModeItem(HashMap<String, Integer> mHashMap,
			String values) {
		if (mHashMap != null && values != null && !values.isEmpty()
				&& !mHashMap.isEmpty()) {
			Iterator<Map.Entry<String, Integer>> it = mHashMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Integer> mEntry = it.next();
				String rKey = mEntry.getKey().toString();
				if (rKey.equals(values)) {
					it.remove();
				}
			}
		}

	}

	public void setUIRotation(int orientation) {
		for (Iterator<View> UIIter = UIList.iterator(); UIIter.hasNext();) {
			View mView = UIIter.next();
			mView.setRotation(orientation);
		}
	}
	
	public void setButtonPress(View v)
	{
		v.setAlpha(0.5f);
	}
	
	public void setButtonNormal(View v)
	{
		v.setAlpha(1.0f);
	}

	/**
	 * Always returns false, so clicks and list item selection still reach their listeners. While
	 * the menu is open, a press on the background or a touch-up on the list that did not scroll
	 * closes it; otherwise the touched view fades to half alpha until release.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
	
		int action =event.getAction();
		
		if(menuListView.getVisibility() ==View.VISIBLE)
		{
			if((v.getId() == R.id.camera_background_view && action ==MotionEvent.ACTION_DOWN)||
					(v.getId()==R.id.camera_option_lv) && action == MotionEvent.ACTION_UP && !isChangeListView)
			{
				HideOptionMenu();
			}
			
			if(action == MotionEvent.ACTION_UP)
			{
				isChangeListView = false;
			}
		}else
		{
		switch (action)
			{
			case MotionEvent.ACTION_DOWN:
				setButtonPress(v);
				break;
				
			case MotionEvent.ACTION_UP:
				setButtonNormal(v);
				break;
				
			default:
				break;
			}
		}
		return false;
	}
	
	/**
	 * Volume up passes 0 and volume down passes 1 to setCameraZoomInOut, and both are consumed, so
	 * the system volume does not change. Back with the menu open closes the menu and returns
	 * false; other keys fall to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = false;
		if(keyCode == KeyEvent.KEYCODE_BACK && menuListView.getVisibility() == View.VISIBLE)
		{
			HideOptionMenu();
		}else
		{
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_VOLUME_UP:
				ret = true;
				mCameraSurfaceView.setCameraZoomInOut(0);
				break;
				
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				ret = true;
				mCameraSurfaceView.setCameraZoomInOut(1);
				break;
			// Back answers like the back button does.
			case KeyEvent.KEYCODE_BACK:
				ret = true;
				QuitCameraApp("CameraBack");
				break;
			}
			
			ret = ret ? ret : super.onKeyDown(keyCode, event);
		}
		return ret;
		
	}

	class MyOrientationDetector extends OrientationEventListener {

		public MyOrientationDetector(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			// Only angles within 10 degrees of 0, 90, 180 or 270 change the rotation; anything
			// between keeps the last rotation. For example, 85 turns the buttons by -90 and 45
			// changes nothing.
			if (orientation != ORIENTATION_UNKNOWN) {
				int iRotation = 0;
				if (orientation > 350 || orientation < 10) {
					iRotation = 0;
				} else if (orientation > 80 && orientation < 100) {
					iRotation = -90;
				} else if (orientation > 170 && orientation < 190) {
					iRotation = 180;
				} else if (orientation > 260 && orientation < 280) {
					iRotation = 90;
				}else
				{
					return;
				}

				setUIRotation(iRotation);
			}
		}

	}

	/**
	 * Created with the activity on the main thread, so videotask runs there and may update the
	 * text view.
	 */
	private Handler VideoHandler = new Handler();
	
	private Runnable videotask = new Runnable() {

		// The task reposts itself only while recording, so clearing isRunCameraVideo ends the loop.
		// 3725 seconds shows "01:02:05". Hours never wrap.
		public void run() {
			if (isRunCameraVideo) {

				VideoHandler.postDelayed(videotask, 1000);
				SecondCount++;
				if (SecondCount >= 60) {
					MintueCount++;
					SecondCount = SecondCount % 60;
				}

				if (MintueCount >= 60) {
					HourCount++;
					MintueCount = MintueCount % 60;
				}

				CameraTimeTxtView.setText(FormatTimer(HourCount) + ":"
						+ FormatTimer(MintueCount) + ":"
						+ FormatTimer(SecondCount));
			}
		}

	};

	/**
	 * Handles the events registered in AddBroadCastListener. A parameter reset redraws the flash
	 * controls and saves the options, an open error quits with that action as the message, and
	 * exitCam exits without replying.
	 */
	private class Receiver extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getAction();
			if (msg.equals("RESET_CAMERA_PARAMETERS")) {
				UpdateFlashModeUI();
				SaveCameraOption();
			} else if (msg.equals("OPEN_CAMERA_ERROR")) {
				QuitCameraApp(msg);
			} else if (msg.equals("exitCam")) {
				ExitTCamera();
			}
		}

	}

}
