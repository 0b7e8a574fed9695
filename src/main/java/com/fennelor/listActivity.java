/*
 * Browses a remote directory tree and queues file downloads. Listing requests go out through
 * MainTabActivity.getDLoadDate, and replies arrive either as a broadcast to DlReceiver or through
 * MainService's UI list, which the polling runnable reads. Dispose_XML or Dispose_Json parse each
 * reply into SourceDate items, and ReadDownloadList merges those items into the cached tree and
 * the level on screen. Navigation state lives in static fields (parentID, szParentPath, the tree
 * and shown lists, the pending path segments), and _this lets static helpers reach the last
 * created instance. A start path is either a #clicent# download list, queued directly through
 * addDownloadList, or a slash path walked one segment per server reply by getDownloadServer and
 * ReadStartNext.
 */
package com.fennelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.EvveVia.ListAdapter;
import com.EvveVia.MenuAdapter;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bw.common.Configure;
import com.downloadDate.IndexData;
import com.downloadDate.ListItemData;
import com.downloadDate.MenuInfoData;
import com.downloadDate.MenuUtilData;
import com.downloadDate.SourceDate;
import com.zallanor.cnNumberSort.cnNumberSort;
import com.zallanor.sparklehome.R;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class listActivity extends Activity {
	private static final String TAG = "ListActivity";
	/**
	 * Hidden in onCreate; shown once navigation leaves the top level (ReadItemData,
	 * getDownloadServer) and hidden again by the return handler at levels 1 and 2.
	 */
	private LinearLayout return_bar = null;
	public ListView list;
	public ListAdapter listAdapter = null;
	public static final String DL_ACTION = "";
	public static final String DL_ACTION_REMOTE = "DownloadRemote.aidl";
	/**
	 * Set true when a pending go-to path ends in a listing holding exactly one file whose URL
	 * contains that path.
	 */
	public static boolean isDL_Action = false;

	/**
	 * Names from a requested slash path that are not yet resolved to node ids; the front entry is
	 * removed each time one is found, so index 0 is always the next name to open.
	 */
	public static ArrayList<String> mArrPath = null;
	/**
	 * Count used as the loop bound in getDownloadServer; decreased there for each resolved name
	 * and zeroed when ReadItemData opens an already-loaded node.
	 */
	public static int mArrPathLen = 0;
	/**
	 * Every directory node received so far, across all levels; the same id can be added more than
	 * once, which is why showLevel filters duplicates by id.
	 */
	private static ArrayList<ListItemData> mTreeListElemCount = new ArrayList<ListItemData>();
	/**
	 * The rows on screen; this same list object is handed to listAdapter, so it is always cleared
	 * and refilled in place, never replaced.
	 */
	private static ArrayList<ListItemData> mShowElemCount = new ArrayList<ListItemData>();
	/**
	 * Copy of the rows shown before a reply is merged, restored when the reply contains files.
	 */
	private ArrayList<ListItemData> mTempCount = new ArrayList<ListItemData>();
	public static List<SourceDate> fileList = new ArrayList<SourceDate>();
	public static String szCondition = "download.action";
	public static String currentClick = "";
	/**
	 * Id of the directory whose listing is expected or shown: 0 is the top level; UpdatelistItem
	 * treats -1 as no data, and showLevel treats -1 as no parent filter.
	 */
	public static int parentID = -1;
	/**
	 * Ids from the top down to the requested directory, joined with '|', for example "3|7";
	 * getDownloadServer compares it to skip re-sending the same request.
	 */
	public static String szParentPath = "";
	private static String preSzParentPath = "";
	/**
	 * Consumed once by onCreate and then reset to empty.
	 */
	public static String onStartPath = "";
	/**
	 * Set whenever a listing request is sent and cleared in UpdatelistItem; DlReceiver ignores
	 * list broadcasts while it is false.
	 */
	public static boolean isDLoadDate = false;
	private ProgressDialog progressDialog = null;
	private AlertDialog dialog = null;
	private PopupWindow popup;

	private GridView menuGridView;
	private MenuAdapter menuAdapter;
	private List<MenuInfoData> menulists;
	private LinearLayout return_Layout;
	private LinearLayout search_Layout;
	/**
	 * Parser output for the latest reply; ReadDownloadList consumes it and clears it at the end.
	 */
	List<SourceDate> sourcelist = new ArrayList<SourceDate>();
	private ArrayList<String> popitemslist = new ArrayList<String>();
	private String szLoadPath;
	private boolean mIsInitOk = false;

	private int nCurrentID = 0;
	private Handler handler = new Handler();
	/**
	 * Pending go-to path: _cacheGoTotal is the number of listings expected, and _cacheGoCount
	 * counts replies handled since setCacheGoPath.
	 */
	private String _cacheGoToPath = "";
	private int _cacheGoTotal = 0;
	private int _cacheGoCount = 0;

	/**
	 * Repeat counter for requests to the same path; reset by ResetList and whenever the path
	 * changes.
	 */
	private static int MsgErrCount = 0;
	private DlReceiver dlReceiver = null;
	public int FailedCount = 0;
	public String ListPath = "";
	public boolean isServerInit = false;
	/**
	 * Latest created instance, reached by the static methods CheckIsRootList, showLevel and
	 * StopService.
	 */
	private static listActivity _this = null;

	// 定时读取服务返回的列表数据
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (MainService.GetUIListCount() != 0) {
				// A reply can carry several parts joined by "||"; only the first part is parsed.
				String[] szArr = MainService.GetUIListElem().split("\\|\\|");
				if (progressDialog.isShowing())
					progressDialog.hide();
				if (parentID != -1) {
					if (MainService.isDisposeJson == 0) {
						Dispose_XML(szArr[0], sourcelist);
					} else {
						int ret = Dispose_Json(szArr[0], sourcelist);
						if (ret == 1) { // 没有搜索到内容
							ShowToastMsg("搜索不到相关内容.");
							if (progressDialog.isShowing())
								progressDialog.hide();
							handler.postDelayed(runnable, 3000);
							return;
						}
					}
					ReadDownloadList();
				} else {
					ShowToastMsg("请检查网络是否正常！");
					if (progressDialog.isShowing())
						progressDialog.hide();
				}
				MainService.UIListClear();
				MainService.hasTask = false;
			}
			// Re-checks whether the tree is empty so that a top-level request is issued once
			// networking is ready.
			CheckIsRootList();
			// Polls again after 1.5 s while ReadStartNext is walking a pending path, otherwise
			// after 3 s.
			if (ReadStartNext()) {
				handler.postDelayed(runnable, 1500);
			} else {
				handler.postDelayed(runnable, 3000);
			}
			listAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Arms the go-to check in ReadDownloadList; an empty or null path disarms it.
	 */
	private void setCacheGoPath(String szPath) {
		if (szPath == null) {
			szPath = "";
		}
		_cacheGoToPath = szPath;
		_cacheGoCount = 0;
		_cacheGoTotal = 0;

		if (!szPath.isEmpty()) {
			String szArr[] = szPath.split("/");
			// Expected reply count: "A/B/C" splits into 3 parts, giving 3; "A/B/C/" also splits
			// into 3, because split drops the trailing empty part, and the trailing slash adds 1,
			// giving 4.
			_cacheGoTotal = szArr.length
					+ ((szPath.charAt(szPath.length() - 1) == '/') ? 1 : 0);
		}
	}

	private void ShowToastMsg(String msg) {
		MainService.ShowToast(this, msg);

	}

	public static void LOGI(String msg) {
	}

	/**
	 * Returns 1 if the id is queued or downloading, 2 if it is already downloaded, 3 if it is
	 * downloaded and its name has a zip extension, and 0 if not found or if the lookup throws.
	 */
	private int CheckIsDownload(int pDownloadID) {
		int nResult = 0; // 0: not Found
		try {
			// Both service lists are copied first so the scans run over snapshots rather than the
			// shared lists.
			ArrayList<SourceDate> mloadlist = new ArrayList<SourceDate>();
			ArrayList<SourceDate> mloadedlist = new ArrayList<SourceDate>();
			mloadlist.clear();
			mloadedlist.clear();
			mloadlist.addAll(MainService.mloadList);
			mloadedlist.addAll(MainService.mloadedList);

			Iterator<SourceDate> loaditer = mloadlist.iterator();
			Iterator<SourceDate> loadediter = mloadedlist.iterator();

			while (loaditer.hasNext()) {
				SourceDate elem = (SourceDate) loaditer.next();
				if (pDownloadID == elem.getID()) {
					return 1; // acitvity is downloading
				}
			}

			while (loadediter.hasNext()) {
				SourceDate elem = (SourceDate) loadediter.next();
				if (pDownloadID == elem.getID()) {
					// 下载完成的ZIP文件返回3
					if (MainService.getFileExt(elem.getName()).equals("zip")) {
						return 3;
					}
					return 2; // activity download complate
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return nResult;
	}

	/**
	 * Queues one file for download: returns -2 with no storage path, -1 when the known free space
	 * is smaller than the file, and 0 once the file is queued and the service is told.
	 */
	private int addDownloadList(SourceDate obj) {
		if (MainService.strSdcard == null) {// 当前没有存储路径
			return -2;
		}

		// 目标分区空间不足，取消下载操作
		long SDCARD_SPACE = MainService.getFolderFreeSize(new File(
				MainService.strSdcard));
		long nSize = obj.getFilesize();
		// A free size of 0 or less is treated as unknown, so the size check is skipped and the
		// download proceeds.
		if (SDCARD_SPACE > 0 && nSize > SDCARD_SPACE) {
			return -1;
		}

		String tmpName = obj.getName();
		int len = MainService.mloadedList.size();
		// Only the first finished entry with the same name is dropped, so the file shows as
		// pending again.
		for (int idx = 0; idx < len; idx++) {
			String iName = MainService.mloadedList.get(idx).getName();
			if (tmpName.equals(iName)) {
				MainService.mloadedList.remove(idx);
				MainService.SendUpdateItemMsg();
				break;
			}
		}
		String localUrl = obj.getUrl();

		// Partial-file name (save path + name + ".tmp"), passed along with the URL to clear any
		// earlier download of the same file.
		tmpName = obj.getSavepath() + obj.getName() + ".tmp";
		MainService.deleteDb("Tcomplete", obj.getID(), obj.getName());
		MainService.removeDownloadByPath(obj.getUrl() + obj.getName(), tmpName);

		MainService.insertDb("Tdownload", obj.getID(), localUrl, obj.getName(),
				obj.getSavepath(), "" + obj.getFilesize(), obj.getMD5(),
				obj.getDownloadID(), obj.getModifydate());

		obj.setLoadState(MainService.DOWNLOAD_STATUS_WAITING); // init
		// wait
		// to
		// download
		synchronized (MainService.ThreadObj) {
			MainService.mloadList.add(obj);
		}
		MainService.SendUpdateItemMsg();
		return 0;
	}

	// 解析下载协议 : #clicent#<item>|<item>|
	private boolean isDownloadStartPath(String szPath) {
		// Returns true when the path starts with "#clicent#", even if no item ends up queued;
		// callers then skip normal list navigation.
		boolean isAddDownloadItem = false;

		if (szPath == null || szPath.isEmpty()) {
			return isAddDownloadItem;
		}

		// 判断是否为下载播放
		String szClicent = "#clicent#";
		if (szPath.indexOf(szClicent) < 0) {
			return isAddDownloadItem;
		}

		// The header must sit at the very start: a path containing "#clicent#" elsewhere fails
		// this comparison and returns false.
		String szStat = szPath.substring(0, szClicent.length()); // 截取协议头
		// 解析出路径
		if (szStat.equals(szClicent)) {
			isAddDownloadItem = true;

			// One trailing '|' is dropped before parsing.
			if (szPath.charAt(szPath.length() - 1) == '|') {
				szPath = szPath.substring(0, szPath.length() - 1);
			}

			szPath = szPath.substring(szClicent.length()); // 去除协议头
			// Items may be separated by '|' or '#'; both become '#' before splitting, and empty
			// pieces are skipped.
			szPath = szPath.replace('|', '#');
			String[] szDownloadItemArr = szPath.split("#");
			int len = szDownloadItemArr.length;
			String szDownloadItem[];
			boolean isToDownloaded = false;
			for (int i = 0; i < len; i++) {
				if (szDownloadItemArr[i].isEmpty()) {
					continue;
				}

				// Fields per item, split on ">TD>": 0 URL, 1 local path, 2 MD5, 3 size, 4 modify
				// time, 5 numeric id; items with fewer than 6 fields or a non-numeric id are
				// ignored.
				szDownloadItem = szDownloadItemArr[i].split(">TD>");
				if (szDownloadItem.length < 6 || !szDownloadItem[5].matches("\\d+")) {
					continue;
				}
				int nID = Integer.parseInt(szDownloadItem[5]);
				// 查找ID是否已经存在等待下载列表,或者已经下载完成
				if (CheckIsDownload(nID) != 0) {
					continue;
				}

				String szHttp = szDownloadItem[0];
				// Keeps the scheme and collapses every "//" after it into "/", so doubled slashes
				// inside the URL path are removed.
				String szScheme = szHttp.indexOf("https://") > -1 ? "https://" : "http://";
				szHttp = szScheme
						+ szHttp.substring(szHttp.indexOf(szScheme) + szScheme.length()).replaceAll("//",
								"/");

				String szLocal = szDownloadItem[1];
				szLocal = szLocal.replaceAll("//", "/");
				// The text after the last '/' becomes the file name, and the URL is cut back to
				// the directory including its trailing slash.
				String szFileName = szHttp.substring(szHttp.lastIndexOf("/") + 1, szHttp.length());
				String szFileMD5 = szDownloadItem[2];
				int szFileSize = Integer.parseInt(szDownloadItem[3]);
				String szFileTime = szDownloadItem[4];
				szHttp = szHttp.substring(0, szHttp.lastIndexOf("/") + 1);

				if (szHttp.isEmpty() || szLocal.isEmpty()) {
					continue;
				}
				SourceDate sd = new SourceDate();
				sd.setDownloadID("-1");
				sd.setDownloadSize(0);
				sd.setName(szFileName);
				sd.setFilesize(szFileSize);
				sd.setID(nID);
				sd.setisDir(false);
				sd.setMD5(szFileMD5);
				sd.setModifydate(szFileTime);
				sd.setUrl(szHttp);
				// Only the directory part of the local path, up to and including the last '/', is
				// kept as the save path.
				sd.setSavepath(szLocal.substring(0,
						szLocal.lastIndexOf("/") + 1));
				sd.setSelected(false);
				addDownloadList(sd);
				isToDownloaded = true;
			}
			// A single broadcast announces that new downloads were queued, sent only if at least
			// one item was added.
			if (isToDownloaded) {
				Intent intent = new Intent("com.fennelor.SourceDownload");
				sendBroadcast(intent);
			}
		}

		return isAddDownloadItem;
	}

	/**
	 * Handles a listing reply from DlReceiver: parses it, merges it through ReadDownloadList,
	 * clears the pending-task flag, then continues resolving any remaining start-path names.
	 */
	public void UpdatelistItem(String szXml) {
		isDLoadDate = false;
		String[] szArr = szXml.split("\\|\\|");
		if (progressDialog.isShowing())
			progressDialog.hide();
		if (parentID != -1)// 有数据返回
		{
			if (MainService.isDisposeJson == 0) {
				Dispose_XML(szArr[0], sourcelist);
			} else {
				int ret = Dispose_Json(szArr[0], sourcelist);
				// An empty JSON item array means a search found nothing; the method returns early,
				// so hasTask is cleared but the service's UI list is not.
				if (ret == 1) { // 没有搜索到内容
					ShowToastMsg("搜索不到相关内容.");
					MainService.hasTask = false;
					if (progressDialog.isShowing())
						progressDialog.hide();
					return;
				}
			}

			ReadDownloadList();
		} else { // 无数据返回或网络连接中断
			if (progressDialog.isShowing())
				progressDialog.hide();
		}

		MainService.UIListClear();
		MainService.hasTask = false;

		listAdapter.notifyDataSetChanged();
		// If path names are still pending, this issues the request for the next unresolved one.
		getDownloadServer(); // 重新取当前根节点或Download节点数据;
	}

	/**
	 * Requests the top-level listing (id 0) only when the pool is ready, the tree is still empty
	 * and no request is pending; it uses _this, so an instance must have been created first.
	 */
	public static void CheckIsRootList() {
		if (!MainTabActivity.ThreadPoolInited) {
			return;
		}

		if (mTreeListElemCount.size() != 0) {
			return;
		}

		if (!MainTabActivity.netIsConnection) {// 网络连接错误
			_this.isNetConnection(false);
		}

		if (!MainService.hasTask && MainTabActivity.netIsConnection) {
			szCondition = "";
			isDLoadDate = true;
			MainTabActivity.getDLoadDate("", 0, 0, "", "");
			szParentPath = "";
			currentClick = "Root";
			parentID = 0;
			MainService.hasTask = true;
			_this.initProgress();
		}
	}

	/**
	 * Starts navigation to a slash path from the top: clears all shown and cached file state,
	 * splits the path into mArrPath, then resolves names already in the tree and requests the
	 * first one that is not.
	 */
	private void ResetList(String szPath) {
		if (!MainTabActivity.ThreadPoolInited) {
			return;
		}
		// Refreshes the shared network flag without showing a toast.
		isNetConnection(false);
		if (MainTabActivity.netIsConnection) {
			parentID = 0;
			szParentPath = "";
			preSzParentPath = "";
			MsgErrCount = 0;

			mShowElemCount.clear();
			mTempCount.clear();
			fileList.clear();
			sourcelist.clear();
			listAdapter.notifyDataSetChanged();

			// For example, "Movies/Action" gives mArrPath ["Movies", "Action"] and mArrPathLen 2.
			String szArr[] = szPath.split("/");
			if (mArrPath == null) {
				mArrPath = new ArrayList<String>();
			} else {
				mArrPath.clear();
			}

			for (int i = 0; i < szArr.length; i++) {
				mArrPath.add(szArr[i]);
			}
			mArrPathLen = mArrPath.size();
			getDownloadServer();
			CheckIsRootList();
		} else {
			MainTabActivity.SetNetDialogFromOther();
		}
	}

	/**
	 * Looks up a child named szName under node nID in the cached tree: top-level nodes match only
	 * when nID is 0; returns its id, 0 if the tree is empty, or -1 if there is no path or no
	 * match.
	 */
	private int getDLoadteInfo(int nID, String szName) {
		int result = -1;

		if ((mArrPath == null) || mArrPath.isEmpty()) {
			return result;
		}

		if (mTreeListElemCount.isEmpty()) {
			return 0;
		}

		Iterator<ListItemData> msFlag = mTreeListElemCount.iterator();
		while (msFlag.hasNext()) { // 从本地列表中查找ID
			ListItemData item = (ListItemData) msFlag.next();
			// 取根节点
			if (item.getParent() == null && nID == 0) {
				if (item.getOutlineTitle().equals(szName)) {
					return Integer.parseInt(item.getId());
				}
			}

			// 父节点路径相等,可以有子节点
			if (item.getParent() != null) {
				int pid = Integer.parseInt(item.getParent().getId());
				if (pid == nID) // 首先查找父节点ID相同
				{
					if (item.getOutlineTitle().equals(szName)) {
						return Integer.parseInt(item.getId());
					}
				}
			}
		}
		return result;
	}

	/**
	 * Consumes pending path names whose nodes are already cached, building parentID and the '|' id
	 * path, and sends a request for the first name it cannot resolve; returns true when it stopped
	 * on an unresolved name.
	 */
	private boolean getDownloadServer() {
		boolean failed = false;

		String szName = "";
		// 查询本地数据列表记录
		if (mArrPath != null) {
			int id = parentID;
			int mCount = mArrPathLen;
			String Path = szParentPath;

			if (id == -1) {
				parentID = 0;
			}

			// Runs at most mArrPathLen + 1 times, so with every name resolved the last pass finds
			// mArrPath empty and requests the listing of the final directory.
			for (int i = 0; i <= mArrPathLen; i++) {
				szName = "";
				if (mArrPath.size() > 0) {
					szName = mArrPath.get(0);
					id = getDLoadteInfo(id, szName);
				} else {
					id = -1;
				}

				// Example: with parentID 0 and names ["A", "B"], where cached A has id 5 but B is
				// not cached yet, the first pass sets parentID 5 and Path "5", and the second
				// sends a request for the children of 5 with currentClick "B".
				if (id > 0) {
					mCount--;
					mArrPath.remove(0);
					parentID = id;
					if (Path.length() > 0) {
						Path += "|" + id;
					} else {
						Path = "" + id;
					}
				} else {
					boolean isgetserver = true;
					szCondition = "";
					isDLoadDate = true;
					failed = true;

					// 同一路径(根目录也一样)重复请求时不再向服务器请求
					if (szParentPath.equals(Path)) {
						MsgErrCount++;
						if (MsgErrCount >= 1) {
							isgetserver = false;
						}
					} else {
						MsgErrCount = 0;
					}

					if (isgetserver) {
						if (parentID != 0) {
							return_bar.setVisibility(View.VISIBLE);
						}
						MainTabActivity
								.getDLoadDate(szCondition, parentID, 0, Path, "");
						currentClick = szName;
						szParentPath = Path;
						MainService.hasTask = true;
						initProgress(); // openDialog
					}
					break;
				}
			}
			// Stores how many names remain unresolved.
			mArrPathLen = mCount;
		}
		return failed;
	}

	/**
	 * Called by the polling runnable: opens the shown row named by the next pending name; returns
	 * true whenever a name is pending and rows are shown, even if none matches.
	 */
	private boolean ReadStartNext() {
		boolean started = false;
		if ((mArrPath == null) || mArrPath.isEmpty()) {
			return started;
		}
		if (mShowElemCount.isEmpty()) {
			return started;
		}

		started = true;
		int nID = 0;
		String szName = mArrPath.get(0);
		Iterator<ListItemData> msFlag = mShowElemCount.iterator();
		while (msFlag.hasNext()) {
			ListItemData item = (ListItemData) msFlag.next();
			if (szName.equals(item.getOutlineTitle())) {
				nID = Integer.parseInt(item.getId());
				ReadItemData(item);
				break;
			}
		}

		// The name is removed only when a match was found, so a missing name is retried on the
		// next poll.
		if (nID != 0) {
			mArrPath.remove(0);
		}
		return started;
	}

	/**
	 * Merges the parsed reply in sourcelist into the tree: folders become child nodes of parentID
	 * and files go to fileList, then the method decides which rows to show and updates the go-to
	 * path state.
	 */
	public void ReadDownloadList() {
		fileList.clear();
		mTempCount.clear();
		ListItemData element, childelem;
		boolean isDir = true;
		boolean isChild = true;

		// Saves the current rows so they can be restored if this reply turns out to hold files.
		Iterator<ListItemData> msFlag = mShowElemCount.iterator();
		while (msFlag.hasNext()) { // 保存当前本地目录
			element = (ListItemData) msFlag.next();
			mTempCount.add(element);
		}
		// 显示最后返回的子目录与文件列表
		mShowElemCount.clear();
		int nSize = mShowElemCount.size();

		Iterator<SourceDate> iter = sourcelist.iterator();
		int tmpDirID = -1;
		int tmpCnIndex = -1;
		int cnNumberCount = 0;

		while (iter.hasNext()) { // 保存本地子节点数据
			SourceDate elem = iter.next();

			// 保存本地子目录数据
			if (elem.getisDir() && parentID == 0 && nSize == 0) {
				String szName = elem.getName();
				childelem = new ListItemData(String.valueOf(elem.getID()),
						szName);
				childelem.setLevel(1);
				mTreeListElemCount.add(childelem);
				mShowElemCount.add(childelem);
				isChild = false;
			} else if (elem.getisDir()) {
				Iterator<ListItemData> mFlag = mTreeListElemCount.iterator();
				while (mFlag.hasNext()) {
					element = (ListItemData) mFlag.next();
					// The tree can hold the parent id more than once; tmpDirID stops the same
					// folder being attached twice when consecutive matches occur.
					if (element.getId().equals("" + parentID)
							&& tmpDirID != elem.getID()) {
						tmpDirID = elem.getID();
						String szName = elem.getName();
						childelem = new ListItemData("" + elem.getID(), szName);
						int sIndex = -1;
						// The position of a Chinese numeral is found in the first folder name
						// only, and that same position is read in every later name to get its sort
						// value.
						if (tmpCnIndex == -1) {
							tmpCnIndex = cnNumberSort.getZhNumberIndex(szName);
						}
						if (tmpCnIndex != -1
								&& tmpCnIndex < (szName.length())) {
							sIndex = cnNumberSort.getZhNumberValue(""
									+ szName.charAt(tmpCnIndex));
						}

						// Names with no numeral at that position sort by the current tree size.
						if (sIndex == -1) {
							sIndex = mTreeListElemCount.size();
						} else {
							cnNumberCount++;
						}
						childelem.setCnSortIndex(sIndex);
						childelem.setLevel(element.getLevel() + 1);
						element.addChild(childelem);
						childelem.setParent(element);
						mShowElemCount.add(childelem);
					}
				}
			} else {// 文件
				// Files are inserted at the front, so fileList holds them in reverse of the reply
				// order.
				fileList.add(0, elem);
				isDir = false;
			}
		}

		if (progressDialog.isShowing())
			progressDialog.hide();

		if (mArrPath == null || mArrPath.isEmpty()) {
			ShowToastMsg("加载列表成功");
		}

		// The reply contained at least one file: the previous folder rows stay on screen and the
		// file list is announced by broadcast.
		if (!isDir) {
			msFlag = mTempCount.iterator(); // 本地目录
			while (msFlag.hasNext()) {
				element = (ListItemData) msFlag.next();
				mShowElemCount.add(element);
			}
			// If nothing was shown before, the rows become the siblings of the current folder, or
			// the whole top level when that folder has no parent.
			if (mTempCount.isEmpty() && mShowElemCount.isEmpty()) {
				int nCount = mTreeListElemCount.size();
				msFlag = mTreeListElemCount.iterator();
				while (msFlag.hasNext()) {
					element = (ListItemData) msFlag.next();
					if (Integer.parseInt(element.getId()) == parentID) {
						ListItemData tmpelem = element.getParent();
						if (tmpelem == null) { // a top-level folder: the top level stays shown
							int nParentID = parentID;
							parentID = -1;
							showLevel(1);
							parentID = nParentID;
							break;
						}
						Iterator<ListItemData> it = tmpelem.getChildList()
								.iterator();
						while (it.hasNext()) {
							ListItemData child = (ListItemData) it.next();
							mShowElemCount.add(child);
						}
						break;
					}

				}
			}

			// 广播发送文件列表
			sourceActivity.initInformation();
			Intent m_intent = new Intent("com.fennelor.list_source");
			sendBroadcast(m_intent);
		} else {
			// Reply held only sub-folders: they are sorted by numeral value, added to the tree,
			// and shown in that order.
			if (isChild) {
				ArrayList<ListItemData> retListItemData = new ArrayList<ListItemData>();
				retListItemData = cnNumberSort
						.ExecuteCnNumberSort(mShowElemCount);
				msFlag = retListItemData.iterator();
				while (msFlag.hasNext()) {
					element = (ListItemData) msFlag.next();
					mTreeListElemCount.add(element);
				}
				mShowElemCount.clear();
				mShowElemCount.addAll(retListItemData);
				retListItemData.clear();
			}
			listAdapter.notifyDataSetChanged();
		}

		// 调用启动路径检测,判断是否打开列表或播放文件
		if (!_cacheGoToPath.isEmpty()) {
			_cacheGoCount++;
			if (_cacheGoCount == _cacheGoTotal) {
				if (fileList.size() == 1) {
					String szUrl = fileList.get(0).getUrl()
							+ fileList.get(0).getName();
					if (szUrl.indexOf(_cacheGoToPath) > -1) {
						// 路径已读取完成,标记打开列表
						isDL_Action = true;
					}
				}
				setCacheGoPath("");
			}
		}
		// Clears the parser output so the next reply starts empty.
		sourcelist.clear();
	}

	/**
	 * Parses a JSON listing into fileList through SourceHandler: returns -1 if the text does not
	 * parse, 1 if the "item" array is missing or empty, and 0 otherwise.
	 */
	public static int Dispose_Json(String json, List<SourceDate> fileList) {

		JSONObject szJSON = null;
		// Anything after the last '}' is cut off before parsing.
		String s = json.substring(0, json.lastIndexOf("}") + 1);
		try {
			szJSON = JSONObject.parseObject(s);
		} catch (Exception e) {
		}
		if (szJSON == null) {
			return -1;
		}

		// Root id, parent path and size come from the top object; each entry in "item" becomes one
		// SourceDate.
		JSONArray ja = szJSON.getJSONArray("item");
		if (ja == null || ja.size() == 0) {
			return 1;
		}
		SourceHandler handler = new SourceHandler(fileList);
		handler.SetRootInfo(szJSON.getIntValue("id"),
				szJSON.getString("parentpath"),
				(float) szJSON.getIntValue("size") / 20.0f);
		int szCount = ja.size();
		for (int index = 0; index < szCount; index++) {
			JSONObject szObj = (JSONObject) ja.get(index);
			int nID = szObj.getIntValue("id");
			String szName = szObj.getString("name");
			String szDate = null;
			String szMd5 = null;
			String szUrl = null;
			String szDownloadID = "-1";
			int nFileSize = 0;

			int nIsDir = szObj.getIntValue("isdir");

			// Only non-directory entries (isdir other than 1) carry URL, date, size and MD5;
			// directories keep null or 0 for these.
			if (nIsDir != 1) {
				szUrl = szObj.getString("url");
				szDate = szObj.getString("modifydate");
				nFileSize = szObj.getIntValue("filesize");
				szMd5 = szObj.getString("md5");
			}
			handler.SetItemInfo(nID, szName, nFileSize, szDate, szMd5,
					szDownloadID, szUrl, nIsDir);
		}
		String nSearch = szJSON.getString("search");
		IndexData mCurNode;
		if (nSearch != null && !nSearch.isEmpty()) {
			mCurNode = searchActivity.mCurNode;
		}
		return 0;
	}

	/**
	 * Parses an XML listing into fileList with SourceHandler as the SAX handler; returns 0 on
	 * success, 100 for parser setup failure, 101 for malformed XML and 102 for read errors.
	 */
	public static int Dispose_XML(String xml, List<SourceDate> fileList) {
		int nResult = 0;
		try {
			StringReader read = new StringReader(xml);
			InputSource mInputSource = new InputSource(read);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			// 不加载外部实体
			xmlReader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Each external entity resolves to an empty stream, so the parser reads
					// nothing from outside the given text.
					return new InputSource(new StringReader(""));
				}
			});
			SourceHandler handler = new SourceHandler(fileList);
			xmlReader.setContentHandler(handler);
			xmlReader.parse(mInputSource);
		} catch (ParserConfigurationException e) {
			nResult = 100;
			e.printStackTrace();
		} catch (SAXException e) {
			nResult = 101;
			e.printStackTrace();
		} catch (IOException e) {
			nResult = 102;
			e.printStackTrace();
		}

		return nResult;
	}

	@Override
	protected void onResume() {
		super.onResume();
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
		// Hides rather than dismisses, so the same dialog can be shown again after restart.
		progressDialog.hide();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in onCreate; dismissal here releases the progress
		// dialog window.
		unregisterReceiver(dlReceiver);
		progressDialog.dismiss();
		super.onDestroy();
	}

	public void initProgress() {
		progressDialog.show();
	}

	/**
	 * Sends a keyword search scoped to the directory holding the current rows; returns true only
	 * when a request was sent.
	 */
	private boolean searchEvent(EditText edt) {
		boolean handled = false;
		Iterator<ListItemData> mFlag = mShowElemCount.iterator();

		if (edt.getText().length() == 0) {
			ShowToastMsg("请正确输入内容.");
		} else if (!mFlag.hasNext()) {
			ShowToastMsg("当前无内容,无法搜索.");
		} else {
			// The first shown row fixes the scope: for a row with path "3|7|12", the search path
			// is "3|7" and the id sent is 7; a level-1 row gives an empty path and id 0.
			ListItemData obj = (ListItemData) mFlag.next();
			MainService.SEARCH_KEYWORDS = edt.getText().toString();
			String szPath = GetObjectPath(obj);
			szPath = GetPrevPath(szPath);
			currentClick = szPath;
			parentID = 0;
			szCondition = MainService.SEARCH_KEYWORDS;
			isDLoadDate = true;
			MainTabActivity.getDLoadDate("S" + MainService.SEARCH_KEYWORDS,
					GetCurrentID(szPath), 0, szPath, "");
			ShowToastMsg("正在搜索....");
			MainService.hasTask = true;
			initProgress(); // openDialog
			handled = true;
		}
		return handled;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tree);

		_this = this;
		// Created before any code path that calls initProgress or hide, all of which assume it is
		// non-null.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("请稍等...");
		progressDialog.setMessage("正在加载数据...");
		progressDialog.setIcon(R.drawable.menu_search);

		return_Layout = (LinearLayout) findViewById(R.id.content_return);
		search_Layout = (LinearLayout) findViewById(R.id.content_search);
		return_bar = (LinearLayout) findViewById(R.id.Return_Bar);
		return_bar.setVisibility(View.GONE);
		list = (ListView) findViewById(R.id.TreeItem);

		// a directory tree list adapter.
		listAdapter = new ListAdapter(this, R.layout.tree_list, mShowElemCount);
		listAdapter.notifyDataSetInvalidated();
		list.setAdapter(listAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter's item id is used directly as an index into mShowElemCount, so
				// ListAdapter ids must equal row positions.
				ReadListByID((int) id);
			}

		});

		listAdapter.notifyDataSetChanged();
		return_Layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { // return bar display.
				// Goes up one level based on the first shown row: level 1 just hides the bar;
				// level 2 shows the whole top level (parentID -1); deeper rows show the children
				// of their grandparent.
				Iterator<ListItemData> mFlag = mShowElemCount.iterator();
				if (mFlag.hasNext()) {
					parentID = -1;
					currentClick = "";
					ListItemData element = (ListItemData) mFlag.next();
					if (element.getLevel() == 1) {
						return_bar.setVisibility(View.GONE);
					} else if (element.getLevel() == 2) {
						return_bar.setVisibility(View.GONE);
						showLevel(element.getLevel() - 1);
					} else if (element.getLevel() > 2) {
						currentClick = element.getParent().getParent()
								.getOutlineTitle();
						parentID = Integer.parseInt(element.getParent()
								.getParent().getId());
						showLevel(element.getLevel() - 1);
					}
				}
				listAdapter.notifyDataSetChanged();

			}
		});
		search_Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { // search bar display.
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.search_dialog,
						(ViewGroup) findViewById(R.id.searchdialog));
				AlertDialog.Builder build = new AlertDialog.Builder(
						listActivity.this);
				build.setTitle("搜索当前目录:                                                    ");
				final EditText edittext_Msg = new EditText(listActivity.this);
				edittext_Msg.setGravity(Gravity.TOP);
				edittext_Msg.setSingleLine();
				edittext_Msg.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
				TextView.OnEditorActionListener searchKeyListener = new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean ret = searchEvent(edittext_Msg);
						if (ret) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									edittext_Msg.getWindowToken(), 0);
							dialog.dismiss();
						}
						return ret;
					}

				};
				edittext_Msg
						.setOnEditorActionListener(searchKeyListener);

				build.setView(edittext_Msg);
				build.setIcon(R.drawable.menu_search);
				build.setPositiveButton("搜索",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								searchEvent(edittext_Msg);
							}
						});
				build.setNegativeButton("取消", null);
				// Kept in a field so the keyboard search action can dismiss it after a successful
				// search.
				dialog = build.create();
				dialog.setCancelable(false);
				dialog.show();
			}

		});

		initPopupWindows();
		registerReceivers();

		// A start path passed before creation is handled once: a #clicent# list is queued for
		// download, and any other path starts navigation and arms the go-to check.
		if (!onStartPath.isEmpty()) {
			if (!isDownloadStartPath(onStartPath)) {
				ResetList(onStartPath);
				setCacheGoPath(onStartPath);
			}
			onStartPath = "";
		}
	}

	public void registerReceivers() {
		dlReceiver = new DlReceiver();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DL_ACTION);
		intentFilter.addAction(DL_ACTION_REMOTE);
		intentFilter.addAction("com.fennelor.MainService");
		intentFilter.addAction("com.fennelor.uiempty");
		// Only senders holding MainService.BROADCAST_PERMISSION can deliver these actions.
		registerReceiver(dlReceiver, intentFilter, MainService.BROADCAST_PERMISSION, null);
	}

	/**
	 * Builds the '|' id path from the top level down to obj; for example, id 12 at level 3 under 7
	 * and 3 gives "3|7|12", and a level-1 node gives just its id.
	 */
	private String GetObjectPath(ListItemData obj) {
		
		String strParentPath = "";
		if (obj.getLevel() > 1) {
			ListItemData eparent = obj.getParent();
			strParentPath = eparent.getId() + "|" + strParentPath;
			while (eparent.getLevel() > 1) {
				eparent = eparent.getParent();
				strParentPath = eparent.getId() + "|" + strParentPath;
			}
			strParentPath += obj.getId();
		} else if (obj.getLevel() == 1) {
			strParentPath = obj.getId();
		}
		return strParentPath;
	}

	/**
	 * Drops the last id: "3|7|12" becomes "3|7", and a path with no '|' becomes empty.
	 */
	private String GetPrevPath(String szPath) {
		String szPrev = "";
		int nIndex = szPath.lastIndexOf("|");
		if (nIndex > 0) {
			szPrev = szPath.substring(0, nIndex);
		}
		return szPrev;
	}

	/**
	 * Returns the last id in the path as a number, or 0 for an empty path.
	 */
	private int GetCurrentID(String szPath) {
		int nId = 0;
		int nIndex = szPath.lastIndexOf("|");
		if (nIndex > 0) {
			nId = Integer.parseInt(szPath.substring(nIndex + 1));
		} else if (!szPath.isEmpty()) {
			nId = Integer.parseInt(szPath);
		}
		return nId;
	}

	private void ReadItemData(ListItemData obj) {
		if ((obj.getLevel() + 1) != 1) {
			return_bar.setVisibility(View.VISIBLE);
		}
		// Folders whose children were never loaded are requested from the server, unless offline
		// or a request is already pending; loaded folders are shown from the cached tree.
		if (!obj.isMhasChild()) { // 没有读取过子节点
			isNetConnection(false);
			String strParentPath = GetObjectPath(obj);

			if (!MainTabActivity.netIsConnection) {
				ShowToastMsg("网络连接失败");
			} else if (!MainService.hasTask) {
				szCondition = "";
				isDLoadDate = true;
				MainTabActivity.getDLoadDate("", Integer.parseInt(obj.getId()),
						0, strParentPath, "");

				currentClick = obj.getOutlineTitle();
				parentID = Integer.parseInt(obj.getId());
				szParentPath = strParentPath;
				MainService.hasTask = true;
				initProgress(); // openDialog
			}
		} else {
			// Opening a cached folder ends any pending path walk in getDownloadServer.
			mArrPathLen = 0;
			currentClick = obj.getOutlineTitle();
			parentID = Integer.parseInt(obj.getId());
			showLevel(obj.getLevel() + 1);
		}
	}

	/**
	 * nID is a row position in the current shown list.
	 */
	public void ReadListByID(int nID) {
		ListItemData obj = mShowElemCount.get(nID);
		ReadItemData(obj);
	}

	/**
	 * Rebuilds the shown rows from the tree: nodes at nLevel whose parent id is parentID, or every
	 * node at that level when parentID is -1, keeping only the first node for each id.
	 */
	public static void showLevel(int nLevel) {
		mShowElemCount.clear();
		Iterator<ListItemData> mFlag = mTreeListElemCount.iterator();
		ArrayList addShowElemList = new ArrayList();
		while (mFlag.hasNext()) {
			ListItemData element = (ListItemData) mFlag.next();
			if (element.getLevel() == nLevel) {
				if (-1 != parentID
						&& element.getParent().getId().equals("" + parentID)) {
					if (!addValueInArray(Integer.parseInt(element.getId()),
							addShowElemList)) {
						mShowElemCount.add(element);
					}
				} else if (-1 == parentID) {
					if (!addValueInArray(Integer.parseInt(element.getId()),
							addShowElemList)) {
						mShowElemCount.add(element);
					}
				}
			}
		}

		// Static callers may run before an instance exists, so the refresh is skipped then.
		if (_this != null && _this.listAdapter != null) {
			_this.listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns true if the value is already in the list; otherwise appends it and returns false, so
	 * one call both checks and records.
	 */
	public static boolean addValueInArray(int szValue, ArrayList inArrayList) {
		boolean isExits = false;
		int tmpValue = 0;
		int listsize = inArrayList.size();
		for (int i = 0; i < listsize; i++) {
			tmpValue = Integer.parseInt("" + inArrayList.get(i));
			if (tmpValue == szValue) {
				isExits = true;
				break;
			}
		}
		if (!isExits) {
			inArrayList.add(szValue);
		}
		return isExits;
	}

	/**
	 * Updates the shared flag MainTabActivity.netIsConnection from the active network; a toast is
	 * shown only on success when isShowMask is true.
	 */
	public void isNetConnection(boolean isShowMask) {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			MainTabActivity.netIsConnection = false;
		} else {
			boolean available = networkInfo.isAvailable();
			if (available) {
				MainTabActivity.netIsConnection = true;
				if (isShowMask) {
					ShowToastMsg("网络连接成功");
				}
			} else {
				MainTabActivity.netIsConnection = false;
			}
		}
	}

	private void removeNotification() {
		// 清除通知
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		// Cancels the notification with id 0, used before the app exits.
		mNotificationManager.cancel(0);
	}

	protected void Exitdialog() {
		MainTabActivity.ExitDialog(this);
	}
	
	/**
	 * Stops MainService through the last created instance; does nothing before one exists.
	 */
	public static void StopService() {
		if(_this != null)
       		_this.stopService(new Intent(_this, MainService.class));
	}

	/**
	 * Back never finishes the activity directly; it defers to MainTabActivity's exit dialog.
	 */
	@Override
	public void onBackPressed() {
		if (Configure.DEBUG) {
			Log.d("CDA", "onBackPressed Called");
		}
		Exitdialog();
		return;
	}

	/**
	 * Builds the bottom menu popup once; its grid adapter is filled each time the menu opens.
	 */
	private void initPopupWindows() {
		// 获取菜单布局gridview_menu的视图
		menuGridView = (GridView) View.inflate(this, R.layout.gridview_menu,
				null);
		// 创建PopupWindow实例
		popup = new PopupWindow(menuGridView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bottom_bk));
		popup.setFocusable(true);
		popup.setAnimationStyle(R.style.menushow);
		popup.update();
		menuGridView.setFocusableInTouchMode(true);
		menuGridView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isHandler = false;
				// Pressing Menu while the popup has focus closes it.
				if ((keyCode == KeyEvent.KEYCODE_MENU)
						&& (popup.isShowing())) {

					popup.dismiss();
					isHandler = true;
				}
				return isHandler;
			}

		});

		menuGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MenuInfoData mInfo = menulists.get(position);
				popup.dismiss();
				if (!mInfo.ishide) {
					Intent setIntent = null;
					// Menu ids: 1 opens wireless settings, 4 opens the welcome screen in the app
					// package, 5 clears the notification, stops the service and kills the process;
					// hidden entries do nothing.
					switch (mInfo.menuId) {
					case 1:
						startActivityForResult(new Intent(
								android.provider.Settings.ACTION_WIRELESS_SETTINGS), 1);
						break;
					case 4: // setting
					{
						setIntent = new Intent("android.intent.action.MAIN",
								null);
						setIntent.setComponent(new ComponentName(MainTabActivity.getMyApkPkgName(),
								"com.zallanor.sparklehome.WelcomeActivity"));

							startActivity(setIntent);
					}
						break;
					case 5: // exit
					{
						removeNotification();
						stopService(new Intent(listActivity.this,
								MainService.class));

						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
						break;
					default:
						break;
					}
					popup.dismiss();
				}
			}
		});

	}

	/**
	 * Shows the popup in place of the options menu; returning false keeps the system menu from
	 * opening.
	 */
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (null != popup) {

			menulists = MenuUtilData.getMenuList();
			menuAdapter = new MenuAdapter(this, menulists);
			menuGridView.setAdapter(menuAdapter);
			popup.showAtLocation((View) this.findViewById(R.id.tree_layout),
					Gravity.BOTTOM, 0, 0);
		}
		return false;
	}

	public static int getTreeListElemCount() {
		int ElemCount = 0;
		if(mTreeListElemCount != null) {
			ElemCount = mTreeListElemCount.size();
		}
		return ElemCount;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Adds an item on each prepare so the menu has content and onMenuOpened is reached.
		menu.add("menu");
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Routes the service's broadcasts: list replies, an empty-UI signal that triggers the
	 * top-level check, and external path requests.
	 */
	private class DlReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Download process
			if (action.equals("com.fennelor.MainService")) {
				// 获取服务器上数据列表信息
				if (isDLoadDate) {
					// List replies are handled only while a request is expected.
					FailedCount = 0;
					UpdatelistItem(intent.getStringExtra("Content"));
				}
			} else if (action.equals("com.fennelor.uiempty")) {
				// When DownloadCenter_CUSTOMID is 3, navigation to ListPath waits for server
				// setup: the first signal with a path and a ready pool starts it once, and later
				// signals only refresh status messages.
				if (MainService.DownloadCenter_CUSTOMID == 3) {
					if (ListPath == null || ListPath.equals("")
							|| !MainTabActivity.ThreadPoolInited
							|| isServerInit) {
						if (!MainService.ServerFailed) {
							CheckIsRootList(); // 判断是否需要刷新服务器根节点目录状态
							if (MainService.getServerType() == -1) {
								ShowToastMsg("正在检测服务器,请稍等 ... ...");
							} else {
								MainService.CancelToast();

							}
						} else {
							if (progressDialog.isShowing())
								progressDialog.hide();
							if (!MainService.ToastMsg
									.equals(MainService.ServerContactMessage))
								MainService.CancelToast();
							ShowToastMsg(MainService.ServerContactMessage);
						}
					} else {
						// Marks setup as done so later signals take the status branch.
						isServerInit = true;
						ResetList(ListPath);
					}
				} else {
					CheckIsRootList();
				}
			} else if (action.equals(DL_ACTION)) {
				Intent m_intent = new Intent("com.fennelor.list");
                sendBroadcast(m_intent);
				// A #clicent# path is queued for download; any other path becomes ListPath and
				// starts navigation, and when DownloadCenter_CUSTOMID is 3 that happens only if
				// the server type is 0.
				String szListPath = intent.getStringExtra("path"); // 从外部传入的路径Path;
				if (!isDownloadStartPath(szListPath)) {
					ListPath = szListPath;
					if (ListPath == null)
						ListPath = "";
					setCacheGoPath(ListPath);

					if (MainService.DownloadCenter_CUSTOMID == 3) {
						if (MainService.getServerType() == 0) {
							ResetList(ListPath);
						}
					} else {
						ResetList(ListPath);
					}
				}
			} else if (action.equals(DL_ACTION_REMOTE)) {
				Intent m_intent = new Intent("com.fennelor.list");
                sendBroadcast(m_intent);
				// Same handling as the other external path action: #clicent# lists are queued, and
				// other paths start navigation under the same server-type rule.
				String szListPath = intent.getStringExtra("path"); // 从外部传入的路径Path;
				if (!isDownloadStartPath(szListPath)) {
					ListPath = szListPath;
					if (ListPath == null)
						ListPath = "";
					setCacheGoPath(ListPath);

					if (MainService.DownloadCenter_CUSTOMID == 3) {
						if (MainService.getServerType() == 0) {
							ResetList(ListPath);
						}
					} else {
						ResetList(ListPath);
					}
				}
			}
		}
	}
}
