/*
 * Shows one page at a time of the search results held in the shared list
 * searchActivity.searchfileList, with buttons for the first, previous, next and last page. A page
 * change sets perPage and calls updatePageData, which marks a request in flight and asks
 * MainTabActivity.getDLoadDate for that page. The reply arrives as a "com.fennelor.MainService"
 * broadcast, and DlReceiver passes its "Content" extra to UpdatelistItem, which parses it into the
 * shared list and redraws. The paging state lives in static fields shared by every instance.
 * initInformation must run after the list is filled and before the page label is drawn.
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
import android.view.ViewGroup;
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
import com.downloadDate.MenuInfoData;
import com.downloadDate.MenuUtilData;
import com.downloadDate.SourceDate;
import com.zallanor.sparklehome.R;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class searchresultActivity extends Activity{

	
	/**
	 * Total page count, read in initInformation from the first result's getParentPage.
	 */
	public static int nPage = 0;
	private List<MenuInfoData> menulists;
	/**
	 * Zero-based index of the shown page. The label adds one, so perPage 2 with nPage 5 reads 3/5.
	 * The buttons keep it within 0..nPage-1.
	 */
	public static int perPage = 0;
	/**
	 * Parent ID and path of the first result; both are sent back with every page request.
	 */
	public static int nParentID = 0;
	public static String sParentPath = "";
	/**
	 * Last created instance, used as the Context for toasts inside the click listeners.
	 */
	private static searchresultActivity _this = null;
	/**
	 * True only while this screen waits for a page it asked for, so DlReceiver ignores replies to
	 * other requests.
	 */
	private static boolean isDLoadDate = false;


	private ImageView imagehead;
	private ImageView imageleft;
	private ImageView imageright;
	private ImageView imagetail;
	private LinearLayout layout_Return;
	private PopupWindow popup;
	private GridView menuGridView;
	private MenuAdapter menuAdapter;
	
	private TextView mtxt; 
	private ListView list;
	private SourceAdapter sourceAdapter = null; 
	private DlReceiver dlReceiver = null;

	private ProgressDialog progressDialog = null;
	Handler handler=new Handler(); 
	Runnable runnable = new Runnable() {   
	    @Override   
	    public void run() {   
	    	if(nPage>0)
	    	{
		    	setListViewVisible(false);
		    	int nowpage = perPage+1;
				String szText = "当前页  "+nowpage+"/"+nPage;
				mtxt.setText(szText);
				notifyDataChanged(true);
	    	}
	    	if(MainService.GetUIListCount() != 0)
	    	{
	    		if (progressDialog.isShowing()) {
	    			progressDialog.hide();
	    		}
	    		searchActivity.searchfileList.clear();
				String[] datetmp = MainService.GetUIListElem().split("\\|\\|");
				if(!(MainService.isDisposeJson == 0))
				{
					listActivity.Dispose_Json(datetmp[0],searchActivity.searchfileList);
				}else
				{
					listActivity.Dispose_XML(datetmp[0],searchActivity.searchfileList);
				}
				Collections.reverse(searchActivity.searchfileList);
				ReadDownloadList();
				MainService.hasTask = false;
			}
	        handler.postDelayed(this, 3000);   
	    }   
	};
	
	/**
	 * Parses only the text before the first "||", so "A||B" parses "A". Clearing the list first
	 * leaves only what the parser adds. A nonzero MainService.isDisposeJson picks the JSON parser,
	 * and zero picks XML.
	 */
	private void UpdatelistItem(String szXml)
	{
		isDLoadDate = false;
		searchActivity.searchfileList.clear();
		if (progressDialog.isShowing()) {
			progressDialog.hide();
		}
		if(nPage>0)
    	{
	    	setListViewVisible(false);
	    	int nowpage = perPage+1;
			String szText = "当前页  "+nowpage+"/"+nPage;
			mtxt.setText(szText);
			notifyDataChanged(true);
    	}
		searchActivity.searchfileList.clear();
		String[] datetmp = szXml.split("\\|\\|");
		if(!(MainService.isDisposeJson == 0))
		{
			listActivity.Dispose_Json(datetmp[0],searchActivity.searchfileList);
		}else
		{
			listActivity.Dispose_XML(datetmp[0],searchActivity.searchfileList);
		}
		// The parsed items are shown in the reverse of the order the parser stored them.
		Collections.reverse(searchActivity.searchfileList);
		ReadDownloadList();
		// Clearing hasTask lets the page buttons start a new request; they refuse while it is
		// true.
		MainService.hasTask = false;
	}

	/**
	 * Called once at the end of onCreate. onDestroy unregisters the same receiver.
	 */
	public void registerReceivers(){
		dlReceiver = new DlReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("");
        intentFilter.addAction("updatelistActivityItem");
		intentFilter.addAction("com.fennelor.MainService");
		intentFilter.addAction("com.fennelor.uiempty");
		registerReceiver(dlReceiver, intentFilter);
	}
	
	/**
	 * Hiding the list and then calling notifyDataChanged(true) makes it visible again once the
	 * adapter has refreshed.
	 */
	public void ReadDownloadList(){
		if (progressDialog.isShowing()) {
			progressDialog.hide();
		}
		setListViewVisible(false);
    	int nowpage = perPage+1;
		String szText = "当前页  "+nowpage+"/"+nPage;
		mtxt.setText(szText);
		MainService.ShowToast(this, "加载列表成功");
		notifyDataChanged(true);
	}

	/**
	 * 初始化信息
	 */
	public static void initInformation()
	{
		// Takes the paging data only from the first element. On an empty list the static fields
		// keep their earlier values. When there is an element, perPage resets to 0 so a new result
		// set starts on page one.
		Iterator<SourceDate> iter = searchActivity.searchfileList.iterator();
		if(iter.hasNext())
		{
			SourceDate m_sourceDate = iter.next();
			nParentID = m_sourceDate.getParentID();
			sParentPath = m_sourceDate.getParent();
			nPage = m_sourceDate.getParentPage();
			perPage = 0;			
		}
	}
	/**
	 * Callers set perPage before calling. The request key is "S" plus the search keywords. The
	 * progress dialog stays up until a reply reaches UpdatelistItem or ReadDownloadList.
	 */
	private void updatePageData()
	{
		isDLoadDate = true;
		MainTabActivity.getDLoadDate("S"+MainService.SEARCH_KEYWORDS,nParentID, perPage, sParentPath,MainService.OTHER_SEARCH);
		Log.v("SourceActivity", "ID:"+nParentID+" Path:"+sParentPath+" Page:"+nPage);
		MainService.ShowToast(this, "正在加载"+"第"+(perPage+1)+"页");
		MainService.hasTask = true;
		progressDialog.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_source_main);
		_this = this;
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("请稍等...");
		progressDialog.setMessage("正在加载数据...");
		progressDialog.setIcon(R.drawable.menu_search);
		progressDialog.setCancelable(true); 
		list=(ListView)findViewById(R.id.SourceItem);
		imagehead = (ImageView)findViewById(R.id.menu_head);
		imageleft = (ImageView)findViewById(R.id.menu_left);
		imageright = (ImageView)findViewById(R.id.menu_right);
		imagetail = (ImageView)findViewById(R.id.menu_tail);
		layout_Return = (LinearLayout)findViewById(R.id.source_return);
		mtxt = (TextView)findViewById(R.id.SourceBottomText);
		// The adapter wraps the shared list itself, so refilling it in UpdatelistItem only needs
		// notifyDataSetChanged.
		sourceAdapter = new SourceAdapter(searchresultActivity.this, R.layout.source_list, searchActivity.searchfileList);
		initInformation();
		// Page 1 is written directly to match the reset of perPage in initInformation.
		String szText = "当前页  "+1+"/"+nPage;
		this.mtxt.setText(szText);
		list.setAdapter(sourceAdapter);
		setListViewVisible(false);
		
		imagehead.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Acts only when not already on the first page.
				if(perPage!=0)
				{
					// Each page button checks hasTask, so only one page request runs at a time;
					// otherwise a wait toast is shown.
					if(MainService.hasTask == false)
					{
						perPage=0;
						updatePageData();
					}else
					{
						MainService.ShowToast(_this, "正在加载请稍后!");
					}
					
				}
			}
		});
		
		imageleft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(perPage>0)
				{
					if(MainService.hasTask == false)
					{
						perPage--;
						updatePageData();
					}else
					{
						MainService.ShowToast(_this, "正在加载请稍后");
					}
				}
			}
		});
		
		imageright.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// With nPage 5, perPage 4 is the last page, so this button does nothing there.
				if(perPage<(nPage-1))
				{	
					if(MainService.hasTask == false)
					{
						perPage++;
						updatePageData();
					}else
					{
						MainService.ShowToast(_this, "正在加载请稍后");
					}
				}
			}
		});
		
		imagetail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				

				if(perPage<(nPage-1))
				{	
					if(MainService.hasTask == false)
					{
						// Jumps straight to the last index, for example 4 when nPage is 5.
						perPage=nPage-1;
						updatePageData();
					}else
					{
						MainService.ShowToast(_this, "正在加载请稍后");
					}

				}
			}
		});
		
		layout_Return.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Empties the shared list and redraws it, then broadcasts "com.fennelor.search",
				// an action this class does not handle itself.
				searchActivity.searchfileList.clear();
				notifyDataChanged(true);
				Intent m_intent = new Intent("com.fennelor.search");
				sendBroadcast(m_intent);
			}
		});

		notifyDataChanged(true);
		
		initPopupWindows();
		registerReceivers();
	}
	
	/**
	 * Does nothing until onCreate has made the adapter. A false argument only skips showing the
	 * list; it never hides it.
	 */
	private void notifyDataChanged(boolean showListView) {
		if(sourceAdapter != null) {
			sourceAdapter.notifyDataSetChanged();
			if(showListView) {
				setListViewVisible(showListView);
			}
		}
	}
	
	private void setListViewVisible(boolean isVisible) {
		if(list != null) {
			if(isVisible) {
				list.setVisibility(View.VISIBLE);
			}else {
				list.setVisibility(View.GONE);
			}
			
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the label from the static paging state, which other instances can change while
		// this one is paused.
		mtxt.setText("当前页  " + (perPage + 1) + "/" + nPage);
		setListViewVisible(false);
		notifyDataChanged(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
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
		// Undoes the registration made in registerReceivers.
		unregisterReceiver(dlReceiver);
		super.onDestroy();
	}
	private void removeNotification()
	{
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.cancel(0);
	}
	protected void Exitdialog()
	{
	}
	@Override
	public void onBackPressed() {
		if(Configure.DEBUG){
			Log.d("CDA", "onBackPressed Called");
		}
		Exitdialog();
	}

	private class DlReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Data replies count only while isDLoadDate is set by updatePageData.
			if(action.equals("com.fennelor.MainService")){
				if(isDLoadDate)
				{
					String szXml = intent.getStringExtra("Content");
					UpdatelistItem(szXml);
				}
			}
			else if(action.equals("updatelistActivityItem"))
			{	
				// Redraws from the shared list as it stands, without parsing anything.
				setListViewVisible(false);
				notifyDataChanged(true);
			}
		}
	}
	private void initPopupWindows(){
		// The popup is built once. Its grid gets a new adapter each time the menu opens.
		menuGridView=(GridView)View.inflate(this, R.layout.gridview_menu, null);
		popup=new PopupWindow(menuGridView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_bk));
		popup.setFocusable(true);
		popup.setAnimationStyle(R.style.menushow);
		popup.update();
		menuGridView.setFocusableInTouchMode(true);
		menuGridView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean res=false;
			    // The menu key closes an open popup and consumes the event; other keys pass
			    // through.
			    if(keyCode == KeyEvent.KEYCODE_MENU && popup.isShowing())
			        {   
			        	popup.dismiss();
			        	res = true;
			        }
				return res;
			}
		});
		menuGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// menulists is filled in onMenuOpened, so this relies on the menu having been
				// opened. Entries marked ishide are ignored. Case 1 opens wireless settings. Case
				// 5 cancels notification 0, stops MainService and ends this process.
				MenuInfoData mInfo = menulists.get(position);
				popup.dismiss();
				if(!mInfo.ishide){
					switch(mInfo.menuId){
					case 1:
						startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS),1);
					break;
						
					case 4://学习系统
						MainTabActivity.gotoLearnSystem(_this);
						break;
						
					case 5:
						removeNotification();
						stopService(new Intent(searchresultActivity.this, MainService.class));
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
		if(popup!=null){			
			// Reloads the menu list on every opening. Returning false keeps the system menu
			// closed, so only the popup at the bottom of the layout appears.
			menulists=MenuUtilData.getMenuList();
			menuAdapter=new MenuAdapter(this, menulists);
			menuGridView.setAdapter(menuAdapter);
			popup.showAtLocation((View) findViewById(R.id.search_source_layout), Gravity.BOTTOM, 0, 0);
		}
		return false;
	}	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		 // An item is added on every call, which keeps the options menu non-empty so opening it
		 // reaches onMenuOpened.
		 menu.add("menu");
		
		return super.onPrepareOptionsMenu(menu);
	}
}
