/*
 * Declares the contract for a key/value settings store persisted in a fixed folder, plus a
 * background file scan that is started, polled through isEnd and read back whole or in pages, and
 * a helper that returns the current time as a string.
 */
package com.zallanor.Common;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Common {
	public static final String sharedFolder="/sdcard/sharedfolder/";
	public static final String sharedInfoName="settingInfo.sr";
	public boolean fileExist(String Path);
	public boolean mkdirs(String Path);
	public boolean sharedObject(String key,String value);
	public String getSharedObject(String Key);
	public void gc();
	public List<ScanFile.FileItem> getScanList(int Start,int size);
	void startScanFiles(String Path, String Filter, int flag);
	public void stop();
	public boolean isEnd();
	public List<ScanFile.FileItem> getScanList();
	public boolean contains(String key);
	public Set<Map.Entry<String, String>> getEntrys();
	public Set<String> getKeyset();
	public Collection<String> getValueset();
	public String getSystemTime();
}
