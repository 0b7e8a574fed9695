/*
 * Supplies a grid with one cell per MenuInfoData entry, in list order. Each cell is inflated from
 * menu_item only when there is no old cell to reuse. The entry's imageId becomes the cell's icon
 * and its title the cell's text. The list is kept by reference, not copied.
 */
package com.EvveVia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.downloadDate.MenuInfoData;
import com.zallanor.sparklehome.R;

import java.util.List;

/** The MENU popup's grid: one cell (icon and title) per entry, in list order. */
public class MenuAdapter extends BaseAdapter {
	private final LayoutInflater mLayoutInflater;
	private final List<MenuInfoData> mMenuList;

	public MenuAdapter(Context context, List<MenuInfoData> menuList) {
		mLayoutInflater = LayoutInflater.from(context);
		mMenuList = menuList;
	}

	@Override
	public int getCount() {
		return mMenuList.size();
	}

	@Override
	public Object getItem(int position) {
		return mMenuList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids follow list order and change when entries move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused as it is; its icon and text are both overwritten below, so
		// nothing from its old entry stays.
		if (convertView == null)
			convertView = mLayoutInflater.inflate(R.layout.menu_item, null);
		MenuInfoData item = mMenuList.get(position);
		((ImageView) convertView.findViewById(R.id.mitem_image)).setImageResource(item.imageId);
		((TextView) convertView.findViewById(R.id.mitem_text)).setText(item.title);
		return convertView;
	}
}
