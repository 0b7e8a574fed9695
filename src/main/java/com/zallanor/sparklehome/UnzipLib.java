/*
 * Makes sure the native library is present: it reuses the copy in the app's lib directory or a
 * copy under libs, and otherwise copies each ".so" entry out of the installed APK into libs. The
 * static isSys flag records which existing copy was found and is left as it is when extraction
 * runs. unzip returns 0 when a copy exists or extraction finishes, and 1 after printing any
 * exception.
 */
package com.zallanor.sparklehome;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipLib {
	
	static final int BUFFER = 2048;
	
	/**
	 * True when the lib directory copy is used, false when the libs copy is used.
	 */
	public static boolean isSys = true;
	
	public static final int unzip() {
		try {
			File sysLib = new File("/data/data/com.zallanor.sparklehome/lib/libSparkle.so");
			if(sysLib.exists()) {
				isSys = true;
				return 0;
			}
			File localFile = new File("/data/data/com.zallanor.sparklehome/libs/libSparkle.so");
			if(localFile.exists()) {
				isSys = false;
				return 0;
			}
			File libs = new File("/data/data/com.zallanor.sparklehome/libs");
			libs.delete();
			libs.mkdir();
			
			int i = 1;
			String fileName = "/data/app/com.zallanor.sparklehome-1.apk";
			
			// Tries APK suffixes 1 to 12 and keeps the first that exists; if none exists the "-1"
			// name is kept, opening it throws and the method returns 1.
			for(;i < 13; ++i) {
				File name = new File("/data/app/com.zallanor.sparklehome-"+i+".apk");
				if(name.exists()) {
					fileName = name.getAbsolutePath();
					break;
				}
			}
			String filePath = "/data/data/com.zallanor.sparklehome/libs/";
			ZipFile zipfile = new ZipFile(fileName);
			Enumeration emu = zipfile.entries();
			while(emu.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) emu.nextElement();
				if(entry.isDirectory()) {
					continue;
				}
				String entryname = entry.getName();
				// Any entry whose name contains ".so" anywhere is copied.
				if(entryname.indexOf(".so") <=-1) {
					continue;
				}
				BufferedInputStream bis = new BufferedInputStream(zipfile.getInputStream(entry));
				// Keeps the part from the last '/' onward, so "lib/x/libSparkle.so" becomes
				// "/libSparkle.so" and every library lands directly in libs.
				entryname = entryname.substring(entryname.lastIndexOf('/'));
				File file = new File(filePath+entryname);
				FileOutputStream fos = new FileOutputStream(file);
				BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER);
				byte data[] = new byte[BUFFER];
				int count;

				while ((count = bis.read(data, 0, BUFFER)) != -1) {

					bos.write(data, 0, count);

				}

				bos.flush();

				bos.close();

				bis.close();
			}
			zipfile.close();
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}

	}

}
