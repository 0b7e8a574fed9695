/*
 * Declares native static methods that work on int handles. Parser takes a JSON string and returns
 * an int, which the Get methods take together with a key. GetArrayLen and GetArrayIdx take an
 * array handle and an index. The JSONTYPE constants list integer type codes from -1 to 5.
 */
package com.fennelor;

public class WZJsonParser {

	public native static int Parser(String strJson);
	public native static boolean GetBoolean(int jsonptr, String strKey);
	public native static int GetInt(int jsonptr, String strKey);
	public native static double GetDouble(int jsonptr, String strKey);
	public native static String GetString(int jsonptr, String strKey);
	public native static int GetObject(int jsonptr, String strKey);
	public native static int GetArray(int jsonptr, String strKey);
	public native static int GetArrayLen(int arrayptr);
	public native static int GetArrayIdx(int arrayptr, int idx);
	public native static int GetType(int jsonptr);
	public native static int Free(int jsonptr);

	public static final int JSONTYPE_UNKNOWN = -1;
	public static final int JSONTYPE_NULL = 0;
	public static final int JSONTYPE_BOOLEAN = 1;
	public static final int JSONTYPE_INT = 2;
	public static final int JSONTYPE_OBJECT = 3;
	public static final int JSONTYPE_ARRAY = 4;
	public static final int JSONTYPE_STRING = 5;
}
