/*
 * Collects File entries into a synchronized list on whatever thread runs it: either a directory's
 * direct children or, for a non-zero flag, the whole tree depth-first. An optional suffix filter
 * keeps files whose names end with a listed type and always keeps directories. Callers may page
 * through the list while the scan runs and poll checkIsEnd, which reads a volatile flag, to learn
 * when it has finished.
 */
package com.zallanor.Common;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScanFile implements Runnable{
	private List<Types> typelist=new ArrayList<Types>();
	private volatile boolean isend=false;
	private boolean hasFilter=false;
	private List<FileItem> list=Collections.synchronizedList(new ArrayList<FileItem>());
	private int flag=0;//0 表示现在目录
	private String path;
	private class Types{
		String name;
		public Types(String name){
			this.name=name.toLowerCase();
		}
		// Matches when this name ends with the other's name (file-name suffix test).
		public boolean equals(Object o){
			Types t=(Types)o;
			return name.endsWith(t.name);
		}
	}
	private class Filter implements FileFilter{

		@Override
		public boolean accept(File file) {
			if(file.isDirectory()){
				return true;
			}else{
				// List.contains calls the argument's equals against each listed type, so a file
				// "Photo.JPG" becomes "photo.jpg", ends with the type "jpg" and is kept.
				return typelist.contains(new Types(file.getName().toLowerCase()));
			}
		}
		
	}
	public ScanFile(String path,String filter,int flag){
		this.flag=flag;
		this.path=path;
		if(!typelist.isEmpty()) typelist.clear();
		if(filter!=null){
			// A filter such as ".jpg;.png" gives two suffix types; matching ignores case because
			// Types lowercases both sides.
			String type[]=filter.split(";");
			int len=type.length;
			for(int i=0;i<len;i++){
				typelist.add(new Types(type[i]));
			}
			
		}
	}
	@Override
	public void run() {
		hasFilter=true;
		isend=false;
		if(typelist.isEmpty()) hasFilter=false;
		if(flag==0){
			findNotSub(path);
		}else{
			findAll(path);
		}
		isend=true;
	}
	private void findNotSub(String path){
		if(path==null) return ;
		File file=new File(path);
		if(!file.exists()) return;
		File[] fileList;
		if(hasFilter){
			fileList=file.listFiles(new Filter());
		}else{
			fileList=file.listFiles();
		}
		if(fileList==null) return;
		int len=fileList.length;
		for(int i=0;i<len;i++){
			list.add(new FileItem(fileList[i]));
		}
		
	}
	private void findAll(String path){
		if(path==null) return ;
		File file=new File(path);
		if(!file.exists()) return;
		// The sleep turns an interrupt, such as one from ICommon.stop, into a return; re-setting
		// the flag makes each later recursive call return at its own sleep, so the walk winds
		// down.
		try {Thread.sleep(1);} catch (Exception e) {Thread.currentThread().interrupt(); return;}
		File[] fileList;
		if(hasFilter){
			fileList=file.listFiles(new Filter());
		}else{
			fileList=file.listFiles();
		}
		if(fileList!=null){
			int len=fileList.length;
			for(int i=0;i<len;i++){
				file=fileList[i];
				
				// Each directory is added before its contents, giving a pre-order listing.
				list.add(new FileItem(file));
				if(file.isDirectory()){
					findAll(file.getAbsolutePath());
				}
			}	
		}
			
	}
	public boolean checkIsEnd(){
		return isend;
	}
	public List<FileItem> getList() {
		return list;
	}
	/**
	 * Returns null for a negative start or a start at or past the current size; the end is
	 * clamped, so with 5 items getList(3,10) returns items 3 and 4.
	 */
	public List<FileItem> getList(int Start,int length){
		List<FileItem> sublist=null;
		if(Start<0) return null;
		int end=Start+length,tol=list.size();
		if(end>tol) {end=tol;}
		if(Start<tol){
			sublist=new ArrayList<FileItem>();
		}else{
			return null;
		}
		for(int i=Start;i<end;i++)
			sublist.add(list.get(i));
		return sublist;
	}
	public class FileItem{
		public String name;
		public String path;
		public boolean type;
		public FileItem(String name,String path,boolean type){
			this.name=name;
			this.path=path;
			this.type=type;
		}
		public FileItem(File file){
			this.name=file.getName();
			this.path=file.getAbsolutePath();
			this.type=file.isFile();
		}
	}
}
