/*
 * Holds static helpers for paths on local storage, with no state of their own. The folder copy
 * recurses into subfolders and hands each plain file to copyFile. It returns false once any copy
 * has failed.
 */
package com.zallanor.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** File helpers of the update screen. */
public class WFile {
	/** Creates the folder that the file path is in. */
	public static boolean CreateFolder(String filePath) {
		File folder = new File(filePath).getParentFile();
		// True when the folder already exists or is made now; a bare name with no folder part has
		// a null parent and gives false.
		return folder != null && (folder.isDirectory() || folder.mkdirs());
	}

	public static boolean Exist(String path) {
		return new File(path).exists();
	}

	/** The size in B, KB, MB or GB. */
	public static String FormatFileSize(long size) {
		if (size < 1024)
			return size + "B";
		if (size < 1024 * 1024)
			return String.format("%.2fKB", size / 1024f);
		if (size < 1024 * 1024 * 1024)
			return String.format("%.2fMB", size / (1024f * 1024));
		return String.format("%.2fGB", size / (1024f * 1024 * 1024));
	}

	/**
	 * Copies what folder src holds into folder dst, replacing files of the same name; with
	 * deleteSource the copied files and folders are removed from src.
	 */
	public static boolean CopyFolder(String src, String dst, boolean deleteSource) {
		File[] files = new File(src).listFiles();
		if (files == null)
			return false;
		new File(dst).mkdirs();
		boolean ok = true;
		for (File f : files) {
			File to = new File(dst, f.getName());
			if (f.isDirectory())
				ok &= CopyFolder(f.getPath(), to.getPath(), deleteSource);
			else
				ok &= copyFile(f, to);
			// ok carries earlier failures, so after the first failed copy no later source is
			// deleted, though copying goes on. A folder is removed only once its copy has emptied
			// it, because File.delete fails on a folder that still holds files.
			if (ok && deleteSource)
				f.delete();
		}
		return ok;
	}

	private static boolean copyFile(File from, File to) {
		// Try-with-resources closes both streams even when the copy fails.
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The file's extension with its dot (".apk"), or "" without one. */
	public static String GetExtension(String path) {
		String name = new File(path).getName();
		// Only the last name part is read, so "/a.b/c" gives "" and "x.tar.gz" gives ".gz".
		return name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')) : "";
	}
}
