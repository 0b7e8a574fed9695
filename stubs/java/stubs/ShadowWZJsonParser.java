// Stand-in for the JSON handles of libDownloadService (com.fennelor.WZJsonParser): each parsed
// value or element gets a handle, over fastjson.
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fennelor.WZJsonParser;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WZJsonParser.class)
public class ShadowWZJsonParser {
	private static final List<Object> handles = new ArrayList<>();

	private static synchronized int handle(Object value) {
		handles.add(value);
		return handles.size();
	}

	private static synchronized Object value(int handle) {
		return handle > 0 && handle <= handles.size() ? handles.get(handle - 1) : null;
	}

	/** A handle to the parsed JSON, or 0 when it isn't JSON. */
	@Implementation
	protected static int Parser(String json) {
		try {
			return handle(JSON.parse(json));
		} catch (Exception e) {
			return 0;
		}
	}

	@Implementation
	protected static int GetArrayLen(int array) {
		return value(array) instanceof JSONArray ? ((JSONArray) value(array)).size() : 0;
	}

	@Implementation
	protected static int GetArrayIdx(int array, int idx) {
		return handle(((JSONArray) value(array)).get(idx));
	}

	@Implementation
	protected static int GetInt(int object, String key) {
		return value(object) instanceof JSONObject ? ((JSONObject) value(object)).getIntValue(key) : 0;
	}

	/** The string at key, or "" when there is none. */
	@Implementation
	protected static String GetString(int object, String key) {
		String s = value(object) instanceof JSONObject ? ((JSONObject) value(object)).getString(key) : null;
		return s == null ? "" : s;
	}
}
