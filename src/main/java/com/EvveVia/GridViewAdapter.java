/*
 * Shows a list of strings as grid cells, each a label with an icon. The one cell whose position
 * equals the selected index gets red text and the green icon, and every other cell gets dark text
 * and the grey icon. refreshData swaps the whole list and asks the grid to redraw. setSel only
 * stores the index, so the highlight moves on the next redraw.
 */
package com.EvveVia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallanor.sparklehome.R;

import java.util.ArrayList;

public class GridViewAdapter  extends BaseAdapter{
	
	Context mContext;
	ArrayList<String> mMenuItemData;
	LayoutInflater mLayoutInflater;
	/**
	 * Position of the highlighted cell. It starts at 0, so the first cell is highlighted until
	 * setSel is called, and an index outside the list highlights no cell.
	 */
	int nIndex = 0;

	public GridViewAdapter(Context context, ArrayList<String> menuItemData){
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		mMenuItemData = menuItemData;
	}
	
	public void refreshData(ArrayList<String> menuItemData){
		mMenuItemData = menuItemData;
		notifyDataSetChanged();
	}
	
	public void setSel(int nValue){
		nIndex = nValue;
	}

	@Override
	public int getCount() {
		return mMenuItemData.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the string, so callers read the label from
		// mMenuItemData.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as it is, so text, colour and icon are all set below on every
		// call to overwrite what it showed for another position.
		if(convertView == null){
			convertView = mLayoutInflater.inflate(R.layout.search_menu_item, null);
		}
		TextView textView = (TextView)convertView.findViewById(R.id.textview);
		ImageView imgView = (ImageView)convertView.findViewById(R.id.imageview);
		textView.setText(mMenuItemData.get(position));
		
		// For example, after setSel(2), position 2 gets red text and icon_green, while positions
		// 0, 1 and 3 onward get the dark colour and icon_grey.
		if(nIndex == position){
			textView.setTextColor(0xffff0000);
			imgView.setBackgroundResource(R.drawable.icon_green);
		}else{
			textView.setTextColor(0xff03111a);
			imgView.setBackgroundResource(R.drawable.icon_grey);
		}
		
		return convertView;
	}

}
