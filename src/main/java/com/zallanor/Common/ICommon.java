/*
 * Keeps an in-memory SettingInfo that is loaded once from the settings file at construction and
 * fully re-serialised on each sharedObject call, while every read uses the in-memory copy. Scans
 * run a ScanFile on a new thread, and the list and isEnd calls delegate to the latest one.
 * getInstance returns the most recently constructed instance, or null before any exists.
 */
package com.zallanor.Common;

import android.content.Context;

import com.zallanor.sparkle.NativeObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ICommon extends NativeObject implements Common{
	static RandomAccessFile fos=null;
	private long prevTime=0;
	private String sharedFolder=Common.sharedFolder;
	private SettingInfo info;
	private ScanFile sf;
	private Thread th;
	private  static Common _this;
	public ICommon(Context ctx) {
		super(ctx);
		_this=this;
		mkdirs(sharedFolder);
		initInfo();
	}
	/**
	 * Leaves info non-null in every case: a missing file, or any exception while opening, reading,
	 * filtering or casting, falls back to an empty SettingInfo.
	 */
	private void initInfo(){
		try {
			File file =new File(sharedFolder+Common.sharedInfoName);
			if(!file.exists()){
				 info=new SettingInfo();
			}else{
				 FileInputStream fis = new FileInputStream(file);
				 ObjectInputStream ois = new ObjectInputStream(fis){
					 @Override
					 protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						 // resolveClass runs for every class named in the stream, so the whole
						 // object graph is limited to the names isSettingClass accepts.
						 if(!isSettingClass(desc.getName())){
							 throw new InvalidClassException(desc.getName(), "unexpected class in settings");
						 }
						 return super.resolveClass(desc);
					 }
				 };
				 Object obj=ois.readObject();
				 ois.close();
				 info=(SettingInfo) obj;
			}
		} catch (Exception e) {
			info=new SettingInfo();
		}
		
	}
	/**
	 * Strips array prefixes first, so "[I" reduces to "I" (length 1) and passes as a primitive
	 * array, and "[Ljava.lang.String;" reduces to java.lang.String. Other names are matched as
	 * they stand against SettingInfo, its nested classes and the java.lang and java.util packages.
	 */
	private static boolean isSettingClass(String name){
		String n=name;
		boolean array=false;
		while(n.startsWith("[")){
			n=n.substring(1);
			array=true;
		}
		if(array){
			if(n.length()==1) return true;
			if(n.startsWith("L")&&n.endsWith(";")) n=n.substring(1,n.length()-1);
		}
		String setting=SettingInfo.class.getName();
		return n.equals(setting)||n.startsWith(setting+"$")
				||n.startsWith("java.lang.")||n.startsWith("java.util.");
	}
	@Override
	public boolean fileExist(String Path) {
		File file=new File(Path);
		return file.exists();
		
	}
	@Override
	public boolean mkdirs(String Path) {
		boolean ret=false;
		if(fileExist(Path)){
			ret=true;
		}else{
			File file=new File(Path);
			ret=file.mkdirs();
		}
		return ret;
	}
	@Override
	public void onDestroy() {
		
	}
	@Override
	public void onPause() {
		
	}
	@Override
	public void onPoll() {
		
	}
	@Override
	public void onResume() {
		
	}
	@Override
	public String getSharedObject(String key) {
		System.out.println(key+" get key value ");
		return info.get(key);
	}
	@Override
	public boolean sharedObject(String key, String value) {
		try {
			// The map is updated before the file is written, so if the write throws, the new value
			// is still returned by getSharedObject even though this returns false and the file
			// keeps its old contents.
			info.add(key, value);
			FileOutputStream fos = new FileOutputStream(sharedFolder+Common.sharedInfoName);
		    ObjectOutputStream oos = new ObjectOutputStream(fos);
		    oos.writeObject(info);
		    oos.close();
		    return true;
		} catch (Exception e) {
			return false;
		}
	}
	// Runs System.gc() at most once every 10 seconds.
	@Override
	public void gc(){
		long _now=System.currentTimeMillis();
		// prevTime starts at 0, so the first call always collects; with prevTime at 5000, a call
		// at 12000 is skipped (7000 ms) and one at 15000 runs.
		if(_now-prevTime>=10*1000){
			prevTime=System.currentTimeMillis();
			System.gc();
		}
	}
	
	@Override
	public List<ScanFile.FileItem> getScanList(int Start,int size) {
		if(sf!=null) 
			return sf.getList(Start, size);
		else
			return null;
	}
	@Override
	public void startScanFiles(String Path, String Filter, int flag) {
		if(sf!=null) stop();
		// A blank or whitespace-only filter becomes null, so the new ScanFile keeps an empty type
		// list and lists every entry.
		if(Filter!=null){
			Filter=Filter.trim();
			if("".equals(Filter)) Filter=null;
		}
		sf=new ScanFile(Path, Filter, flag);
		th=new Thread(sf);
		th.start();
	}
	public static Common getInstance(){
		return _this;
	}
	@Override
	public void stop() {
		// Only the thread is interrupted and dropped; sf is kept, so results gathered so far stay
		// readable through getScanList.
		if(th!=null){
			th.interrupt();
			th=null;
		}
	}
	@Override
	public boolean isEnd() {
		if(sf!=null)
			return sf.checkIsEnd();
		else
			return true;
	}
	@Override
	public List<ScanFile.FileItem> getScanList() {
		if(sf!=null) 
			return sf.getList();
		else
			return null;
	}
	@Override
	public boolean contains(String key) {
		return info.contains(key);
	}
	@Override
	public Set<Map.Entry<String, String>> getEntrys() {
		return info.getEntrys();
	}
	@Override
	public Set<String> getKeyset() {
		return info.getKeyset();
	}
	@Override
	public Collection<String> getValueset() {
		return info.getValueset();
	}
	public  String getMomery(){
		final Runtime run=Runtime.getRuntime();
		long freenum=run.freeMemory();
		long maxnum=run.maxMemory();
		long totalNum=run.totalMemory();
		System.out.println(freenum/1024.0/1024+"M|"+maxnum/1024.0/1024+"M|"+totalNum/1024.0/1024+"M");
		return freenum/1024.0/1024+"M|"+maxnum/1024.0/1024+"M|"+totalNum/1024.0/1024+"M";
	}
	public static void log(String string) {
	}
	@Override
	protected native void InitNative(String Path, String Filter, Object obj);

	// Format: year:month:day:hour:minute:second:weekday
	@Override
	public String getSystemTime() {
		// The Date getters need correcting: getYear counts from 1900 and getMonth from 0. getDay
		// gives 0 for Sunday.
		Date d=new Date();
		String time=(d.getYear()+1900)+":"+(d.getMonth()+1)
		+":"+d.getDate()+":"+d.getHours()+":"+
		d.getMinutes()+":"+d.getSeconds()+":"+
		d.getDay(); 
		return time;
	}
	
}
