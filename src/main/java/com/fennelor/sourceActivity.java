/*
 * Shows one page of source entries at a time in a ListView, with a "current page N/total" label
 * and first, previous, next and last buttons. Each button changes the static perPage index and
 * calls updatePageData, which asks MainTabActivity.getDLoadDate for that page and marks a request
 * as pending. The reply arrives as a broadcast, and UpdatelistItem refills listActivity.fileList
 * in place, so the adapter shows the new rows. MainService.hasTask works as a shared busy flag:
 * while it is set, the buttons only show a toast, and it is cleared once a reply is parsed. The
 * options menu is replaced by a popup grid at the bottom of the screen.
 */
package com.fennelor;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.EvveVia.MenuAdapter;
import com.EvveVia.SourceAdapter;
import com.bw.common.Configure;
import com.downloadDate.IndexData;
import com.downloadDate.MenuInfoData;
import com.downloadDate.MenuUtilData;
import com.downloadDate.SourceDate;
import com.zallanor.sparklehome.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Shows one page of source entries from listActivity.fileList. Paging state is static, so every
 * instance shares it. Page requests go through MainTabActivity.getDLoadDate, and their results
 * arrive as a "com.fennelor.MainService" broadcast.
 */
public class sourceActivity extends Activity {
	private ListView list;
	private SourceAdapter sourceAdapter = null;
	private ProgressDialog progressDialog = null;
	private DlReceiver dlReceiver = null;
	
	private ImageView imagehead;
	private ImageView imageleft;
	private ImageView imageright;
	private ImageView imagetail;
	private LinearLayout layout_Return;
	private TextView mtxt;
	
	/**
	 * Zero-based index of the page on screen; the label shows perPage + 1.
	 */
	public static int perPage = 0;
	/**
	 * Parent id and path are sent unchanged with every page request.
	 */
	public static int nParentID = 0;
	public static String sParentPath = "";
	/**
	 * Total number of pages; 0 means no paging data is known yet.
	 */
	public static int nPage = 0;
	public static String szCondition = "";
	/**
	 * True only while a request from updatePageData waits for its reply; replies that arrive while
	 * it is false are dropped.
	 */
	private static boolean isDLoadDate = false;
	/**
	 * Most recently created instance, used as the Context for toasts inside click handlers.
	 */
	public static sourceActivity _this = null;
	
	private ArrayList<IndexData> mGradeList;
	private ArrayList<IndexData> mSubList;
	private ArrayList<IndexData> mPubList;
    
    private List<MenuInfoData> menulists;
    private PopupWindow popup;
    private MenuAdapter menuAdapter;
    private GridView menuGridView;
		
	Handler handler = new Handler();
	
	/**
	 * Once posted, this re-posts itself every 3000 ms and checks MainService for a queued UI
	 * result to load.
	 */
	Runnable runnable = new Runnable() {
    	
        public void run() {

        	// For example, perPage 2 and nPage 5 give the label "3/5".
        	if(nPage>0)
        	{
	    		int nowpage = perPage + 1;
	    		String szText =  "当前页" + "  " + nowpage + "/" + nPage;
	    		mtxt.setText(szText);
	    		setListViewVisible(false);
	        	notifyDataChanged(true);
        	}
        	
        	// Takes one queued entry from MainService, parses it into the shared fileList in
        	// reverse order and clears the busy flag.
        	if(MainService.GetUIListCount()!=0)
        	{
        		if (progressDialog.isShowing()) {
        			progressDialog.hide();
        		}

		    	listActivity.fileList.clear();		    	
		    	String szXml = MainService.GetUIListElem();
				szXml.split("\\|\\|");

				listActivity.Dispose_Json(szXml, listActivity.fileList);
				Collections.reverse(listActivity.fileList);
					        
		    	ReadDownloadList();
		    
		    	MainService.hasTask = false;
	        }
        	
    		handler.postDelayed(runnable, 3000);
        }
    };
    
	/**
	 * Clears the pending flag first, so later replies are ignored until the next request. It then
	 * replaces fileList in place, because the adapter holds that same list.
	 */
	private void UpdatelistItem(String szXml)
	{
    	isDLoadDate = false;
    	
		if (progressDialog.isShowing()) {
			progressDialog.hide();
		}

		listActivity.fileList.clear();
		szXml.split("\\|\\|");

		listActivity.Dispose_Json(szXml, listActivity.fileList);

		Collections.reverse(listActivity.fileList);

		ReadDownloadList();
		
		MainService.hasTask = false;
	}
	
    /**
     * Called from onCreate; onDestroy unregisters the receiver.
     */
    public void registerReceivers() {
        dlReceiver = new DlReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("");
        intentFilter.addAction("com.fennelor.MainService");
        intentFilter.addAction("updatelistActivityItem");
        registerReceiver(dlReceiver, intentFilter);
    }

