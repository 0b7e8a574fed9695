/*
 * Renders ListItemData rows, each showing the item's outline title in a row inflated from
 * tree_list. Count, items and row contents all come from the list handed to the constructor. Each
 * row's views are cached in a ViewHolder stored as the row's tag.
 */
package com.EvveVia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.downloadDate.ListItemData;
import com.zallanor.sparklehome.R;

import java.util.List;

public class ListAdapter extends ArrayAdapter {
	private LayoutInflater mInflater;
	private Context con;
	private List<ListItemData> mitemlist;

	public ListAdapter(Context context, int textViewResourceId, List objects) {
		super(context, textViewResourceId, objects);
		con = context;
		mInflater = LayoutInflater.from(context);
		// The same list object is used for count, item and row lookups.
		mitemlist = objects;
	}

	@Override
	public int getCount() {
		return (mitemlist.size());
	}

	@Override
	public Object getItem(int position) {
		return mitemlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ListItemData obj = mitemlist.get(position);
		ViewHolder holder = null;
		// A new row is inflated and its views looked up once; a recycled row brings its holder
		// back through the tag, so only the text has to be set.
		if (rowView == null) {
			rowView = mInflater.inflate(R.layout.tree_list, null);
			holder = new ViewHolder();
			holder.textView = (TextView) rowView.findViewById(R.id.tree_text);
			holder.mor = (ImageView) rowView.findViewById(R.id.next_level);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		holder.textView.setText(obj.getOutlineTitle());
		return rowView;
	}

	/**
	 * Caches a row's views so findViewById runs only when the row is first inflated.
	 */
	class ViewHolder {

		TextView textView;
		ImageView mor;
	}
}
