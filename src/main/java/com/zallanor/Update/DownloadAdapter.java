/*
 * Binds each UpdateDownloadItem to a row that shows its save path, formatted size, percent bar and
 * a status icon. It reads straight from the list passed in, so the owner changes that list and
 * calls notifyDataSetChanged to refresh. setIndex marks one row whose text is set selected so it
 * can scroll as a marquee.
 */
package com.zallanor.Update;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallanor.Common.UpdateDownloadItem;
import com.zallanor.Common.WFile;
import com.zallanor.sparklehome.R;

import java.util.List;

public class DownloadAdapter extends ArrayAdapter 
{
	private LayoutInflater mInflater; 		
	/**
	 * The same list object given to the superclass; getCount and getItem read this reference.
	 */
	private List<UpdateDownloadItem> mdownlist = null;																		
	private Context con;
	/**
	 * Position of the selected row; it starts at 0, so the first row is selected until a row is
	 * tapped.
	 */
	private int index = 0;
	
	static class ViewHolder
	{ 
		TextView  textView;
		TextView  sizeView;
		TextView  percentView;
		ProgressBar proBar;
		ImageView  imageView;
	} 
	
	public DownloadAdapter(Context context, int textViewResourceId, List objects) 
	{
		super(context, textViewResourceId, objects); 
		con = context;
		mInflater = LayoutInflater.from(context);
		mdownlist = objects;
	}
	
	public void setIndex(int selected) 
	{ 
		index = selected; 
	}  
	
	@Override 
	public int getCount() {         // 得到item的总数 
		return mdownlist.size(); 
	} 

	@Override 
	public Object getItem(int position) { //得到item的内容 
		return mdownlist.get(position);
	} 

	@Override 
	public long getItemId(int position) {  //得到item的id 
		return position;                  
	}  	

	@Override 
	public View getView(int position, View convertView, ViewGroup parent) { //得到item的View视图 
        
		View rowView = convertView;  

		// Inflates a row and caches its view lookups only for new rows; recycled rows reuse the
		// holder stored in their tag.
		if (null==convertView) {
			rowView = mInflater.inflate(R.layout.update_download_list, null); 	
			ViewHolder holder = new ViewHolder(); 
			holder.sizeView = (TextView)rowView.findViewById(R.id.SizeText);
			holder.textView  = (TextView)rowView.findViewById(R.id.ItemText);
			holder.imageView  = (ImageView)rowView.findViewById(R.id.download_state);
			holder.percentView  = (TextView)rowView.findViewById(R.id.ProText);
			holder.proBar  = (ProgressBar)rowView.findViewById(R.id.progressBar1);
			rowView.setTag(holder);  
		}  
		
		ViewHolder holder = (ViewHolder) rowView.getTag(); 
		
		final UpdateDownloadItem obj = mdownlist.get(position);  

        // A null item leaves a recycled row showing its previous contents.
        if(obj != null)
        {	
        	//跑马灯
			if (index == position)
			{
				holder.textView.setSelected(true);
			} 
			else 
			{
				holder.textView.setSelected(false);	
			}
			        	
        	//获取文件大小
        	
        	holder.sizeView.setText(WFile.FormatFileSize(obj.getFileSize()));
			holder.textView.setText(obj.getSavePath());
			
			//获取进度
			holder.proBar.setProgress(obj.getPercent()); 
		    holder.percentView.setText(obj.getPercent() + "%");
			
			//判断暂停或下载状态
			Resources  resources = con.getResources();
			int  szState     = obj.getDownloadState();
			Drawable btnDrawable = null;
			
			// Maps the MainActivity download states to icons; any other state clears the icon,
			// which also removes one left by a recycled row.
			switch (szState) { 
				case MainActivity.DOWNLOAD_STATUS_RUNNING: { 
					btnDrawable = resources.getDrawable(R.drawable.state_star); 	        	
					holder.imageView.setBackgroundDrawable(btnDrawable);
					break;  
				}
				case MainActivity.DOWNLOAD_STATUS_WAITING: { 
					btnDrawable = resources.getDrawable(R.drawable.state_waiting); 	        	
					holder.imageView.setBackgroundDrawable(btnDrawable);
					break;  
				}
				case MainActivity.DOWNLOAD_STATUS_PAUSE: { 
					btnDrawable = resources.getDrawable(R.drawable.state_pause); 	        	
					holder.imageView.setBackgroundDrawable(btnDrawable);
					
					break;  
				}
				case MainActivity.DOWNLOAD_STATUS_ERROR: { 
					btnDrawable = resources.getDrawable(R.drawable.state_error); 	        	
					holder.imageView.setBackgroundDrawable(btnDrawable);
					break;  
				}
				default:
					holder.imageView.setBackgroundDrawable(null);
					break;
			} 
        } 	
        
        return rowView;
    }
}
