/*
 * Static string helpers: a null-or-empty test, an http/https prefix check, and a two-way
 * substitution between quote or semicolon characters and placeholder codes.
 */
package com.zallanor.Common;

public class WString {
	public static boolean isEmpty( String szValue ) {
		boolean isEmpty = false;
		if( szValue == null ) isEmpty = true;
		else {
			if( szValue.length() == 0 ) isEmpty = true;
		}
		return isEmpty;
	}
	public static boolean isHttpUrl( String url ) {
		boolean isUrl = false;
		if(!WString.isEmpty(url)) {
			String[] szHttpUrlArr = { "http://", "https://" };
			int szHttpLen = szHttpUrlArr.length;
			for( int i = 0; i < szHttpLen; i++ ) {
				String szHead = szHttpUrlArr[i];
				isUrl = url.length() >= szHead.length() && url.substring(0, szHead.length()).toLowerCase().equals(szHead);
				if( isUrl ) break;
			}
		}
		return isUrl;
	}
	/**
	 * isIn true replaces characters with codes; false maps the codes back, applying the pairs in
	 * the same order.
	 */
	public static String FormatInOutSQLString( String sql, boolean isIn ) {
		String[] charArr = { "'", "'", "\"", ";" };
		String[] replaceCharArr = { "&001", "&002'", "&003", "&004" };
		int szCount = charArr.length;
		for( int i = 0; i < szCount; i++ ) {
			if(isIn) sql = sql.replace( charArr[i], replaceCharArr[i] );
			else sql = sql.replace( replaceCharArr[i], charArr[i] );
		}
		return sql;
	}
}
