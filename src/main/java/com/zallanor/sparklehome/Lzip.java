/*
 * Extracts every entry of a zip file into a target folder. Entry names are decoded as GBK, and
 * each entry's canonical path is checked against the target folder before anything is written.
 */
package com.zallanor.sparklehome;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/** Unpacks a zip with GBK names into a folder. */
public class Lzip {
	/** Returns true when every entry was written; entries that would land outside dir are skipped. */
	public static boolean unpack(String zip, String dir) {
		try {
			// Entry names are decoded as GBK rather than the default charset.
			ZipFile zf = new ZipFile(new File(zip), "gbk");
			// The appended separator stops a sibling such as "dir2" from passing a startsWith test
			// against "dir".
			String base = new File(dir).getCanonicalPath() + File.separator;
			Enumeration<?> entries = zf.getEntries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				File out = new File(dir, entry.getName());
				// Skipped entries do not change the result to false.
				if (!out.getCanonicalPath().startsWith(base))
					continue;
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Parent folders are created here because a zip may hold file entries without
				// their directory entries.
				out.getParentFile().mkdirs();
				InputStream in = zf.getInputStream(entry);
				OutputStream os = new FileOutputStream(out);
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0)
					os.write(buffer, 0, n);
				os.close();
				in.close();
			}
			zf.close();
			return true;
		} catch (Exception e) {
			// Any I/O failure returns false, and entries written before it stay on disk.
			return false;
		}
	}
}
