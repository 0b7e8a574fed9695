/*
 * Holds settings as a serializable string map. add replaces any value under the same key, and get
 * returns null for a missing key. The entry, key and value views come straight from the map, so
 * removing through them changes the settings.
 */
package com.zallanor.Common;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** The shared settings ICommon keeps in settingInfo.sr: a map of keys to values. */
public class SettingInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private final HashMap<String, String> map = new HashMap<String, String>();

	public void add(String key, String value) {
		map.put(key, value);
	}

	public String get(String key) {
		return map.get(key);
	}

	public boolean contains(String key) {
		return map.containsKey(key);
	}

	public Set<Map.Entry<String, String>> getEntrys() {
		return map.entrySet();
	}

	public Set<String> getKeyset() {
		return map.keySet();
	}

	public Collection<String> getValueset() {
		return map.values();
	}
}
