/*
 * Cuts a path after its last slash, e.g. "a/b/c" gives "a/b/"; null or empty gives "".
 */
package com.zallanor.util;

public class TString {

	public static String getParentPath(String szPath) {
		String szRet = "";
		int subIndex;

		if (null == szPath || szPath.isEmpty())
			return szRet;

		subIndex = szPath.lastIndexOf("/");
		if (-1 == subIndex)
			subIndex = szPath.length();
		else
			subIndex += 1;
		szRet = szPath.substring(0, subIndex);

		return szRet;
	}

}
