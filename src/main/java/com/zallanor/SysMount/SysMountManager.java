/*
 * Finds usable external storage mounts by running the mount command and filtering its output, and
 * flags those that hold every file named in the bundled assets.xml. A lazily created singleton
 * keeps two lists: the asset name list, loaded once by InitAssetSysList, and the mount list,
 * rebuilt on each GetSysMountList call. The asset list has to be loaded before a scan; otherwise
 * checkSysAllExist returns false and no mount is flagged.
 */
package com.zallanor.SysMount;

import android.content.res.AssetManager;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SysMountManager {

	// 系统文件夹目录
	public static final String SYSFILE_DIRNAME = "系统文件";
	
	private static volatile SysMountManager _this = null;
	private ArrayList _smmlist = null;
	
	/**
	 * Relative names that have an extension, taken from assets.xml; the list stays empty if the
	 * asset is missing or cannot be parsed.
	 */
	private List<String> _assetSysList = new ArrayList<String>();  // 资产系统文件
	
	// 检测是否安装媒体卡
	public static boolean GetMediaMounted()
	{
		String szState = Environment.getExternalStorageState();
		return szState.equals(Environment.MEDIA_MOUNTED);
	}
	
	public void InitAssetSysList(AssetManager szAssManager) 
	{
		// Loads at most once, because a non-empty list means an earlier call already filled it.
		if(szAssManager == null || _assetSysList.size() != 0)
			return;
		
		try  
		{
			DocumentBuilderFactory elmtFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder elmtBuilder = elmtFactory.newDocumentBuilder();

			InputStream inputStream = szAssManager.open("assets.xml");
			Document elmtDoc = elmtBuilder.parse(inputStream);

			Element elmtInfo = elmtDoc.getDocumentElement();
			if (elmtInfo == null)
			{
				inputStream.close();
				return;
			}

			NodeList szList = elmtInfo.getChildNodes();
			if (szList == null)
			{
				inputStream.close();
				return;
			}
            
			int subLen = szList.getLength();
			if (subLen > 0)
			{
				// Only the root's first child is read, and only if it is text, with one name per
				// line.
				Node result = szList.item(0);
				if (Node.TEXT_NODE == result.getNodeType())
				{
					String[] arr = result.getNodeValue().split("\n");
					int len = arr.length;
					for (int i = 0; i < len; i++) 
					{
						String file =  arr[i];
						if(file != null)
						{
							// Keeps names whose last dot comes after the first character, e.g.
							// "a/b.dat" stays while "readme" and ".nomedia" are dropped.
							if(file.lastIndexOf(".") > 0) 
								_assetSysList.add(file);
						}
					}
				}
			}
			inputStream.close();
		} 
		catch (Exception e) 
		{
			
		}	
	}
	
	//
	// 按assets.xml中读取的系统文件列表，检查savePath下这些文件是否全部存在。
	public  boolean checkSysAllExist(final String savePath) 
	{
		if(_assetSysList == null || _assetSysList.size() == 0)
		{
			return false;
		}
		int excount = _assetSysList.size();
		
 		int n = _assetSysList.size();
		for(int i=0; i<n; i++)
		{
		    // savePath must end in a separator because names are appended to it directly.
		    String szFilePath  = savePath + _assetSysList.get(i).toString();
		    File nFile = new File(szFilePath);
		    if (!nFile.exists())
		    {
		    	// One missing file leaves excount below the list size, so the result is false and
		    	// the remaining files are not checked.
		    	excount--;
		        break;
		    }
		}	
		return excount == _assetSysList.size();
	}
	
	private void InitSysMountManager()  
	{
		if(!GetMediaMounted())
			return ;
		
		if( _smmlist == null)
			_smmlist = new ArrayList();
		
		_smmlist.clear();
		// Field 1 of the space-split line is taken as the mount point and field 3 as the options,
		// e.g. "/dev/fuse /storage/sdcard1 fuse rw,nosuid 0 0" gives /storage/sdcard1 and
		// rw,nosuid.
		final int MOUNT_PATH_INDEX = 1; 
		try
		{			  
			Runtime szRun = Runtime.getRuntime();
			Process szProcess = szRun.exec("mount");
			InputStream mIn = szProcess.getInputStream();
            InputStreamReader  szIsr = new InputStreamReader(mIn);
            BufferedReader  szReader = new BufferedReader(szIsr);
            String         line = null;
			
            // 选出包含以下关键字的mount行
            // fat 
            // fuse 
            // storage
            // 未带有: secure,asec,firmware,shell,obb,legacy,data
            while((line = szReader.readLine()) != null)
            {
            	// The excluded words match anywhere in the line, so a device name or option that
            	// contains one also drops the mount.
            	if( (line.contains("fat")     ||
			         line.contains("fuse")    ||    
			         line.contains("storage")) && 
			         !line.contains("secure") &&  
			         !line.contains("asec") && 
			         !line.contains("firmware") && 
			         !line.contains("shell") && 
			         !line.contains("obb") && 
			         !line.contains("legacy") && 
			         !line.contains("data"))  
            	{
            		String[] szArray = line.split(" ");
            		int szLen = szArray.length;
            		if (MOUNT_PATH_INDEX < szLen)
            		{
            			String szRWMode = szArray[3].toString();
            			String path = szArray[MOUNT_PATH_INDEX];
            			if(path.contains("/") &&
            			   !path.contains("data") && 
        				   !path.contains("Data"))
            			{  
            				
            				File szRoot = new File(path);
            				if (szRoot.exists() && szRoot.isDirectory()) 
            				{
            					// Keeps only the first option, e.g. "rw,nosuid" becomes "rw".
            					szRWMode = szRWMode.substring(0, szRWMode.indexOf(","));
            					boolean szIsSys = _this.checkSysAllExist(path +"/" + SYSFILE_DIRNAME + "/");
            					// A mount is listed if this process can write to it, if it is
            					// mounted rw, or if it already holds every system file, so
            					// read-only cards that carry the files still appear.
            					if ( szRoot.canWrite()   ||  
        						     szRWMode.equals("rw")  || 
        						     szIsSys)
            					{
            						SysMountItem tmpitem = new SysMountItem(path, szRWMode, szIsSys, szRoot.getFreeSpace());
            						_smmlist.add(tmpitem);
            					}
            				}
            			}
            		}
            	}
            }
        }
		catch (IOException e)
		{
			
		}
    }
	
	public static SysMountManager getInstance() 
	{		
		if (null == _this)
		{	
			synchronized (SysMountManager.class)
			{	
				if (_this == null) 
				{
					_this = new SysMountManager();
				}
			}
		}
		return _this;
	}
	
	public ArrayList GetSysMountList()
	{
		// Returns null rather than an empty list when no media is mounted; otherwise it rescans
		// and returns a shallow copy, so callers' edits don't change the manager's list.
		if(!GetMediaMounted())
		    return null;
		
		InitSysMountManager();
		return (ArrayList) _smmlist.clone();
	}
}
