/*
 * Shows download entries with name, size, a state icon, a start/pause button, a checkbox and a
 * progress bar with percentage. Each bind picks the icon from the entry's load state and the
 * button label from its connect flag. Progress comes from the stored percent when MainService
 * reports the Android download core, otherwise from the size of the .tmp file. The button pauses a
 * running entry or resumes any other through MainService, then updates the entry's state and
 * clears its connect flag. The button is hidden when the Android core is in use and pausing is not
 * supported.
 */
package com.EvveVia;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.downloadDate.SourceDate;
import com.fennelor.MainService;
import com.zallanor.sparklehome.R;

import java.io.File;
import java.util.List;

public class LoadingAdapter extends ArrayAdapter {
	private LayoutInflater mInflater;
	private Context con;
	private List<SourceDate> mdownlist;
	private int index = 0;

	public LoadingAdapter(Context context, int textViewResourceId, List objects) {
		super(context, textViewResourceId, objects);
		con = context;
		mInflater = LayoutInflater.from(context);
		mdownlist = objects;
	}

	public void setIndex(int selected) {
		index = selected;
	}

	@Override
	public int getCount() {
		return mdownlist.size();
	}

	@Override
	public Object getItem(int position) {
		return mdownlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder = null;
		
		if (rowView == null) { 
			rowView = mInflater.inflate(R.layout.download_list, null);
			holder = new ViewHolder();
			holder.checkBox = (CheckBox) rowView
					.findViewById(R.id.ckb_download_file);
			holder.sizeView = (TextView) rowView.findViewById(R.id.SizeText);
			holder.textView = (TextView) rowView.findViewById(R.id.ItemText);
			holder.imageView = (ImageView) rowView.findViewById(R.id.download_state);
			holder.percentView = (TextView) rowView.findViewById(R.id.ProText);
			holder.proBar = (ProgressBar) rowView.findViewById(R.id.progressBar1);
			holder.btn = (Button) rowView.findViewById(R.id.down_list_btn);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		
		// Rows whose position is not below MainService.mloadList's size are returned without being
		// filled, so a recycled view keeps its earlier contents.
		if(position<MainService.mloadList.size())
		{
		final SourceDate obj = mdownlist.get(position);
		// A null entry likewise returns the row unfilled.
		if(obj==null)
			return rowView;
		if (index == position) {
			holder.textView.setSelected(true);
		} else {
			holder.textView.setSelected(false);
		}
		holder.sizeView.setText(obj.getFileSizeStr());
		holder.textView.setText(obj.getName());
		Resources resources =con.getResources();
		Drawable btnDrawable;
		// Only these four states set an icon; any other state leaves whatever icon the row already
		// had.
		if(obj.getLoadState()==MainService.DOWNLOAD_STATUS_ERROR)
		{
			btnDrawable =resources.getDrawable(R.drawable. state_error);
			holder.imageView.setBackgroundDrawable(btnDrawable);
		}else if(obj.getLoadState()==MainService.DOWNLOAD_STATUS_RUNNING)
		{
			btnDrawable =resources.getDrawable(R.drawable. state_star);
			holder.imageView.setBackgroundDrawable(btnDrawable);
		}else if(obj.getLoadState()==MainService.DOWNLOAD_STATUS_WAITING)
		{
			btnDrawable =resources.getDrawable(R.drawable. state_waiting);
			holder.imageView.setBackgroundDrawable(btnDrawable);
		}else if(obj.getLoadState()==MainService.DOWNLOAD_STATUS_PAUSE)
		{
			btnDrawable =resources.getDrawable(R.drawable. state_pause);
			holder.imageView.setBackgroundDrawable(btnDrawable);
		}
		
		final int pos = position;
		boolean isShowPauseStar=true;
		// For example, the core flag true with DOWNLOAD_SUPPORT_PAUSE false hides the button;
		// every other combination attaches the click listener instead.
		if(MainService.getDownLoadAndroidCore()&&(!MainService.DOWNLOAD_SUPPORT_PAUSE))
			isShowPauseStar=false;
		if(!isShowPauseStar)
			holder.btn.setVisibility(View.GONE);
		else{
			holder.btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Error, waiting, pause and any other non-running state all lead to a resume;
					// the new label appears only on the next bind, since both branches set connect
					// to false.
					if(obj.getLoadState()!=MainService.DOWNLOAD_STATUS_RUNNING)
					{
						 MainService.ResumeDownloadByID(obj.getDownloadID());									
						MainService.ShowToast(con,"开始下载" + obj.getName());
						 obj.setConnect(false);
						 obj.setLoadState(MainService.DOWNLOAD_STATUS_RUNNING);
					}
					else {
						MainService.ShowToast(con, "暂停下载" + obj.getName());
						// Pause takes the name with ".tmp" appended together with the download ID,
						// while resume needs only the ID.
						MainService.PauseDownloadByID(obj.getName()+".tmp",obj.getDownloadID());
						obj.setConnect(false);
						 obj.setLoadState(MainService.DOWNLOAD_STATUS_PAUSE);
					}

				}

			});
		}
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				
				// Checked again at click time, because the list may have shrunk since the row was
				// bound.
				if(pos<mdownlist.size())
					mdownlist.get(pos).setSelected(isChecked);
			}
		});
		
		
		
		// The labels mean "pause" when connected and "start" otherwise.
		if(obj.getConnect())
			holder.btn.setText("暂停");
		else
			holder.btn.setText("开始");
		// Set after the listener is attached, so a changed state writes the same value back to the
		// entry.
		holder.checkBox.setChecked(obj.getSelected());
		if(MainService.getDownLoadAndroidCore())
		{
			// With the Android core the entry's own percent is used; for example 40 sets the bar
			// to 40 and the text to "40%".
			int DPos=obj.getPercent();
			holder.proBar.setProgress(DPos);
	        holder.percentView.setText(DPos + "%");
		}else{
		// progress is taken from the size of the partial .tmp file
		File mfile=new File(obj.getSavepath()+obj.getName()+".tmp");
		if(mfile.exists())
		{
			long nlen=mfile.length();
			// For example, 2,500 bytes of a 10,000-byte file shows 25%; 0% while the size is unknown.
			int n=obj.getFilesize()>0?(int)(float)(nlen*100/obj.getFilesize()):0;
			holder.proBar.setProgress(n);
	        holder.percentView.setText(n + "%");
			
		}else{
			// No .tmp file yet: the bar resets to zero and the percentage text is cleared.
			holder.proBar.setProgress(0);
	        holder.percentView.setText("");
		} 
		}
		}
		return rowView;
	}
 
	class ViewHolder {

		TextView textView;
		TextView sizeView;
		TextView percentView;
		Button btn;
		ImageView imageView;
		CheckBox checkBox;
		ProgressBar proBar;
	}
}
