/*
 * Builds list rows from its own copy of OptionItem objects. Each row is inflated once, and its
 * views are cached in the row's tag through ResOptionItem. A row's text background is highlighted
 * when the item's key equals OptionItemKey. Because that key is static, all adapters share it, and
 * the constructor without a key leaves whatever value was last set.
 */
package com.zallanor.camera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallanor.sparklehome.R;

import java.util.ArrayList;
import java.util.List;

public class OptionAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private List<OptionItem> mOptionList = new ArrayList<OptionItem>();
	private static String OptionItemKey = "";
	public  OptionAdapter(Context mContext,String mKey, List<OptionItem> mList){
		OptionItemKey = mKey;
		InitAdpater(mContext,mList);		
	}
	public  OptionAdapter(Context mContext, List<OptionItem> mList) {
        InitAdpater(mContext,mList);
	}
	
	/**
	 * Clears the copy and then adds all of mList, so a second call replaces the contents instead
	 * of appending to them. A null or empty mList leaves the adapter with no rows.
	 */
	public void InitAdpater(Context mContext,List<OptionItem> mList){
		mInflater = LayoutInflater.from(mContext);
		if (mOptionList != null) {
			mOptionList.clear();
		}

		if (mList != null) {
			if (mList.size() > 0) {
				mOptionList.addAll(mList);
			}
		}
	}
	
	@Override
	public int getCount() {
		if (ManagerList.CheckListIsEmpty(mOptionList)) {
			return 0;
		}

		return mOptionList.size();
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	/**
	 * A recycled convertView already holds its ResOptionItem in its tag, so only the first use of
	 * a view inflates the layout and looks up its children.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ResOptionItem ROI;
		if (convertView == null) {
			ROI = new ResOptionItem();
			convertView = mInflater.inflate(R.layout.camera_optionitem_view,
					null);

			ROI.OptionImgView = (ImageView) convertView
					.findViewById(R.id.option_item_icon_imgview);
			ROI.OptionTextView = (TextView) convertView
					.findViewById(R.id.option_item_title_text);

			convertView.setTag(ROI);
		} else {
			ROI = (ResOptionItem) convertView.getTag();
		}

		int BRId = mOptionList.get(position).getItemIcon();
		String mKey = mOptionList.get(position).getItemKey();
		// -1 is OptionItem's default icon ID and here means no icon. The icon view is set to GONE
		// so it takes no space in the row.
		if (BRId != -1) {
			ROI.OptionImgView.setBackgroundResource(BRId);
			ROI.OptionImgView.setVisibility(View.VISIBLE);
		} else {
			ROI.OptionImgView.setVisibility(View.GONE);
		}
		// A null item key would throw here, because equals is called on the item's key.
		if(mKey.equals(OptionItemKey)){
			ROI.OptionTextView.setBackgroundResource(R.drawable.option_background_press);
		}else{
			ROI.OptionTextView
			.setBackgroundResource(R.drawable.option_background_normal);
		}
		ROI.OptionTextView.setText(mOptionList.get(position).getItemTitle()
				.toString());

		return convertView;
	}
}
