package com.zallanor.sparklehome;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import com.zallanor.staticmethod.StaticMethod;

import java.io.File;

public class TEDownLoadManager {
	  private static Context mContext;
	  private static TEDownLoadManager mThis;
	  
	  private final DownloadManager downloadManager;
	  private byte[] lock = new byte[0];
	  private static boolean isAddListener = false; 	 
	  private DownloadCompleteReceiver receiver;
	  
	  public TEDownLoadManager(Context sContext)
	  {
		if(isAddListener){removeListener();isAddListener = false;}
	    mThis = this;
	    mContext = sContext;
	    
	    receiver = new DownloadCompleteReceiver();
	    
	    downloadManager = (DownloadManager)sContext.getSystemService(Context.DOWNLOAD_SERVICE);
	    
	    Addlistener();
	  }
	  
	  public int getDownloadStatus(String id){
		  int status = -1;
		  synchronized(lock){
		  DownloadManager.Query query = new DownloadManager.Query();		  
		  query.setFilterById(Long.valueOf(id));
		  Cursor cursor = this.downloadManager.query(query);
		  try {
			  if (cursor.moveToFirst()) {
				  status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			  }
		  } catch (Exception ex) {
			  ex.printStackTrace();
		  } finally {
			  cursor.close();
		  }
		  
		  lock.notify();
		  return status;
		  }
	  }
	   
	  public DownloadedInfo getDownloadedUri(long id){  
	    synchronized(lock){
		  DownloadedInfo DInfo = null;
	      DownloadManager.Query query = new DownloadManager.Query();
	      query.setFilterById(id);
	      Cursor cursor = downloadManager.query(query);
	      try {
	        if (cursor.moveToFirst()) {
	          int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
	          int localUriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
	          String httpurl = cursor.getString(uriIndex);
	          String localurl = Uri.parse(cursor.getString(localUriIndex)).getPath();
	          DInfo = new DownloadedInfo(httpurl,localurl);
	        } 
	      } catch(Exception ex) {
	    	  DInfo = null;
	    	  ex.printStackTrace();
	      } finally {
	        cursor.close();
	      }
	      lock.notify();
	      return DInfo;
	    }
	  }
	  
	  private Uri getDestinationUri(String savePath)
	  {
	    Uri uri = null;
	    if (savePath != null)
	    {
	      int pos = savePath.lastIndexOf("/");
	      if (pos == -1) {
	        throw new IllegalStateException("savePath error");
	      }
	      String basePath = savePath.substring(0, pos);
	      String fileName = savePath.substring(pos + 1);
	      File storageDirectory = new File(basePath);
	      if (!storageDirectory.exists()) {
	        storageDirectory.mkdirs();
	      }
	      uri = Uri.withAppendedPath(Uri.fromFile(storageDirectory), fileName);
	    }
	    return uri;
	  }
	  
	  public String DownloadFile(String HttpUrl, String LocalUrl) {
		  synchronized(lock) {
			  long id = -1;
			  try {
				  Uri uri = Uri.parse(HttpUrl.replace(" ", "%20"));
				  DownloadManager.Request request = new DownloadManager.Request(uri);
				  request.setVisibleInDownloadsUi(false); 
		          request.setShowRunningNotification(false);
				  uri = getDestinationUri(LocalUrl);
				  request.setDestinationUri(uri);
				  id = downloadManager.enqueue(request);
			  } catch(Exception ex) {
				  System.out.println("myDownloadFile6 Exception httpurl=" + HttpUrl + "=" + ex.getStackTrace().toString());
				  ex.printStackTrace();
			  }
			  
			  lock.notify();
			  return String.valueOf(id);
		  }
	 }
	  
	  public boolean remove(String id) {
		  int rmcount = downloadManager.remove(Long.valueOf(id));
		  return (rmcount > 0);
	  }
	  
	  public int RemoveDownloadID(String id) {
		  return downloadManager.remove(Long.valueOf(id));
	  }
	  
	  public void deleteByFileName(String httpPath) {	
		  synchronized(lock){
		    DownloadManager.Query query = new DownloadManager.Query();
		    Cursor cursor = downloadManager.query(query);
		    try{
		      while (cursor.moveToNext()) {	    	  
		        String tUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));	        	        
		        if(tUri.equals(httpPath))
		        {
		        	long tID = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
		        	remove(String.valueOf(tID));
		        	System.out.println("myDownloadFile6 httpurl=" + httpPath + "=" + tUri + "=" + tID);
		        }
		      }		      
		    }catch (Exception ex) {
		        ex.printStackTrace();
		      }
		      finally {
		        if(cursor != null)
		          cursor.close();
		      }
		    
