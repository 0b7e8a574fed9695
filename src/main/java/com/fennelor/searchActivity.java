/*
 * Runs a keyword search screen with an optional resource-type filter, passes the request to
 * MainTabActivity.getDLoadDate and shows a progress dialog while it waits. Results arrive two
 * ways: DlReceiver gets a "Content" broadcast while a search is pending, and a runnable that
 * reschedules itself every 3 seconds drains MainService's UI result queue. Both paths split the
 * text on "||" and parse the first part into disposelist through listActivity.Dispose_Json.
 * ReadDownloadList then fills the static searchfileList and broadcasts to the result screen.
 * MainService.hasTask is shared across screens, and the static instance lets static helpers reach
 * this activity.
 */
package com.fennelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.EvveVia.MenuAdapter;
import com.alibaba.fastjson.JSONObject;
import com.bw.common.Configure;
import com.downloadDate.IndexData;
import com.downloadDate.MenuInfoData;
import com.downloadDate.MenuUtilData;
import com.downloadDate.SourceDate;
import com.zallanor.sparklehome.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class searchActivity extends Activity {
	private ProgressDialog progressDialog = null;
	/**
	 * Shared with the result screen and refilled by ReadDownloadList, which inserts each entry at
	 * index 0, so the list ends up in reverse parse order.
	 */
	public static List<SourceDate> searchfileList = new ArrayList<SourceDate>();



	public static ArrayList<IndexData> mSubList = null;
	public static ArrayList<IndexData> mGradeList = null;
	public static ArrayList<IndexData> mPubList = null;
	/**
	 * Stays null until InitSearchList parses a root node, and the polling runnable keeps
	 * requesting root data while it is null.
	 */
	public static IndexData mCurNode = null;

	private EditText Key_Words;
	private ImageView Search_Submit;
	/**
	 * Dispose_Json fills this list. ReadDownloadList empties it after each use, so one result
	 * never mixes with the next.
	 */
	List<SourceDate> disposelist = new ArrayList<SourceDate>();
	ArrayList<String> itemslist = new ArrayList<String>();
	/**
	 * GetOtherSearchCondition resets this and searchParentPath to 0 and "" before every search, so
	 * each request is sent with these default parent values.
	 */
	private int searchParentID = 0;
	private String searchParentPath = "";
	
	private Button mbtnSub = null;
	private Button mbtnGrade = null;
	private Button mbtnPub = null;
	
	// new menu begin...

	private PopupWindow popup;
	private GridView menuGridView;
	private List<MenuInfoData> menulists; // 菜单数据
	private MenuAdapter menuAdapter; // 菜单适配器
	
	/**
	 * Selection state shared between showSelectDialog and its button listeners; it is only valid
	 * while that dialog is open.
	 */
	private int mCurSelectItem = 0;
	private Button mBtnCur = null;
	private ArrayList<IndexData> mArrList = null;
	/**
	 * Set true by startSearch and false by UpdatelistItem. While it is false, DlReceiver ignores
	 * result broadcasts.
	 */
	private static boolean isDLoadDate = false;
	private DlReceiver dlReceiver = null;
	
	/**
	 * Set in onCreate to the most recently created screen; the static helpers and toasts go
	 * through it.
	 */
	private static searchActivity instance = null;

	Handler handler = new Handler();
	// Polls the service result queue every 3 seconds
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Consumes one queued result. Splitting "{...}||x" yields parts[0] = "{...}", and only
			// that first part is parsed.
			if (MainService.GetUIListCount() != 0) {
				String[] parts = MainService.GetUIListElem().split("\\|\\|");
				if (progressDialog.isShowing()) progressDialog.hide();
				if (parts[0].length() != 0) {
					searchfileList.clear();
					// A return of 0 hands the parsed entries to ReadDownloadList. Any other value
					// restores typing and shows a no-results toast.
					if (listActivity.Dispose_Json(parts[0], disposelist) == 0) {
						ReadDownloadList();
					} else {
						StaticResumeInputMethod();
						MainService.ShowToast(instance, " 搜索不到相关内容 ");
					}
				} else {
					StaticResumeInputMethod();
					MainService.ShowToast(instance, " 没有找到你要的资料... ");
				}
				// Emptying the queue and releasing hasTask lets the next search or root request
				// start.
				MainService.UIListClear();
				MainService.hasTask = false;
			}
			// Until the root node exists, the runnable rechecks the network and issues one root
			// request with empty arguments; hasTask keeps it from sending a second request while
			// the first is pending.
			if (mCurNode == null) {
				if (!MainTabActivity.netIsConnection) {
					isNetConnection();
				}
				if (!MainService.hasTask && MainTabActivity.netIsConnection) {
					MainTabActivity.getDLoadDate("", 0, 0, "", "");
					MainService.hasTask = true;
					progressDialog.show();
				}
			}
			handler.postDelayed(runnable, 3000);
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
	    // issearch2 is a constant true, so the search2 layout and the filter button setup are the
	    // ones used.
	    if(issearch2) setContentView(R.layout.search2);
	    else setContentView(R.layout.search);
	    
		progressDialog=new ProgressDialog(this);
		progressDialog.setTitle("请稍等...");
		progressDialog.setMessage("正在加载数据...");
		progressDialog.setIcon(R.drawable.menu_search);
		progressDialog.setCancelable(true);

		Search_Submit = (ImageView) findViewById(R.id.search_submit_btn);
	    instance = this;
		
		Key_Words = (EditText) findViewById(R.id.search_edittext);
		mInputType = Key_Words.getInputType();

	    Key_Words.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
				// The keyboard is hidden first, in every case. The checks then run in order:
				// server failure message, then the busy notice, and only otherwise a search.
				HiddenInputMethod();
				if(MainService.ServerFailed)
				{
					// The current toast is cancelled only when it shows a different text, so the
					// server message replaces it instead of queuing behind it.
					if (!MainService.ToastMsg.equals(MainService.ServerContactMessage))
					{
						MainService.CancelToast();
					}
					MainService.ShowToast(instance, MainService.ServerContactMessage);
				}
				else if(MainService.hasTask)
				{
					MainService.ShowToast(instance, " 列表加载中,请稍等......");

				}
				else startSearch();
				// Returning false leaves the editor's default action handling in place.
				return false;
			}
		});
		
		Search_Submit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				HiddenInputMethod();

				if (MainService.ServerFailed) {
					if (!MainService.ToastMsg.equals(MainService.ServerContactMessage))
					{
						MainService.CancelToast();
					}
					MainService.ShowToast(instance, MainService.ServerContactMessage);
				}
				else if(MainService.hasTask)
					MainService.ShowToast(instance, " 列表加载中,请稍等......");
				else startSearch();
			}
		});
		
		if(issearch2)
		{
			mbtnPub = (Button) findViewById(R.id.search_btnPub); 			//资源来源
			// With no tag set, the button means no type filter: no Pub condition and "*"
			// extensions.
			mbtnPub.setText("全部");
			initPopupWindows();
			initButtonEvent();
		}
		
	    // regesiter dload receiver
	    registerReceivers();

	    View mbtnShow = findViewById(R.id.showinfo_btn);
	    mbtnShow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showinfo();
			}
		});
	}
	
	private void showinfo()
	{
		UpdateInfo  updateInfo = new UpdateInfo(this);
	}
	

	private void startSearch() {
		// Until the thread pool is ready, the method only shows a notice and sends nothing.
		if(!MainTabActivity.ThreadPoolInited)
		{
			MainService.ShowToast(instance, " 正在检测服务器 ... ...");
		}
		else
		{
			// Builds the condition string. Tag 5 gives "&Sub=0&Pub=5&nExt='.jgv','.hgv'"; no tag
			// gives "&Sub=0&nExt=*".
			MainService.SEARCH_KEYWORDS = Key_Words.getText().toString();
			MainService.OTHER_SEARCH = GetOtherSearchCondition();
			MainService.OTHER_SEARCH += "&nExt=";

			String exts = "*";
			// Tags 0 to 10 match the IDs built in initButtonEvent. Any other value keeps "*".
			if (issearch2 && mbtnPub.getTag() != null) {
				int id = (Integer) mbtnPub.getTag();
				if (id == 0)
					exts = "*";
				else if (id == 1)
					exts = "'.hzdu'";
				else if (id == 2)
					exts = "'.dzkb'";
				else if (id == 3)
					exts = "'.dzjc'";
				else if (id == 4)
					exts = "'.hztb'";
				else if (id == 5)
					exts = "'.jgv','.hgv'";
				else if (id == 6)
					exts = "'.tkc','.jkc'";
				else if (id == 7)
					exts = "'.tem','.tbd','.tdm','.dmzm'";
				else if (id == 8)
					exts = "'.txml'";		//文本资源
				else if (id == 9)
					exts = "'.tbx'";
				else if (id == 10)
					exts = "'.tea'";		//音频资源
			}
			MainService.OTHER_SEARCH+=exts;

			isDLoadDate = true;
			// The keyword goes out with an "S" prefix, together with the reset parent values and
			// the condition string.
			MainTabActivity.getDLoadDate(
					"S" + MainService.SEARCH_KEYWORDS, searchParentID, 0,
					searchParentPath, MainService.OTHER_SEARCH);
			// The request has already been sent at this point, so an empty keyword only adds this
			// prompt toast.
			if (MainService.SEARCH_KEYWORDS.isEmpty() || MainService.SEARCH_KEYWORDS.equals("")) {
				MainService.ShowToast(instance, " 请输入关键字");
			}
			MainService.hasTask = true;

			progressDialog.show();
		}
		
		
	}

	/**
	 * Besides hiding the keyboard, setting TYPE_NULL stops the field from reopening it until
	 * StaticResumeInputMethod restores text input. Any exception is ignored.
	 */
	private void HiddenInputMethod() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(Key_Words.getWindowToken(), 0);
			Key_Words.setInputType(InputType.TYPE_NULL);
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Handles the broadcast path and mirrors the polling path. A null payload only clears
	 * isDLoadDate and the dialog and leaves hasTask unchanged.
	 */
	private void UpdatelistItem(String szXml) {
		isDLoadDate = false;
		if (progressDialog.isShowing()) progressDialog.hide();
		if (szXml != null) {
			String[] parts = szXml.split("\\|\\|");
			if (parts[0].length() != 0) {
				searchfileList.clear();
				if (listActivity.Dispose_Json(parts[0], disposelist) == 0) {
					ReadDownloadList();
				} else {
					StaticResumeInputMethod();
					MainService.ShowToast(this, " 搜索不到相关内容 ");
				}
			} else {
				StaticResumeInputMethod();
				MainService.ShowToast(this, " 没有找到你要的资料... ");
			}
			MainService.UIListClear();
			MainService.hasTask = false;
		}
	}

	public static void InitSearchList(String nRoot)
	{
		if (mCurNode == null) {
			JSONObject szJSON = null;
			// Cuts the text after the last '}', so "{\"id\":3}abc" becomes "{\"id\":3}". A parse
			// exception is swallowed and leaves mCurNode null.
			String s = nRoot.substring(0, nRoot.lastIndexOf("}") + 1);
			try {
				szJSON = JSONObject.parseObject(s);
			} catch (Exception e) {
			}
			if (szJSON != null) {
				mCurNode = new IndexData();
				mCurNode.setID(szJSON.getIntValue("id"));
				mCurNode.setPath(szJSON.getString("path"));
				mCurNode.setTitle(szJSON.getString("name"));
				szJSON.getJSONArray("Sub");
				szJSON.getJSONArray("Pub");
				szJSON.getJSONArray("Grade");
			}
		}
	}

	/**
	 * Copies only non-directory entries. If any directory entry is present, no broadcast is sent.
	 * If no entry is a file, nothing is sent either.
	 */
	public void ReadDownloadList() {
		searchfileList.clear();
		boolean notsearch = true;
		for (SourceDate elem : disposelist) {
			if (!elem.getisDir()) {
				searchfileList.add(0, elem);
			}
			else
				notsearch = false;
		}
		if (progressDialog.isShowing()) progressDialog.hide();
		if(notsearch)
		{
			if(searchfileList.size()>0)
			{
				searchresultActivity.initInformation();
				Intent m_intent = new Intent("com.fennelor.search_source");
				// The result screen is initialised before this broadcast goes out.
				sendBroadcast(m_intent);
			}
		}
		disposelist.clear();
	}
	
	public void isNetConnection()
	{
		ConnectivityManager connManager=(ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network, or one that reports not available, marks the shared flag as
        // disconnected.
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        
        if(networkInfo == null)
        	MainTabActivity.netIsConnection = false;
        else{
        	boolean available = networkInfo.isAvailable();
			if (available) {
				MainTabActivity.netIsConnection = true;
			} else {
				MainTabActivity.netIsConnection = false;
			}
        }
	}


	public void registerReceivers(){
     
	    dlReceiver = new DlReceiver();
	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction("");
	    // onReceive acts only on the MainService action. The other registered actions reach it but
	    // are ignored.
	    intentFilter.addAction("com.fennelor.MainService");
	    intentFilter.addAction("com.fennelor.uiempty");
	    registerReceiver(dlReceiver, intentFilter);        
	}
	
	private class DlReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {

			// Broadcasts that arrive when no search is pending are dropped.
			if(intent.getAction().equals("com.fennelor.MainService") && isDLoadDate) {
				
			    String mValue = intent.getStringExtra("Content");
				UpdatelistItem(mValue);
			}
		}
		
	}

	private static final boolean issearch2 = true;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Brings back text input that an earlier search or onStop had switched off.
		StaticResumeInputMethod();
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
		HiddenInputMethod();
	}

	@Override
	protected void onDestroy() {
		// Unregister receiver ...
		unregisterReceiver(dlReceiver);
		super.onDestroy();
	}
	
	/**
	 * After 500 ms, the field switches from TYPE_NULL back to TYPE_CLASS_TEXT. The Handler belongs
	 * to the calling thread's looper, and instance is read when the delay ends, not when the call
	 * is made.
	 */
	public static void StaticResumeInputMethod()
	{
		if(instance != null)
		{
			new Handler().postDelayed(new Runnable(){
			    public void run() {
			    	if(instance.Key_Words != null)
			    	{
			    		if(instance.Key_Words.getInputType() == InputType.TYPE_NULL)
		    				instance.Key_Words.setInputType(InputType.TYPE_CLASS_TEXT);
			    	}
			    } 
			 }, 500);
		}
	}

	private int mInputType = -1;
	
	public static void StaticHiddenInputMethod()
	{
		if(instance != null)
		{
			instance.HiddenInputMethod();
		}
	}

	private void removeNotification() {
		// To remove our Notification...
		NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification that has id 0.
		mgr.cancel(0);
	}

	/**
	 * Sub is always 0. Pub is added only when the filter button has a tag, so "全部" adds nothing.
	 */
	private String GetOtherSearchCondition()
	{
		String szCondition = "";
		searchParentPath = "";
		searchParentID = 0;
		szCondition += "&Sub=0";
		if (mbtnPub.getTag() != null) {
			szCondition += "&Pub=" + Integer.toString(((Integer) mbtnPub.getTag()).intValue());
		}
		return szCondition;
	}


	protected void Exitdialog() {
		MainTabActivity.ExitDialog(this);
	}

	@Override
	public void onBackPressed() {
		// Back shows the shared exit dialog instead of finishing the activity.
		if (Configure.DEBUG)
			Log.d("CDA", "onBackPressed Called");
		Exitdialog();
	}
	
	private void showSelectDialog(String szTitle, int nDefault, Button btn, ArrayList<IndexData> marr)
	{
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        mBtnCur = btn;
        // The highlighted row starts at nDefault and each tap overwrites it. Cancel leaves the
        // button unchanged.
        mCurSelectItem = nDefault;
        mArrList = marr;
        int szSize = marr.size();
        ArrayList<String> tArrList = new ArrayList<String>();
        
        for (int i = 0; i < szSize; i++) {
        	String title = marr.get(i).getTitle();
        	// Entries with null or empty titles are left out of the displayed choices.
        	if (title != null && !title.equals("")) {
        		tArrList.add(title);
			}
		}
        szSize = tArrList.size();
        String[] strlst = new String[szSize];
        
        for (int i = 0; i < szSize; i++) {
			strlst[i] = tArrList.get(i).toString();
		}

        tArrList.clear();
        
        build.setTitle(szTitle);
        build.setIcon(R.drawable.menu_search);
        
        if (strlst != null && strlst.length > 0) {
			build.setSingleChoiceItems(strlst, nDefault, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which >= 0) {
						mCurSelectItem = which;
					}
				}
			});
		}

        build.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				
				mBtnCur.setText(mArrList.get(mCurSelectItem).getTitle());
				// Position 0 is "全部", so clearing the tag removes the Pub condition and the
				// extension filter.
				if (mCurSelectItem == 0) {		//如果选中全部
					mBtnCur.setTag(null);
				}else
					mBtnCur.setTag(mArrList.get(mCurSelectItem).getID());
			}
		});
        
        build.setNegativeButton("取消", null);
        build.show();
	}
	
	private void initButtonEvent(){
			
		// Rebuilt on each call: "全部" with ID 0 followed by ten types with IDs 1 to 10, so each
		// position equals its ID.
		if (mPubList == null) {
			mPubList = new ArrayList<IndexData>();
		}
		mPubList.clear();
		IndexData pubIndex = new IndexData();
		pubIndex.setID(0);
		pubIndex.setTitle("全部");
		mPubList.add(0, pubIndex);
		
		ArrayList<IndexData> aPub = new ArrayList<IndexData>(Arrays.asList(
				new IndexData("点读课本", 1),
				new IndexData("高清课本", 2),
				new IndexData("电子教材", 3),
				new IndexData("同步教辅", 4),
				new IndexData("教学视频", 5),
				new IndexData("同步试题",6),
				new IndexData("动漫资源", 7),
				new IndexData("文本资源", 8),
				new IndexData("同步学案", 9),
				new IndexData("音频资源", 10))
				);
		mPubList.addAll(aPub);
		
		mbtnPub.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mPubList != null) {
					
					showSelectDialog("选择搜索类型:", GetTargetIndex(mbtnPub, mPubList), mbtnPub, mPubList);
				}
			}
		});
		
	}
	
	/**
	 * Returns the position of the entry whose ID equals the button tag; tag 7 gives index 7. A
	 * null tag or no match gives 0.
	 */
	private int GetTargetIndex(Button btn, ArrayList<IndexData> list){
		int i = 0;
		
		if (btn.getTag() == null) {
			return 0;
		}
		
		if (list != null && list.size()>0) {
			for (IndexData elem : list) {
				if (elem.getID() == ((Integer)btn.getTag()).intValue()) {
					return i;
				}
				i++;
			}
		}
		
		return 0;
	}
	
	private void initPopupWindows() {
		
		menuGridView = (GridView) View.inflate(this, R.layout.gridview_menu,
				null);
		popup = new PopupWindow(menuGridView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_bk));// 设置背景
		popup.setFocusable(true);
		
		popup.setAnimationStyle(R.style.menushow); // 设置动画效果
		popup.update();
		menuGridView.setFocusableInTouchMode(true);
        // Pressing the menu key while the popup is open closes it and consumes the key.
        menuGridView.setOnKeyListener(new OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	boolean ret = false;
                if ((keyCode == KeyEvent.KEYCODE_MENU)
                        && popup.isShowing()) {
                	popup.dismiss();
                    ret = true;
                }
                return ret;
            }
        });
		
		// 菜单的点击事件
		menuGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				MenuInfoData mInfo = menulists.get(position);
				popup.dismiss();
				// The popup is already dismissed here, so hidden entries just return.
				if (mInfo.ishide) {
					return ;  // hidden menu entries are not handled
				}
				
				// 1 opens the wireless settings, 4 goes to the learning system, and 5 cancels the
				// notification, stops MainService and kills the process. Other IDs do nothing.
				switch (mInfo.menuId) {

				case 1:
					startActivityForResult(new Intent(
							android.provider.Settings.ACTION_WIRELESS_SETTINGS),
							1);
					break;
					
				case 4:
					MainTabActivity.gotoLearnSystem(instance);
					break;
					
				case 5:
					removeNotification();
					stopService(new Intent(searchActivity.this, MainService.class));
					android.os.Process.killProcess(android.os.Process.myPid());
					break;

				default:
					break;
				}
				popup.dismiss();
			}
		});
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu){
	    // Each time the menu opens, the list and adapter are rebuilt and the popup is shown at the
	    // bottom of the search view. Returning false means the system menu is not displayed.
	    if (popup != null) {
        	menulists  = MenuUtilData.getMenuList();
    		menuAdapter = new MenuAdapter(this, menulists);
    		menuGridView.setAdapter(menuAdapter);
    		popup.showAtLocation((View) findViewById(R.id.search),
    				Gravity.BOTTOM, 0, 0);
		}
	    return false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	   	// Adding an item keeps the options menu non-empty, so pressing menu opens it and reaches
	   	// onMenuOpened.
	   	menu.add("menu");
		return super.onPrepareOptionsMenu(menu);
	}
	
}
