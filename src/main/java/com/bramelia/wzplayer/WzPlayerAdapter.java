/*
 * Backs a list view with a list of WzPlayerItemInfo entries: the count and each item come straight
 * from the list given to the constructor, and the row position doubles as the item id.
 */
package com.bramelia.wzplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class WzPlayerAdapter extends BaseAdapter {

	private LayoutInflater m_inflater	= null;
	private List<WzPlayerItemInfo> m_iteminfoList = null;
	
	/**
	 * The list is held by reference, so later changes to it show up in getCount and getItem.
	 */
	public WzPlayerAdapter(Context context,List<WzPlayerItemInfo> infolist){
		m_iteminfoList = infolist;
		m_inflater = LayoutInflater.from(context);
	}

	public int getCount() {

		return m_iteminfoList.size();
	}

	public Object getItem(int pos) {

		return m_iteminfoList.get(pos);
	}

	public long getItemId(int position) {

		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {


		return null;
	}
	
	private class ViewHolder {
		ImageView  icon;
		TextView   title;
		TextView   filesize;
	}
}
