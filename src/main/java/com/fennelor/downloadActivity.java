/*
 * Shows the in-progress downloads held in MainService.mloadList as a checkable list and lets the
 * user resume, pause or delete the selected entries. The list on screen is a copy:
 * updateAdapterList refills the static DataList from mloadList and redraws downAdapter. It runs
 * from onCreate, from a Handler runnable that repeats every two seconds while the activity is
 * visible, and from a receiver for the "updatelistActivityItem" broadcast. The button handlers
 * read and change the live mloadList entries (selected, connect and load-state flags), ask
 * MainService to act on the downloads, and then only redraw the adapter. A bottom popup grid is
 * shown in place of the options menu.
 */
package com.fennelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.EvveVia.LoadingAdapter;
import com.EvveVia.MenuAdapter;
import com.bw.common.Configure;
import com.downloadDate.MenuInfoData;
import com.downloadDate.MenuUtilData;
import com.downloadDate.SourceDate;
import com.zallanor.sparklehome.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class downloadActivity extends Activity {
	private GridView menuGridView;
	public  ListView list;
	private ImageView imageStar;
	private ImageView imagePause;
	private ImageView imageDelete;
	private CheckBox allCheck;
	private static  downloadActivity _this=null;
	private PopupWindow popup;
	public  LoadingAdapter     downAdapter=null;
	private MenuAdapter menuAdapter;
	private List<MenuInfoData> menulists;
	/**
	 * Static snapshot shared by every instance and handed to LoadingAdapter; it is cleared and
	 * refilled in place, so the adapter keeps pointing at the same list object.
	 */
	private  static List<SourceDate>  DataList= new ArrayList<SourceDate>();
	private  DlReceiver dlReceiver=null;
	List<Integer> listItemID= new ArrayList<Integer>();
	/**
	 * Copies mloadList wholesale rather than merging: with 3 service entries DataList ends with
	 * exactly those 3, whatever it held before. On the first call from onCreate downAdapter is
	 * still null, so only the copy happens.
	 */
	private void updateAdapterList(){
		if(DataList.size()>0){DataList.clear();}
		DataList.addAll(MainService.mloadList);
		if(downAdapter!=null){
			downAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, the main
	 * thread, so the runnable may touch views and the adapter.
	 */
	Handler 	handler = new Handler(); 
	Runnable	runnable = new Runnable() { 
	@Override
	public void run() { 
		updateAdapterList();
		// Re-posts itself, so the refresh repeats every 2000 ms until removeCallbacks in onPause
		// or onDestroy drops the pending post.
		handler.postDelayed(this, 2000); 
		} 
	};
	
	@Override
	protected void onResume() {
		handler.post(runnable); 
		super.onResume();
	}
	@Override
	protected void onStart() {
		handler.post(runnable); 
		super.onStart();
	}
	@Override 
	protected void onPause() { 
		handler.removeCallbacks(runnable); 
		super.onPause(); 
	}	
	@Override
	protected void onStop() {
		super.onStop();
	}
    @Override
    protected void onDestroy() { 
    	super.onDestroy();
    	// Releases the receiver that registerReceivers sets up at the end of onCreate.
    	unregisterReceiver(dlReceiver);  
    	handler.removeCallbacks(runnable); 
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.download);
		_this = this;
		// Fills DataList before the adapter is built, so the first layout already shows the
		// current downloads.
		updateAdapterList();
		allCheck     = (CheckBox)findViewById(R.id.ckb_all_check); 
		imageStar    = (ImageView)findViewById(R.id.menu_star);
		imagePause   = (ImageView)findViewById(R.id.menu_pause); 
		imageDelete  = (ImageView)findViewById(R.id.menu_delete); 
		list         = (ListView)findViewById(R.id.DownloadItem);
		downAdapter  = new LoadingAdapter(this,R.layout.download_list,DataList);
		list.setAdapter(downAdapter);
		list.setOnItemClickListener(new ListView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id){
				// A tap only records the row position as the adapter's current index and redraws;
				// it does not touch any entry's selected flag.
				downAdapter.setIndex(position);
				downAdapter.notifyDataSetChanged();
			}
		});
		downAdapter.notifyDataSetChanged();
		allCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) { 
						// Refreshes first so that list.getCount() matches the latest snapshot.
						updateAdapterList(); 
						int  nCount    = list.getCount();
						int  listCount = MainService.mloadList.size();
						// Walks from the last row down. The nCount<listCount guard skips rows past
						// the live list: with 5 rows but 4 service entries, flags are set on
						// indices 3 to 0 only.
						while(nCount>0){
							nCount       = nCount-1;		
							if(nCount<listCount){
							MainService.mloadList.get(nCount).setSelected(isChecked);
							}
							}
						downAdapter.notifyDataSetChanged();
					}		
			    });
		// Start and pause are hidden when MainService.getDownLoadAndroidCore() is true and
		// DOWNLOAD_SUPPORT_PAUSE is false; otherwise their click handlers are attached.
		boolean	bPauseAndStart = true;
		if(MainService.getDownLoadAndroidCore() && !MainService.DOWNLOAD_SUPPORT_PAUSE){
			      bPauseAndStart = false;
		}
		if(!bPauseAndStart){
			imageStar.setVisibility(View.GONE);
			imagePause.setVisibility(View.GONE);
		}else{
		   imageStar.setOnClickListener(new View.OnClickListener() {	 
			@Override
			public void onClick(View v) {
				// The list count follows the DataList snapshot, which can be longer than the
				// live mloadList; only positions inside mloadList are taken. Only selected
				// entries that are not connected are resumed.
				int nCount							 = Math.min(list.getCount(), MainService.mloadList.size());
				while(nCount>0){
					  if(MainService.mloadList.get(nCount-1).getSelected() && !MainService.mloadList.get(nCount-1).getConnect()){
																					    MainService.ResumeDownloadByID(MainService.mloadList.get(nCount-1).getDownloadID());
																					    // The entry is marked running here, right after the
																					    // resume request, and its connect flag is left
																					    // false.
																					    MainService.mloadList.get(nCount-1).setLoadState(MainService.DOWNLOAD_STATUS_RUNNING);
																					    MainService.mloadList.get(nCount-1).setConnect(false);
				                        }
					  nCount=nCount-1;
				}
				downAdapter.notifyDataSetChanged();
			}		
		}); 
		        imagePause.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) { 
				// The same bounded backward walk as the start button: the count is the smaller of
				// the visible rows and the mloadList size.
				int nCount							         = Math.min(list.getCount(), MainService.mloadList.size());
				int tIndex                                   = 0;
				while(nCount>0){
					tIndex=nCount-1;
					if(MainService.mloadList.get(tIndex).getSelected()){
					   // Only connected entries get a PauseDownloadByID call, which takes the
					   // entry name plus ".tmp" and its download id; selected entries that are not
					   // connected are just marked paused.
					   if(MainService.mloadList.get(tIndex).getConnect()){
						  String tName = MainService.mloadList.get(tIndex).getName()+".tmp"; 
						  String tID   = MainService.mloadList.get(tIndex).getDownloadID();
						  MainService.PauseDownloadByID(tName,tID);
                                               
					      MainService.mloadList.get(tIndex).setLoadState(MainService.DOWNLOAD_STATUS_PAUSE);
					      MainService.mloadList.get(tIndex).setConnect(false);
					   }else{
					      MainService.mloadList.get(tIndex).setLoadState(MainService.DOWNLOAD_STATUS_PAUSE);
					   }
				    }
				    nCount=nCount-1;
				}
	            downAdapter.notifyDataSetChanged();
			}
		}); 
		}
		imageDelete.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) { 		 
				// The dialog opens only when MainService.getShowDelByType("loading") is true. The
				// redraw below runs as soon as the dialog is shown; the removal itself refreshes
				// through updateAdapterList.
				if(MainService.getShowDelByType("loading")){
					DeleteDialog();
			 	   downAdapter.notifyDataSetChanged();
				}
		    }
	    }); 
		initPopupWindows() ;	
		registerReceivers();
	}
	/**
	 * Called once from onCreate; the receiver it registers stays active until onDestroy.
	 */
	public void registerReceivers() {
			dlReceiver = new DlReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("updatelistActivityItem");
			registerReceiver(dlReceiver, intentFilter);
	}	
	   private class DlReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("updatelistActivityItem")) {
					updateAdapterList();
				}
			}
		}
	    private void removeNotification() { 
			NotificationManager manager = 
					(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE); 
			// Cancels the notification with id 0; it is called just before the popup menu stops
			// the service and kills the process.
			manager.cancel(0); 
	}
		
	protected void Exitdialog(){
	    MainTabActivity.ExitDialog(this);
	}
	@Override
	public void onBackPressed() {
		if(Configure.DEBUG){Log.d("CDA","onBackPressed Called");}
		// Back is routed to the shared exit dialog in MainTabActivity instead of finishing this
		// activity.
		Exitdialog();
	}
	protected void DeleteDialog(){ 
		AlertDialog.Builder  builder = new Builder(this); 
		builder.setMessage("确认删除选中下载任务?"); 
		builder.setTitle("提示"); 
		builder.setIcon(R.drawable.icon_message);
		// Deletion happens only in this positive-button handler; the negative button just closes
		// the dialog.
		builder.setPositiveButton("是", new OnClickListener() { 
		public void onClick(DialogInterface dialog, int which) {
			 if(Configure.DEBUG){Log.d("DownloadService", "Del 000 == OnClick >>>>>>");}
			 // Every change to mloadList happens while holding MainService.ThreadObj, so other
			 // code that locks the same object does not see the list halfway through removal.
			 synchronized(MainService.ThreadObj){
				 int nCount = MainService.mloadList.size();
				 int tIndex = 0;
				 // Walks indices from the end, so removing tIndex does not shift the ones still to
				 // visit: with 3 entries it checks 2, then 1, then 0.
				 while(nCount>0){
					     tIndex  = nCount-1;  
					     if(Configure.DEBUG){Log.d("DownloadService", "Del 000 ==>>>>>>"+tIndex+"#"+nCount);}
						 try{
							 SourceDate  elem = MainService.mloadList.get(tIndex);					    
							 if(elem!=null && elem.getSelected()){
								 // For a selected entry, the partial file savepath+name+".tmp" is
								 // removed if present, then its Tdownload row, then the service's
								 // record for its download id.
								 File localFile = new File(elem.getSavepath()+elem.getName()+".tmp");
								 if(localFile.exists()){
									 MainService.DelDownloadFile(elem.getSavepath()+elem.getName()+".tmp");
								 }
								 MainService.deleteDb("Tdownload",elem.getID(), elem.getName());
								 MainService.removeDownloadByDownloadID(elem.getDownloadID());
								 // The service's downloading count is lowered only for entries
								 // whose download id differs from DOWNLOAD_INIT_ID.
								 if(!elem.getDownloadID().equals(MainService.DOWNLOAD_INIT_ID)){
									 MainService.ManagerDownloadingCount(false);
								  }
								 MainService.mloadList.remove(tIndex);
							 }
						 }catch (Exception ex) {}
						 nCount = tIndex;
				 }
				 if(Configure.DEBUG){Log.d("DownloadService", "Del 000 == While Over>>>>>>");}
			 }
			 // If the select-all box was checked, clearing it fires its listener, which sets every
			 // remaining entry's selected flag to false.
			 allCheck.setChecked(false);
			 if(Configure.DEBUG){Log.d("DownloadService", "Del 000 == synchronized>>>>>>");}
			 // Refreshes the local snapshot before MainService.SendUpdateItemMsg is called.
			 updateAdapterList();
			 MainService.SendUpdateItemMsg();
		     dialog.dismiss();
			 }
		});
		builder.setNegativeButton("否", new OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        dialog.dismiss();
	        }
	    });
	  builder.create().show();
    }
	/**
	 * Builds the popup once, from onCreate; onMenuOpened gives it a fresh menu list and adapter
	 * each time it is shown.
	 */
	private void initPopupWindows() { 
		menuGridView = (GridView)View.inflate(downloadActivity.this, R.layout.gridview_menu, null); 
		popup = new PopupWindow(menuGridView, 
				LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);

		    popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_bk));
		    popup.setFocusable(true);
		popup.setAnimationStyle(R.style.menushow);
		popup.update();	
		menuGridView.setFocusableInTouchMode(true);
		menuGridView.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v,int keyCode,KeyEvent event) {
				// Menu pressed while the popup has focus closes it and consumes the key; every
				// other key is passed on.
				if (keyCode==KeyEvent.KEYCODE_MENU){
					if (popup.isShowing()) {popup.dismiss();return true;} 
				}
				return false;
			} 
		});  
		menuGridView.setOnItemClickListener(new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		 
				// menulists is assigned in onMenuOpened before the grid is shown, so it is set by
				// the time an item can be tapped.
				MenuInfoData mInfo=(MenuInfoData) (menulists.get(position));
				popup.dismiss();
				if(mInfo.ishide){
					return;
				}
				// Id 1 opens the wireless settings, 4 goes to the home screen, and 5 cancels the
				// notification, stops MainService and kills this process; hidden entries and any
				// other id only close the popup.
				switch(mInfo.menuId){
				case 1:
					Intent mIntent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
					startActivityForResult(mIntent,1);
					break;
				case 4:
					Intent setIntent = new Intent(Intent.ACTION_MAIN);
					setIntent.addCategory(Intent.CATEGORY_HOME);
					startActivity(setIntent);
					break;
				case 5:
					removeNotification();
					stopService(new Intent(downloadActivity.this,MainService.class));   
					android.os.Process.killProcess(android.os.Process.myPid());  
					break;
				}
					popup.dismiss();
				}
				});
		}	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (popup!=null){
			menulists = MenuUtilData.getMenuList();
			menuAdapter  = new MenuAdapter(downloadActivity.this,menulists);
			menuGridView.setAdapter(menuAdapter); 
			// Anchors the popup at the bottom of download_layout. Returning false keeps the system
			// options menu from opening.
			popup.showAtLocation((View) findViewById(R.id.download_layout),
					Gravity.BOTTOM, 0, 0);
		} 
		return false;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Adds an item on each prepare, so the menu has content to open and onMenuOpened is
		// reached.
		menu.add("menu");
		return super.onPrepareOptionsMenu(menu);
	}
}