    private class DlReceiver extends BroadcastReceiver {
        @SuppressWarnings("deprecation")
		@Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A MainService broadcast is applied only while a page request is pending.
            // "updatelistActivityItem" only redraws the current rows.
            if (action.equals("com.fennelor.MainService")) {
            	if(isDLoadDate)
            		UpdatelistItem(intent.getStringExtra("Content"));
            } else if(action.equals("updatelistActivityItem")) {
            	setListViewVisible(false);
            	notifyDataChanged(true);
            }
        }
    }
    
	/**
	 * Hides the list and any progress dialog, sets the page label, shows a success toast, then
	 * makes the list visible again through notifyDataChanged.
	 */
	private void ReadDownloadList() {

    	if(list!=null)
			list.setVisibility(View.GONE);
		
		if (progressDialog.isShowing()) {
			progressDialog.hide();
		}
		
		int nowpage = perPage + 1;
		String szText =  "当前页" + "  " + nowpage + "/" + nPage;
		mtxt.setText(szText);
		MainService.ShowToast(this, "加载列表成功");

		setListViewVisible(false);
		notifyDataChanged(true);
	}


    // Takes the paging parameters from the first loaded entry and resets to the first page
	public static void initInformation()
	{
        Iterator<SourceDate> iter = listActivity.fileList.iterator();
        // If fileList is empty, all static paging values keep whatever they held before.
        if (iter.hasNext()) {
        	SourceDate elem;
            elem = iter.next(); 
            nParentID = elem.getParentID();
    		sParentPath = elem.getParent();
    		
    		szCondition = listActivity.szCondition;
    		// The total page count comes from the first entry.
    		nPage = elem.getParentPage();
    		
    		perPage = 0;
        }
	}
			
	private void updatePageData()
	{
    	// A non-empty condition is sent with an "S" prefix; an empty one is sent as is.
    	String szCondi = szCondition;
    	if(!szCondi.isEmpty()) szCondi = "S"+szCondi;
    	
    	// Set before the request, so its reply broadcast is accepted by DlReceiver.
    	isDLoadDate = true;
    	
    	MainTabActivity.getDLoadDate(szCondi, nParentID, perPage, sParentPath, "");
    	
    	MainService.ShowToast(this, "正在加载第"+ (perPage+1)+"页");
    	MainService.hasTask = true;
    	// The dialog is cancelable, so the user can close it while hasTask stays set until a reply
    	// arrives.
    	progressDialog.show();
	}
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.source_main);
        
    	progressDialog = new ProgressDialog(this);
    	progressDialog.setTitle("请稍等...");
    	progressDialog.setMessage("正在加载数据...");
    	progressDialog.setIcon(R.drawable.menu_search);
    	progressDialog.setCancelable(true);

		list = (ListView) findViewById(R.id.SourceItem);
		imagehead = (ImageView) findViewById(R.id.menu_head);
		imageleft = (ImageView) findViewById(R.id.menu_left);
		imageright = (ImageView) findViewById(R.id.menu_right);
		imagetail = (ImageView) findViewById(R.id.menu_tail);
        layout_Return = (LinearLayout) findViewById(R.id.source_return);
		mtxt = (TextView) findViewById(R.id.SourceBottomText);
    	
		list.setVisibility(View.GONE);
		
		// The adapter wraps the shared fileList directly, so changes made elsewhere appear after
		// notifyDataSetChanged.
		sourceAdapter = new SourceAdapter(this, R.layout.source_list, listActivity.fileList);
		sourceAdapter.notifyDataSetInvalidated();

        _this = this;

        // Must run before the label is built, because it resets perPage and sets nPage.
        initInformation();
        
		if(nPage!=0)
		{	
			isDLoadDate = false;
    	    String szText =  "当前页" + "  1" + "/" + nPage;
    	    mtxt.setText(szText);
		}

		list.setAdapter(sourceAdapter);
        
        // first page
        imagehead.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {  

					// Every navigation button checks its page range first and then the busy flag.
					// Only after both checks pass does it change perPage and send a request.
					if(perPage!=0)
			    	{
						if(!MainService.hasTask)
						{
				    		perPage = 0;
				    		
				    		updatePageData();
						}
						else{
							MainService.ShowToast(_this, "正在加载请稍后");
						}
			    	}	
                
            }  
        });
		        
		imageleft.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {  

		    	if(perPage>0) 
		    	{
						if(!MainService.hasTask)
						{
				    		perPage--;
				    		
				    		updatePageData();
						}
						else{
							MainService.ShowToast(_this, "正在加载请稍后");
						}
		    	}
		    }  
		});

		imageright.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {  

					// With nPage 5, next works only for perPage 0 to 3. The last-page button jumps
					// straight to index 4.
					if(perPage<(nPage-1)) 
			    	{
							if(!MainService.hasTask)
							{
					    		perPage++;
					    		
					    		updatePageData();
							}
							else{
								MainService.ShowToast(_this, "正在加载请稍后");
							}
			    	}
		    }  
		});
		
		imagetail.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {  

		    	if(perPage<(nPage-1)) 
		    	{
		    			if(!MainService.hasTask)
		    			{
		    				perPage=(int)nPage-1;
		    		    		
		    				updatePageData();
		    			}
		    			else{
		    				MainService.ShowToast(_this, "正在加载请稍后");
		    			}
		    	}
		    }  
		});

        // back to the list
        layout_Return.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {  
					
        		// Empties the shared list and broadcasts "com.fennelor.list" so that its receiver
        		// can show the list screen.
        		listActivity.fileList.clear();
            	notifyDataChanged(true);
                
                isDLoadDate = false;

		  	    Intent m_intent = new Intent("com.fennelor.list");
		  		sourceActivity.this.sendBroadcast(m_intent);
                
            }  
        });
                
        notifyDataChanged(true);

        initPopupWindows();
        registerReceivers();
    }
    
		
	@Override
	protected void onStart() {
	  super.onStart();
	}

	/**
	 * Does nothing until the adapter exists. Passing false refreshes the rows but leaves the
	 * list's visibility unchanged.
	 */
	private void notifyDataChanged(boolean showListView) {
		if (sourceAdapter != null) {
			sourceAdapter.notifyDataSetChanged();
			if (showListView)
				setListViewVisible(showListView);
		}
	}

	private void setListViewVisible(boolean isVisible) {
		if (list != null)
			if (isVisible)
				list.setVisibility(View.VISIBLE);
			else
				list.setVisibility(View.GONE);
	}
	
	@Override  
	protected void onResume() {  
		// The label is rebuilt from the static fields because another instance may have changed
		// them.
		mtxt.setText("当前页  " + (perPage + 1) + "/" + nPage);
		setListViewVisible(false);
		notifyDataChanged(true);

		super.onResume();  
	}  
	  
	@Override  
	protected void onPause() {  
		super.onPause();  
	}  
	  
	@Override  
	protected void onStop() {  
		super.onStop();  
	}  
	  
	@Override  
	protected void onDestroy() {
		// Balances the registration made in onCreate.
		unregisterReceiver(dlReceiver);
		progressDialog.dismiss();
		super.onDestroy();  
	}

	private void removeNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification with id 0.
		nm.cancel(0);
	}
	
    protected void Exitdialog(){
    	MainTabActivity.ExitDialog(this);
    }
    
	@Override
	public void onBackPressed() {
		
        if(Configure.DEBUG) Log.d( "CDA", "onBackPressed Called" );
        
        // The back key opens the exit dialog instead of finishing the activity.
        Exitdialog();
	}

    /**
     * Builds the bottom popup grid once. onMenuOpened fills it with data each time the menu opens.
     */
    private void initPopupWindows() {
          menuGridView = (GridView) View.inflate(this,
       		   R.layout.gridview_menu, null);
          popup = new PopupWindow(menuGridView,
       		   LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
          
          popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_bk));
          popup.setFocusable(true);
          popup.setAnimationStyle(R.style.menushow);
          popup.update();
          menuGridView.setFocusableInTouchMode(true);
          menuGridView.setOnKeyListener(new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
    		boolean handle = false;
			switch (keyCode) {  
            // Pressing the menu key while the popup is showing closes it and consumes the key.
            case KeyEvent.KEYCODE_MENU:
					if(popup.isShowing()){
						popup.dismiss();
						handle = true;
					}
                break;
            }
			return handle;
		}
          });
          
      menuGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// menulists is filled in onMenuOpened, before the grid can be shown and clicked.
			MenuInfoData mInfo = (MenuInfoData) menulists.get(position);
	          popup.dismiss();
	          
			// Hidden entries only close the popup. Id 1 opens the wireless settings and id 4 goes
			// to MainTabActivity.gotoLearnSystem.
			if(!mInfo.ishide)
			{
    			switch(mInfo.menuId) {
     
                case 1:  //无线设置
                	startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 1);
                    break;
                case 4: 
                	MainTabActivity.gotoLearnSystem(_this);
                    break;
                case 5: //结束进程
                    // Cancels the notification and stops MainService, then ends this process.
                    removeNotification();
                    stopService(new Intent(sourceActivity.this, MainService.class));
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;

    			}
    			popup.dismiss();
			}
	          
		} 
        });
    }

   @Override
  public boolean onMenuOpened(int featureId, Menu menu) {
      if (popup != null) {
         menulists = MenuUtilData.getMenuList();
         menuAdapter = new MenuAdapter(sourceActivity.this, menulists);
         menuGridView.setAdapter(menuAdapter);
         popup.showAtLocation((View) findViewById(R.id.source_layout),
                 Gravity.BOTTOM, 0, 0);
      }
      
      return false;
  }

   @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
     // Adds an item so the menu has content and opening it reaches onMenuOpened.
     menu.add("menu");
     return super.onPrepareOptionsMenu(menu);
  }


}
