/*
 * Shows update download progress and finishes the update once nothing is pending. Broadcasts drive
 * it: each download.update.list copies MainActivity.UpdateList into the list behind the adapter.
 * When that list is empty, the finished files are moved to the system mount if needed, any .apk is
 * handed to the installer, and a dialog appears whose only button ends the process.
 */
package com.zallanor.Update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.zallanor.Common.UpdateDownloadItem;
import com.zallanor.Common.WFile;
import com.zallanor.SysMount.SysMountItem;
import com.zallanor.SysMount.SysMountManager;
import com.zallanor.sparklehome.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadActivity  extends Activity {
	/**
	 * Static and shared with the adapter by reference, so it is refilled in place and never
	 * replaced.
	 */
	private static List<UpdateDownloadItem> DataList = new ArrayList<UpdateDownloadItem>();
	public  DownloadAdapter downAdapter = null;  
	private ListView list;
	private TextView txt_statu;
	private DlReceiver dlReceiver = null;
    
	private void updateAdapterList( ) 
	{
		DataList.clear();
		DataList.addAll(MainActivity.UpdateList);
		if(downAdapter != null){
			downAdapter.notifyDataSetChanged();
		
			if(DataList.size() == 0)
			{
				// 下载完成, 结束Activity
				ArrayList szList = new ArrayList();
				szList.addAll(MainActivity.UpdatedList);
				SysMountItem sysMItem      = MainActivity.sysMountItem; 
				SysMountItem downloadMItem = MainActivity.downloadMountItem; 
				
				String  updateTitle    = "已更新至最新版本!";
				boolean isCopyFile     = false;
				final String SEPARATOR = "/";
				String   szFilePath    = "";
				String   tarOFolderPath= "";
				String   tarNFolderPath= "";
				AlertDialog.Builder builder = new AlertDialog.Builder(DownloadActivity.this);
				// Files need moving only when the system mount and the download mount are
				// different paths.
				if(!sysMItem.GetPath().equals(downloadMItem.GetPath()))
				{
					// Without rw on the system mount nothing is copied, and the user is told to
					// copy the files by hand.
					if(!sysMItem.GetRWMode().equals("rw"))
					{
						isCopyFile = false;
						// 提示用户手机连接电脑，手动复制
						builder.setMessage("更新文件已下载完成，但由于TF卡无法写入,请手动连接电脑。"
                                    + "将设备存储目录“系统文件”,下所有文件拷贝至TF卡完成升级!");	
					}
					else
					{
						// 将文件拷到系统目录上					
						szFilePath    = (String) szList.get(0);
						// Finds the top folder of the first finished file, e.g. download mount
						// /storage/emulated/0 and file /storage/emulated/0/Upd/sys/a.bin give
						// "Upd" and tarOFolderPath /storage/emulated/0/Upd; that whole folder is
						// copied, so all files are expected to sit under it.
						szFilePath    = szFilePath.substring(downloadMItem.GetPath().length() + 1);
						szFilePath    = szFilePath.substring(0, szFilePath.indexOf(SEPARATOR));
						tarOFolderPath= downloadMItem.GetPath() + SEPARATOR + szFilePath;
						if(!szFilePath.endsWith(SEPARATOR))
						{
							szFilePath = szFilePath + SEPARATOR;
						}
						// Same form as the folder that checkSysAllExist inspects, ending in a
						// separator.
						tarNFolderPath = sysMItem.GetPath() + SEPARATOR + SysMountManager.SYSFILE_DIRNAME + SEPARATOR;
						
						
						WFile.CopyFolder(tarOFolderPath, tarNFolderPath, true);
						new File(tarOFolderPath).delete();
						isCopyFile  = true;
						updateTitle = "已更新至最新版本!";	
					}
				}
				
				int len = szList.size();
				for(int i=0;i<len; i++)
				{
					szFilePath = (String) szList.get(i);
					if(isCopyFile)
					{
						// After a copy, each path swaps its tarOFolderPath prefix for
						// tarNFolderPath, so the installer opens the copied apk.
						szFilePath = tarNFolderPath + szFilePath.substring(tarOFolderPath.length());
					}
					
					// Each .apk launches its own installer, and FLAG_ACTIVITY_NEW_TASK starts it
					// as a separate task.
					if(WFile.GetExtension(szFilePath).equals(".apk"))
					{
						Uri  uri = Uri.fromFile(new File(szFilePath));
						Intent intent = new Intent(Intent.ACTION_VIEW); 
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
						intent.setDataAndType(uri, "application/vnd.android.package-archive"); 
					    startActivity(intent); 
					}
				}
				
				builder.setTitle(updateTitle);
				// Not cancelable, so the only way out is the button that kills the process.
				builder.setCancelable(false);
				builder.setNegativeButton("确定", new DialogInterface.OnClickListener() 
				{
				    @Override
				    public void onClick(DialogInterface dialog, int whichButton) 
				    {
				         dialog.dismiss();
				         android.os.Process.killProcess(android.os.Process.myPid());
				    }
				});
				builder.create().show();
			}		
		}
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.update_download);

		// Registered before the start broadcast below, so an update sent in reply is not missed.
		registerReceivers();
		txt_statu = (TextView)findViewById(R.id.txt_downloading);
		
		txt_statu.setText("   正在更新，请稍等 ... ...");
		downAdapter = new DownloadAdapter(DownloadActivity.this,R.layout.update_download_list, DataList);
		list = (ListView) findViewById(R.id.DownloadItem);
		list.setAdapter(downAdapter); 
		list.setOnItemClickListener(new OnItemClickListener() 
		{ 
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, 
			int arg2, long arg3) 
			{ 
				// 标记选中项 
				downAdapter.setIndex(arg2); 
				// Redraws so the marquee starts on the new selection and stops on the old one.
				downAdapter.notifyDataSetChanged(); 
			} 
		}); 
		
		downAdapter.notifyDataSetChanged();
		// Announces this screen; list contents then arrive through DlReceiver.
		Intent szIntent = new Intent();
		szIntent.setAction("start.download.activity");
		sendBroadcast(szIntent);
	}
	
	public void registerReceivers( )
	{
		dlReceiver = new DlReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("download.update.list");	
		
		registerReceiver(dlReceiver, intentFilter);
	}
	
	@Override  
	public void onDestroy() 
	{  
	    // Pairs with registerReceivers in onCreate.
	    unregisterReceiver(dlReceiver);  
	    super.onDestroy();  	
	}  
	
	@Override
	public void onBackPressed() 
	{ 
		// Back asks for confirmation instead of finishing, and confirming kills the whole process.
		Exitdialog(); 
	} 
	
    protected void Exitdialog()
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("是否退出更新平台?");
		builder.setTitle("提示");
		builder.setIcon(R.drawable.icon_message);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
		
		builder.setPositiveButton("退出", new DialogInterface.OnClickListener() 
		{

		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			dialog.dismiss();
			android.os.Process.killProcess(android.os.Process.myPid());	
		}
		});
		
		builder.create().show();
    }
	
    private class DlReceiver extends BroadcastReceiver 
    { 
        @Override 
        public void onReceive(Context arg0, Intent arg1) 
        {                	
        	String   szAction = arg1.getAction();
        	if (szAction != null)
        	{
        		if (szAction.equals("download.update.list"))
        		{
        			// Runs on the main thread, so updateAdapterList may touch views and show
        			// dialogs.
        			updateAdapterList();
        		}
        	}
       }
    }
    
	
}
