/*
 * Shows the completed downloads from MainService.mloadedList as a checkable list and lets the user
 * delete the selected ones, with their files if a box in the dialog is checked. As on the
 * downloads screen, updateAdapterList copies mloadedList into the static DataList behind
 * LoadedAdapter. It runs from onCreate, from a two-second Handler loop while the activity is
 * visible, from a receiver for "updatelistActivityItem", and after each change. The start and
 * pause icons are made invisible, so only delete and select-all act on the entries.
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
import android.view.LayoutInflater;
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

import com.EvveVia.LoadedAdapter;
import com.EvveVia.MenuAdapter;
import com.bw.common.Configure;
import com.downloadDate.MenuInfoData;
import com.downloadDate.MenuUtilData;
import com.downloadDate.SourceDate;
import com.zallanor.sparklehome.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class loadedActivity extends Activity {
	private static  loadedActivity _this=null;
	private GridView menuGridView;
	private ImageView imageDelete;
	private ImageView imageStart;
	private ImageView imagePause;
	private CheckBox allCheck;
	private PopupWindow popup;
    private MenuAdapter menuAdapter;
    private List<MenuInfoData> menulists;
    /**
     * Static snapshot shared by every instance and given to LoadedAdapter, which redraws it
     * whenever the list is refilled in place.
     */
    private static List<SourceDate>  DataList= new ArrayList<SourceDate>();
    private ListView list;
    private LoadedAdapter loadedAdapter=null;
    private DlReceiver dlReceiver=null;
	/**
	 * Replaces the snapshot with the current mloadedList contents; on the first call from onCreate
	 * the adapter does not exist yet, so there is nothing to redraw.
	 */
	private void updateAdapterList(){
		if(DataList.size()>0){DataList.clear();}
		DataList.addAll(MainService.mloadedList);
		if(loadedAdapter!=null){
			loadedAdapter.notifyDataSetChanged();
		}
	}
	Handler 	handler = new Handler(); 
	Runnable	runnable = new Runnable() { 
	@Override
	public void run() {
		// Schedules the next run before refreshing. onPause and onDestroy remove the pending post,
		// which stops the loop.
		handler.postDelayed(this, 2000);
		updateAdapterList();
		} 
	};
	@Override
	protected void onStart() {
		handler.post(runnable); 
		super.onStart();	
		}
	@Override
	protected void onResume() { 
		handler.post(runnable); 
		super.onResume();	
	}
	@Override
	protected void onPause() {  
		handler.removeCallbacks(runnable);
		super.onPause();
	}
	
	@Override 
	protected void onDestroy() { 
		// Pairs with registerReceivers in onCreate.
		unregisterReceiver(dlReceiver); 
		handler.removeCallbacks(runnable);
		super.onDestroy(); 
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loaded);
		_this = this;
		// Fills DataList before the adapter is built, so the first layout shows the current
		// entries.
		updateAdapterList();
		list 		 = (ListView)findViewById(R.id.LoadedItem);
		loadedAdapter= new LoadedAdapter(this,R.layout.loaded_list,DataList);
		list.setAdapter(loadedAdapter);
		list.setOnItemClickListener(new ListView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap only stores the row position in the adapter and redraws; selection flags
				// are left alone.
				loadedAdapter.setIndex(position);
				loadedAdapter.notifyDataSetChanged();
			}
		});
        loadedAdapter.notifyDataSetChanged();
		allCheck = (CheckBox)findViewById(R.id.ckb_all_check); 
		imageDelete = (ImageView)findViewById(R.id.menu_delete); 
		imageStart  = (ImageView)findViewById(R.id.menu_star);
		imagePause  = (ImageView)findViewById(R.id.menu_pause);
		
		// INVISIBLE hides the start and pause icons but keeps their space in the layout; no
		// listeners are attached to them.
		imageStart.setVisibility(View.INVISIBLE);
		imagePause.setVisibility(View.INVISIBLE);
		imageDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				// The dialog is offered only when MainService.getShowDelByType("loaded") is true.
				if(MainService.getShowDelByType("loaded")){
					DeleteDialog();
				}				
			}
		}); 
		allCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {	 
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) { 
				updateAdapterList();
				// Sets every completed entry's selected flag, from the last index down. The
				// snapshot is refreshed before and after, so the rows redraw with the new check
				// state.
				int  nCount	 = MainService.mloadedList.size();
				while(nCount>0){
				 nCount      = nCount-1;
				 MainService.mloadedList.get(nCount).setSelected(isChecked);
				}
				updateAdapterList();
			}
		});	
		initPopupWindows() ;	
		registerReceivers();
	}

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
			manager.cancel(0);  
    }
		
	protected void Exitdialog(){
		MainTabActivity.ExitDialog(this);
	}
	@Override
	public void onBackPressed() {
		if(Configure.DEBUG){Log.d("CDA","onBackPressed Called");}
		Exitdialog();
	}
	protected void DeleteDialog(){ 
		  // Scans from the end and stops at the first selected entry; if the list is empty or
		  // nothing is selected, no dialog is built.
		  boolean isSelected         = false;
		  int     delCount= MainService.mloadedList.size();
		  if(delCount>0){
			  while(delCount>0){
        	    delCount       = delCount-1;
        	    isSelected =MainService.mloadedList.get(delCount).getSelected();
        	    if(isSelected){break;}
			  }
      if(isSelected){
    	LayoutInflater inflater = LayoutInflater.from(this); 
    	// The dialog body comes from dialog_delfile; its isCBox check box decides whether the
    	// files on disk are removed too.
    	View          view  = inflater.inflate(R.layout.dialog_delfile, null); 
    	final CheckBox   delCBox = (CheckBox)view.findViewById(R.id.isCBox);  	           
    	AlertDialog.Builder builder = new Builder(this); 
	    builder.setTitle("提示");  
	    builder.setIcon(R.drawable.icon_message);
	    builder.setView(view); 
	    builder.setPositiveButton("是", new OnClickListener () { 
	    public void onClick(DialogInterface dialog, int which) { 
	    	updateAdapterList();
	    	synchronized(MainService.ThreadObj){
	    	       int nCount    = MainService.mloadedList.size();	   
	    	       // The file choice is read once, when the positive button is pressed.
	    	       boolean bFile = delCBox.isChecked();
		    	 	// Example: with entries 0 to 3 and 1 and 3 selected, 3 is removed and the scan
		    	 	// restarts at size 3, checking 2 and then 1. Entry 1 is removed, and the scan
		    	 	// restarts at size 2 and checks 1 and then 0.
		    	 	while(nCount>0){
		    	 		nCount      = nCount-1;
		    	 		if(MainService.mloadedList.get(nCount).getSelected()){
			    	 		   if(bFile){
	  	 						  // A completed file's path is savepath plus name, without the
	  	 						  // ".tmp" suffix used for downloads still in progress.
	  	 						  File localFile = new File(MainService.mloadedList.get(nCount).getSavepath()+MainService.mloadedList.get(nCount).getName());
	  	 						  if(localFile.exists()){
	  	 						        MainService.DelDownloadFile(MainService.mloadedList.get(nCount).getSavepath()+MainService.mloadedList.get(nCount).getName());
	  	 						  }
	  	 					   } 
			    	 		// Each selected entry loses its Tcomplete row and then its list slot,
			    	 		// all while holding MainService.ThreadObj.
			    	 		MainService.deleteDb("Tcomplete",MainService.mloadedList.get(nCount).getID(),MainService.mloadedList.get(nCount).getName());
			    	 		MainService.mloadedList.remove(nCount);
							// The snapshot is refreshed and the update message sent after every
							// single removal, not once at the end.
							updateAdapterList();
							MainService.SendUpdateItemMsg();
							// restart the scan from the end of the shortened list
							nCount = MainService.mloadedList.size();
		    	 		}
				    } 			
	    	}
		    // If the box was checked, clearing it fires its listener, which unselects every
		    // remaining entry.
		    allCheck.setChecked(false);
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
	}
	}
	/**
	 * Builds the popup once, from onCreate; onMenuOpened refills its grid every time it is shown.
	 */
	private void initPopupWindows() { 
		menuGridView = (GridView)View.inflate(loadedActivity.this, R.layout.gridview_menu, null); 
		popup = new PopupWindow(menuGridView, 
				LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);

		    popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_bk));
		    popup.setFocusable(true);
		popup.setAnimationStyle(R.style.menushow);
		popup.update();	
		menuGridView.setFocusableInTouchMode(true);
		menuGridView.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v,int keyCode,KeyEvent event) {
				if (keyCode==KeyEvent.KEYCODE_MENU){
					if (popup.isShowing()) {popup.dismiss();return true;} 
				}
				return false;
			} 
		});  
		menuGridView.setOnItemClickListener(new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		 
				// menulists comes from onMenuOpened, which runs before the grid can be tapped.
				MenuInfoData mInfo=(MenuInfoData) (menulists.get(position));
				popup.dismiss();
				if(mInfo.ishide){return;}
				// Id 1 opens the wireless settings, 4 goes to the home screen, and 5 cancels
				// notification 0, stops MainService and kills the process; any other id only
				// closes the popup.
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
					stopService(new Intent(loadedActivity.this,MainService.class));   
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
			menuAdapter = new MenuAdapter(loadedActivity.this,menulists);
			menuGridView.setAdapter(menuAdapter); 
			// Anchors the popup at the bottom of loaded_layout. Returning false keeps the system
			// options menu closed.
			popup.showAtLocation((View) findViewById(R.id.loaded_layout),
					Gravity.BOTTOM, 0, 0);
		} 
		return false;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Adds an item on each prepare, so a menu exists to open and onMenuOpened gets called.
		menu.add("menu");
		return super.onPrepareOptionsMenu(menu);
	}
}
