/*
 * Builds a new list of the three entries on every call, so a caller may change it freely.
 */
package com.downloadDate;

import com.zallanor.sparklehome.R;

import java.util.ArrayList;
import java.util.List;

/** The MENU popup's entries, by the ids the screens act on: 1 network, 4 home, 5 exit. */
public class MenuUtilData {
	public static List<MenuInfoData> getMenuList() {
		List<MenuInfoData> list = new ArrayList<MenuInfoData>();
		// Ids 2 and 3 are skipped; screens act on the id, not on the position in the list.
		list.add(new MenuInfoData(1, "网络设置", R.drawable.icon_settings));
		list.add(new MenuInfoData(4, "学习系统", R.drawable.icon));
		list.add(new MenuInfoData(5, "退出", R.drawable.close));
		return list;
	}
}
