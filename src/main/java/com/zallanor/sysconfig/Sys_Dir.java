/*
 * Lazily created singleton that makes a fixed list of learning-material folders under a card
 * directory and a media download directory, both read from PluginBuilder's plugin. The constructor
 * fills the shared static paths, checkAndcreateSysDir starts a background thread that runs mkdirs
 * for each list entry, and stopSysThread joins that thread. While isForbidThread is true, as it is
 * initialised here, the constructor reads nothing and both methods return at once.
 */
package com.zallanor.sysconfig;

import java.io.File;

import belvatia.PluginBuilder;

public class Sys_Dir {
	private static Sys_Dir _this = null;
	private static String userpath = null;
	private static String mediapath = null;
	private static boolean isForbidThread = true;
	
	private static String[] SysList = {
		"FLASH",
		"MUSIC",
		"PICTURES",
		"VIDEO",
		"学习资料/同步/语文点读/",
		"学习资料/同步/英语点读/",
		"学习资料/同步/数学点读/",
		"学习资料/英语/英文儿歌/",
		"学习资料/英语/英文故事/",
		"学习资料/英语/英语课堂/",
		"学习资料/英语/英语游戏/",
		"学习资料/语文/语文课堂/",
		"学习资料/语文/名人故事/",
		"学习资料/语文/成语故事/",
		"学习资料/语文/语文游戏/",
		"学习资料/语文/经典唐诗/",
		"学习资料/数学/奥数精讲/",
		"学习资料/数学/数学课堂/",
		"学习资料/数学/数学游戏/",
		"学习资料/乐园/记忆力训练/",
		"学习资料/乐园/儿歌天地/",
		"学习资料/乐园/休闲游戏/",
		"学习资料/乐园/智力拼图/",
		"学习资料/乐园/观察力训练/",
		"学习资料/更多/百科课堂/"};
	
	private Thread myThread = null;
	private boolean ThreadRun = false;
	
	public Sys_Dir()
	{
		// Paths are read only while both are unset, so later instances reuse the first values.
		if(!isForbidThread && PluginBuilder.Instance().plugin != null
				 && userpath == null && mediapath == null) 
				{
					String tmpUsr =PluginBuilder.Instance().plugin.getCardDir();
					String tmpMedia = PluginBuilder.Instance().plugin.getMediaDir();
			         if(tmpUsr != null && !tmpUsr.equals(""))
			         {
			        	 userpath = tmpUsr + "/";
			         }
			         if(tmpMedia != null && !tmpMedia.equals(""))
			         {
			        	 String tmppath = tmpMedia + "/"+"下载资料";
			        	 // Compares against the raw card directory without its trailing slash;
			        	 // when the two are equal, both paths share userpath so each folder is
			        	 // made only once.
			        	 if(tmppath.equals(tmpUsr))
			        	 {
			        		 mediapath = userpath;
			        	 }
			        	 else
			        	 {
			        		 mediapath = tmpMedia + "/"+"下载资料"+"/";
			        	 }
			         }
			    }
	}

	//在后台线程中创建系统目录
	public void checkAndcreateSysDir()
	{
		if(isForbidThread)
			return;
		
		// Nothing is created when neither directory was found.
		if(userpath == null && mediapath == null) return;
		ThreadRun = true;
		myThread =  new Thread(new SysThread());
		myThread.start();
	}
	
	public void stopSysThread()
	{
		if(isForbidThread)
			return;
		
		// Clears the flag before joining.
		ThreadRun = false;
		if(myThread != null)
		try {
			myThread.join();
			myThread = null;
		} catch (Exception e) {
		}
	}

	class SysThread implements Runnable {
		public void run() {
			// mkdirs also creates missing parent folders, so nested entries such as
			// "学习资料/同步/语文点读/" need no separate steps.
			for (int i = 0; i < SysList.length; i++) {
				if (userpath.equals(mediapath)) {
					File tfile = new File(userpath + SysList[i]);
					tfile.mkdirs();
				} else {
					File tfile = new File(userpath + SysList[i]);
					tfile.mkdirs();
					File tfile1 = new File(mediapath + SysList[i]);
					tfile1.mkdirs();
				}
			}
			stopSysThread();
		}
	}
	
	/**
	 * The first call builds the instance, and that is when the directory paths are read.
	 */
	public static Sys_Dir getInstance() {
		if (_this == null) {
			_this = new Sys_Dir();
		}
		return _this;
	}
}
