/*
 * Static helpers for paths on external storage, timestamps, file checks and character
 * classification. A process-wide project name, stored once, is part of the config file path. The
 * cache root and camera paths are built under the external storage root, and their directories are
 * created whenever the paths are asked for.
 */
package com.zallanor.staticmethod;

import android.os.Environment;

import java.io.File;
import java.lang.Character.UnicodeBlock;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StaticMethod {
	private static String _ProName = "";
	public static void setProName(String szProName)
	{
		if(szProName == null || szProName.isEmpty())
			return;
		// Compares by reference with the initial "" literal, so only the first non-empty name is
		// stored and later calls change nothing.
		if(_ProName == "")
			_ProName = szProName;
	}
	public static String getProName()
	{
		return _ProName;
	}
	
	public static String getDCConfigPath()
	{
		// With project "demo" this gives "<external root>/.zallanor/demo-dc-config.ini"; with no
		// name set the file is "-dc-config.ini".
		return getDICMPath() + File.separator + ".zallanor" + File.separator + _ProName + "-dc-config.ini";
	}
	
	public static String getFormatTimeStamp(String szStamp)
	{
		// A null or empty pattern falls back to the 14-digit year-to-second format.
		if(szStamp == null || szStamp.isEmpty())
			szStamp = "yyyyMMddHHmmss";
		return new SimpleDateFormat(szStamp).format(new Date());
	}
	
	public static String getTimeStamp()
	{
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
	public static String getDICMPath()
	{
		// Returns the external storage root itself, with no subfolder added.
		String sd_dir = Environment.getExternalStorageDirectory().toString();
		return sd_dir;
	}
	public static String getCacheRootPath()
	{
		String retpath = StaticMethod.getDICMPath() +File.separator+"家教通学习平台";
		// Creates the directory as a side effect of asking for the path.
		CheckDirExists(retpath);
		return retpath;
	}
	public static String getTECameraPath()
	{
		// Unlike the cache root, this path ends with a separator, so callers can append a file
		// name directly.
		String retpath = StaticMethod.getCacheRootPath()+File.separator+"Camera"+File.separator;
		CheckDirExists(retpath);
		return retpath;
	}
	
	/**
	 * 判断文件是否存在
	 * @param sPath
	 * @return true 表示存在
	 */
	public static boolean CheckFileExists(String sPath)
	{
		boolean isExist = false;
		// Paths shorter than two characters, such as "" or "/", are reported as absent.
		if(sPath!=null && sPath.length()>1)
		{
			File mFile = new File(sPath);
			isExist = mFile.exists();
		}
		return isExist;
	}
	
	/**
	 * 创建目录
	 * @param sPath
	 */
	public static void CheckDirExists(String sPath)
	{
		if(sPath!=null && sPath.length()>1)
		{
			File mFile = new File(sPath);
			if(!mFile.exists())
			{
				mFile.mkdirs();
			}
		}
		
	}
	
	/**
	 * 删除文件
	 * @param szPath
	 * @return
	 */
	public static boolean DelFileExists(String szPath)
	{
		boolean ret = false;
		if(szPath!=null)
		{
			File mFile = new File(szPath);
			if (mFile.exists())
			{
				// True only if the file existed and was actually deleted.
				ret = mFile.delete();
			}
		}
		return ret;
	}
	
    public static String getFileName(String szFilePath) {
    	String FileName = "";
        if (szFilePath != null && !szFilePath.isEmpty())
        {
        	FileName = szFilePath;
        	int subindex = szFilePath.lastIndexOf("/");
        	if(subindex>-1)
        	{
        		// The result keeps the leading '/', so "a/b.txt" gives "/b.txt"; a path with no
        		// '/' is returned whole.
        		FileName = szFilePath.substring(subindex, szFilePath.length());
        	}
        }
		return FileName;
    }
	
	public static long getPathFreeSpace(String szPath)
	{
		// -1 when the path does not exist; otherwise the free bytes of the partition that holds
		// it.
		long space = -1;
		File file = new File(szPath);
		if(file.exists())
		{
			space = file.getFreeSpace();
		}
		
		return space;
	}
	
	
	public final static boolean isChinese(char c) {  
        UnicodeBlock ub = UnicodeBlock.of(c);  
        // Also true for general punctuation and full-width forms, so '，' and '—' count as well as
        // ideographs.
        if (ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS  
                || ub == UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS  
                || ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A  
                || ub == UnicodeBlock.GENERAL_PUNCTUATION  
                || ub == UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION  
                || ub == UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {  
            return true;  
        }  
        return false;  
    }  
	
}
