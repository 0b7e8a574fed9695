/*
 * Finds a storage root that holds the app's system or user folders on an Android device. Lines
 * starting with dev_mount are read from the system's vold.fstab into a static cache. getInfo
 * parses entry 0 as internal and entry 1 as external storage, and each path field is probed with
 * CheckSystemExist. When neither qualifies, the children of /mnt/, /sdcard and /storage/ are
 * scanned. getMediaPath then prefers a writable card other than the user path, using writefile as
 * a create-and-delete probe.
 */
package com.zallanor.devinfo;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class Dev_MountInfo {
	/**
	 *  单例类，单例构造
	 */
   public static Dev_MountInfo getInstance(){
	   if(dev == null){
		   dev =   new Dev_MountInfo();
	   }
	   return dev;
   }
   private static Dev_MountInfo dev = null;
   public Dev_MountInfo(){
	  
   }
   public static final String HEAD = "dev_mount";
   public final String LABEL = "<label>";
   public final String MOUNT_POINT = "<mount_point>";
   public final String PATH = "<part>";
   public final String SYSFS_PATH = "<sysfs_path1...>";
   private DevInfo info;
   class DevInfo{
	   private String label = "";
	   private String mount_point = "";
	   private String path = "";
	   private String sysfs_path = "";
	   
	   public String getLabel(){
		   return label;
	   }
	   private void setLabel(String label){
		   this.label = label;
	   }
	   public String getMount_point(){
		   return mount_point;
	   }
	   private void setMount_point(String mount_point){
		   this.mount_point = mount_point;
	   }
	   public String getPath(){
		   return path;
	   }
	   private void setPath(String path){
		   this.path = path;
	   }
	   public String getSysfs_path(){
		   return sysfs_path;
	   }
	   private void setSysfs_path(String sysfs_path){
		   this.sysfs_path = sysfs_path;
	   }
   }
   private final int NLABEL = 1;
   private final int NPATH = 2;
   private final int NMOUNT_POINT = 3;
   private final int NSYSFS_PATH = 4;
   private static final String CurVersion = "2.0";
   public static final String SYSHEADER_CONFIG_DIR_NAME = "系统文件";
   public static final String TFCARD_CONFIG_DIR_NAME = "下载资料";
   public static final String MEDIA_CONFIG_DIR_NAME = "下载资料";
   public static final String BIG_SYSTEM_DIR_NAME = "/data_1600x960/";
   public static final String MID_SYSTEM_DIR_NAME = "/data_1024x768/";
   public static final String MIN_SYSTEM_DIR_NAME = "/data_800x480/";
   /**
    * Shared by all instances and refilled on every getInfo call; lines are only appended, so
    * indexes 0 and 1 keep the first two dev_mount lines read.
    */
   private static ArrayList<String> cache = new ArrayList<String>();
   private static int CR_Version = 0;
   
   private static final File VOLD_FSTAB =  new File ((Environment.getRootDirectory().getAbsoluteFile()+ File.separator+
			"etc"+ File.separator+"vold.fstab"));
  private final int DEV_INTERNAL = 0;
  private final int DEV_EXTERNAL = 1;

   private DevInfo getInfo(int Devindex){
	    // One DevInfo is reused, so the internal and external lookups return the same object and
	    // the later call overwrites the earlier one's fields.
	    info = ((info == null) ? new DevInfo() : info);
	    String [] info = null;
	    try {
	    	/**
	    	 * 初始化VoldFstab
	    	 */
			initVoldFstabToCache();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    // An index past the end falls back to the last cached line, so with one dev_mount entry
	    // the external lookup gives the internal one; an empty cache gives null.
	    if((Devindex >= cache.size()) ){
		      if(cache.size() < 1)
		    	  return null;
	           Devindex = cache.size() - 1;
	    }
	    // Split on spaces, or on tabs when no space is present; for "dev_mount a /mnt/x 1 /sys/y"
	    // the label is "a", the path "/mnt/x", the mount point "1" and the sysfs path "/sys/y".
	    // Lines with fewer than five fields give null.
	    info = cache.get(Devindex).split(" ");
	    if(info.length == 1)
	    info = cache.get(Devindex).split("\t");
	    if(info.length > 4){
	    	this.info.setLabel(info[NLABEL]);
	    	this.info.setMount_point(info[NMOUNT_POINT]);
	    	this.info.setPath(info[NPATH]);
	    	this.info.setSysfs_path(info[NSYSFS_PATH]);
	    	return this.info;
	    }
       return null;
   }
   /**
    * 找出所有有dev_mount的字头
    * 注意手机某些特殊的路径。 。
    */
   private static void initVoldFstabToCache() throws IOException{
      BufferedReader br;
	/**
	* 流的初始化
	*/
	try{
	// A missing fstab leaves the cache as it was; other read errors propagate to getInfo, which
	// prints them.
	br = new BufferedReader(new FileReader(VOLD_FSTAB));
	String tmp;
	while ((tmp = br.readLine()) != null){
	    if (tmp.startsWith(HEAD)){
	    	try{
	    		cache.add(tmp);
	    	}catch(Exception e){
	    		try{Thread.sleep(10); cache.add(tmp);}catch(Exception ee){}
	    	}
	    }
	}
	br.close();
	}catch(FileNotFoundException e){
	}
	/**
	 * 修整空间。释放那些浪费的空间。
	 */
	try{ 
	cache.trimToSize();
	}catch(Exception e){}
   }

   public DevInfo getInternalInfo(){
	   
	   return getInfo(DEV_INTERNAL);
   }

   public DevInfo getExternalInfo(){
	   return getInfo(DEV_EXTERNAL);
   }
   /**
    * 返回列表中第一个包含所需数据的目录路径
    */
   private String getUPath(File [] list,boolean isuserdata){
	   // Returns the unresolved path of the first non-null directory passing CheckSystemExist, or
	   // an empty string for a null list or no match.
	   String ret ="";
	   if(list == null)
		   return ret;
	   for(File T:list){
		   if(T == null)
			   continue;
		   if(T.isDirectory()){
			   if(CheckSystemExist(T.getAbsolutePath(),isuserdata)){
				   ret = T.getPath();
				   break;
			   }
		   }
	   }
	   return ret;
   }  
   
   public String getUserPath(boolean isuserdata){
	   String ret = "";
	   // The path is read before getExternalInfo reuses the shared DevInfo; the external result
	   // replaces the internal one, so when both qualify the external path wins.
	   DevInfo devInfo =getInternalInfo();
	   String tURL = "";
	    if(devInfo != null)
	    {
	    	tURL = devInfo.getPath();
	    	if(CheckSystemExist(tURL,isuserdata))
	    	   ret = devInfo.getPath();
	    }
	    devInfo =getExternalInfo();
	    if(devInfo != null)
	    {
	    	tURL = devInfo.getPath();
	    	if(CheckSystemExist(tURL,isuserdata))
	    	    ret = devInfo.getPath();
	    }
	    // Scans run only when neither fstab entry qualified, stopping at the first of /mnt/,
	    // /sdcard and /storage/ that yields a match.
	    if(ret.equals(""))
	    {
	    	File tfile = new File("/mnt/");
	        ret = getUPath(tfile.listFiles(),isuserdata); 	        
	        if(ret.equals("")){
	        	File threefile = new File("/sdcard"); 
	        	ret = getUPath(threefile.listFiles(),isuserdata);
	        }
	        if(ret.equals("")){
	        	File threefile = new File("/storage/"); 
	        	if(threefile != null)
	        	  ret = getUPath(threefile.listFiles(),isuserdata);
	        }
	    }
	    // When CR_Version is 1, an empty result becomes a fixed external card path.
	    if(CR_Version==1)
	    {
		   if(ret.equals(""))
	        ret = "/mnt/ext_sd";
	    }
		return ret;
   }
   

	public String getMediaPath(boolean isuserdata){
		String ret = "";
	    // Candidates are the internal then external fstab paths; a card is taken when it has
	    // nonzero total space, passes the write probe and differs from getUserPath's result.
	    ArrayList<String> CardList = new ArrayList<String>();
		DevInfo devInfo =getInternalInfo();
		String path = "";
		if(devInfo != null)
		 {
		  path = devInfo.getPath();
		  CardList.add(path);
		 }
		 devInfo = getExternalInfo();
	     if(devInfo != null)
		 {
		   path = devInfo.getPath();
		   CardList.add(path);
		 }

		 String userpath = getUserPath(isuserdata);

		 // ret ends as the last card tried even if its probe failed and is emptied only by a
		 // zero-size card: with cards A and B where A equals the user path, B is returned if it
		 // has space, writable or not.
		 for(String path_card:CardList){
			ret = path_card;
			if(new File(ret).getTotalSpace()<1){
			  ret="";
			  continue;
			}
			if(writefile(path_card+"/_tmp/")){
				if(!userpath.equals(ret))
					break;
			}
		 }
	    // The write probe here only creates and removes the temp folder; it does not change the
	    // result.
	    if(ret.equals(""))
	    {
	    	CardList.clear();
	    	File tfile = new File("/mnt/");
	        ret = getUPath(tfile.listFiles(),isuserdata);
	        if(ret.length() > 1)
	    	{
	    		writefile(ret+"/_tmp/");
	    	}
	    }
	    // Last resort: a fixed path when CR_Version is 1, otherwise the user path, which may
	    // itself be empty.
	    if(ret.equals("")){
		    if(CR_Version==1)
		        ret = "/sdcard";
		    else
		    	ret = getUserPath(isuserdata);
	    }
		return ret;
	}

   
   public static void ShowLog(String TAG){
	}
   /**
    * Zero total space, which includes a path that does not exist, gives false; otherwise checks
    * the media folder when isuserdata is true, or all four system files.
    */
   private boolean CheckSystemExist(String tURL,boolean isuserdata)
   {
	   boolean ret = false;
	   File tfile = new File(tURL);
       long tSize = tfile.getTotalSpace();
       if(tSize < 1)
       {
    	   return false;
       }
       if(!isuserdata)
       {
	       String tsysFile = tURL+"/"+SYSHEADER_CONFIG_DIR_NAME;  
		   String sysfileArr[] = {"tefont.dll","sparkle.tem","launcher.tem","libary.swf"};
		   for(int i =0; i < sysfileArr.length; i++)
			{
	        	String filename = "/lib/";
	        	if(tsysFile.charAt(tsysFile.length()-1)=='/')
	        		filename = "lib/";
	        	// The first file is looked for under the lib folder and the other three under the
	        	// 1600x960 data folder; the loop stops at the first missing file, so true means
	        	// all four exist.
	        	if(i != 0)
	        	{
		   		  String checkfile = tsysFile+BIG_SYSTEM_DIR_NAME+sysfileArr[i];		   		
		   		  ret = FileExist(checkfile);
		   		  if(!ret)
		   			 break;
	        	}
	        	else
	        	{
	        		String checkfile = tsysFile+filename+sysfileArr[i];
			        ret = FileExist(checkfile);
			        if(!ret)
			   		   break;
	        	}
			 }
       }
       else
       {
	   	   ret = FileExist(tURL+"/"+MEDIA_CONFIG_DIR_NAME);
       }
	   return ret;
   }
   public static boolean FileExist(String tpath)
   {
	   boolean ret = false;
       File tfile = new File(tpath);
       if(tfile.exists())
       {
    	   ret = true;
       }
       return ret;
   }
   private String getSDPath(){ 
	      File sdDir = null; 
	      boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);//判断sd卡是否存在 
	      if(sdCardExist)    
	      {                               
	    	  sdDir = Environment.getExternalStorageDirectory().getAbsoluteFile();//获取根目录 
	      } 
	      return sdDir.toString(); 
	 }
   
	/**
	 * Returns true only when the directory did not exist and mkdir created it, then deletes it; an
	 * existing directory gives false.
	 */
	public boolean writefile(String filename)
	{
		boolean ret = false;
		File tfile = new File(filename);
		if(!tfile.exists())
		{
			tfile.mkdir();
			if(tfile.exists())
				ret = true;
			else
				ret = false;
			if(ret)
			   tfile.delete();
		}
		return ret;
	}
}