		    lock.notify();
		  }
	  }
	  
	  public String getDownloadIDByLocalUrl(String localurl)
	  {
	    String downloadID = "-1";
	    DownloadManager.Query query = new DownloadManager.Query();
	    Cursor cursor = downloadManager.query(query);
	    try {
	      while (cursor.moveToNext()) {
	        String tLocal = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
	        if(tLocal == null) continue; // not written yet
	        String tUri = Uri.parse(tLocal).getPath().toString();	        
	        System.out.println("getDownloadIDByLocalUrl 000 =====" + tUri);
	        if(tUri.equals(localurl))
	        {
	        	long tID = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
	        	downloadID = String.valueOf(tID);
	        	System.out.println("getDownloadIDByLocalUrl 111 ======== " + tID + "=" + tUri);
	        }
	      }
	    }catch (Exception ex) {
	        ex.printStackTrace();
	      }
	      finally {
	        if(cursor != null)
	          cursor.close();
	      }
	    return downloadID;
	  }
	  
	  public static void Addlistener() {
		  if(mContext == null){return;}
			if(isAddListener){removeListener();isAddListener = false;}
		    IntentFilter filter = new IntentFilter();
			filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			mContext.registerReceiver(mThis.receiver,filter);
			isAddListener = true;
		}
		
	  public static void removeListener() {
          if (mContext != null) {
              mContext.unregisterReceiver(mThis.receiver);
              mContext = null;
          }
	  }
		
	  class DownloadCompleteReceiver extends BroadcastReceiver
	  {
		   public void onReceive(Context context, Intent intent)
		   {
			     String action = intent.getAction();
			     if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)){
			    	 synchronized(lock) {
			    		 long DownloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			    		 DownloadManager.Query query = new DownloadManager.Query();
			    		 query.setFilterById(DownloadID);
			    		 Cursor cursor = downloadManager.query(query);
			    		 try {
			    			 if (cursor.moveToFirst()) {
			    		             int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));	    				 
			    		             switch (status)
			    		             {		    		             
			    		               case DownloadManager.STATUS_PENDING:
			    		               case DownloadManager.STATUS_RUNNING:
			    		               case DownloadManager.STATUS_PAUSED:
			    		             	  System.out.println("myDownloadFile1 ID=" + DownloadID + " download runing");
			    		             	  break;
			    		               default:
			    		                   System.out.println("myDownloadFile2 ID=" + DownloadID + " download remove");
			    		                   String httpurl = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));		    		               		    	               
			    		                   String localurl = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
			    		                   if(localurl == null || localurl.equals("")) {
			    		                	   System.out.println("myDownloadFile4 NULL ID=" + DownloadID + " httpurl=" + httpurl + " =" + status);
			    		                   } else {
			    		                	   boolean rename = (status == DownloadManager.STATUS_SUCCESSFUL);
			    		                	   // Strip the four-character temporary suffix
			    		                	   String tmpnpath = localurl.substring(0, localurl.length() - 4);
			    		                	   if(rename) {
			    		                	      ApkManager.Rename(localurl,tmpnpath);
			    		                	   }
			    		                	   ApkManager.DownloadComplete(httpurl,localurl,status);
			    		                	   StaticMethod.DelFileExists(localurl);
			    		                	   System.out.println("myDownloadFile3 Rename ID=" + DownloadID + " httpurl=" + httpurl + " =" + status);		    		                	   
			    		                   }
			    		             	 downloadManager.remove(DownloadID);
			    		               break;
			    		             }
			    		      }
			    		    } catch (Exception ex)
			    		    {
			    		      System.out.println("myDownloadFile5 ID=" + DownloadID + " ERR");
			    		      ex.printStackTrace();
			    		    }
			    		    finally {
			    		      cursor.close();
			    		    }
			    	 
			    		lock.notify();
			    	 }
			     }
		    }
	  }
	  
	  class DownloadedInfo
	  {
	     private String HttpUrl = "";
	     private String LocalUrl = "";
	     
	     public DownloadedInfo(String httpurl,String localurl){
	    	 HttpUrl = httpurl;
	    	 LocalUrl = localurl;
	    	 
	     }
	     
	     public String getHttpUrl(){
	    	 return HttpUrl;
	     }
	     
	     public String getLocalUrl(){
	    	 return LocalUrl;
	     }
	  }
}
