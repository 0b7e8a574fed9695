/*
 * Lists SourceDate entries with name, size, a checkbox and a delete button, and marks the name
 * text of the row at the stored index as selected. The delete button opens a confirmation dialog
 * with a checkbox. Confirming removes the entry at that position from MainService.mloadedList and
 * its Tcomplete database record, optionally deletes the file on disk, then calls
 * MainService.SendUpdateItemMsg. Checkbox changes are written to the selected flag of the matching
 * entry in this adapter's list.
 */
package com.EvveVia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.downloadDate.SourceDate;
import com.fennelor.MainService;
import com.zallanor.sparklehome.R;

import java.io.File;
import java.util.List;

public class LoadedAdapter extends ArrayAdapter {
	private LayoutInflater mInflater;
	private Context con;
	private List<SourceDate> loadedList;
	private int index = 0;

	public LoadedAdapter(Context context, int textViewResourceId, List objects) {
		super(context, textViewResourceId, objects);
		con = context;
		mInflater = LayoutInflater.from(context);
		loadedList = objects;
	}

	public void setIndex(int selected) {
		index = selected;
	}

	@Override
	public int getCount() {
		return loadedList.size();
	}

	@Override
	public Object getItem(int position) {
		return loadedList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The confirm handler looks pos up in MainService.mloadedList rather than in loadedList, and
	 * the dialog's title and buttons read "prompt", "confirm" and "cancel".
	 */
	private void DeleteDialog(int pos)// 警告窗口
	{
		final  int pp=pos;
		View view =  LayoutInflater.from(con).inflate(R.layout.dialog_delfile,null);  
		final CheckBox delCBox=(CheckBox) view.findViewById(R.id.isCBox);
		AlertDialog.Builder builder = new AlertDialog.Builder(con);
		builder.setTitle("提示");
		builder.setIcon(R.drawable.icon_message);
		builder.setView(view);
		builder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int nCount=MainService.mloadedList.size();
						boolean delFile=delCBox.isChecked();
						// The size is read when confirm is pressed, so a position past the end
						// only closes the dialog. For example, with 3 entries and pp of 3, nothing
						// is deleted or sent.
						if(pp<nCount)
						{
							SourceDate delItem=MainService.mloadedList.get(pp);
							MainService.deleteDb("Tcomplete",delItem.getID(),delItem.getName());
							MainService.mloadedList.remove(delItem); 
							if(delFile)
							{
								// The save path and name are joined with no separator, so
								// getSavepath must already end with one for this to name the file.
								File localFile=new File(delItem.getSavepath()+delItem.getName());
								if(localFile.exists())
								{
									localFile.delete();
								}
							}
							// Sent only when an entry was actually removed.
							MainService.SendUpdateItemMsg();
						}
						
						dialog.dismiss();
					}
				});
		  builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){ 
		  
		
		  @Override
		  public void onClick(DialogInterface dialog, int which) { 
		  dialog.dismiss();
		  
		  }});
		  builder.create().show();
	}
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		final SourceDate obj = loadedList.get(position);
		ViewHolder holder = null;

		if (rowView == null) {
			rowView = mInflater.inflate(R.layout.loaded_list, null);
			holder = new ViewHolder();
			holder.checkBox = (CheckBox) rowView
					.findViewById(R.id.ckb_loaded_file);
			holder.sizeView = (TextView) rowView.findViewById(R.id.loadedSizeText);
			holder.textView = (TextView) rowView.findViewById(R.id.LoadedItemText);
			holder.btn = (Button) rowView.findViewById(R.id.loaded_list_btn);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		// Set on every bind because a recycled row keeps the previous row's selected state.
		if (index == position) {
			holder.textView.setSelected(true);
		} else {
			holder.textView.setSelected(false);
		}

		holder.sizeView.setText(obj.getFileSizeStr());
		holder.textView.setText(obj.getName());
		final int  pos=position;

		// Listeners are replaced on each bind, so a recycled row's button and checkbox act on the
		// current position, not the one it showed before.
		holder.btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DeleteDialog(pos);
			}

		});
		
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				loadedList.get(pos).setSelected(isChecked);
				String checkedItems = "The items checked:";
				int checkedItemcount = 0;
				for (int i = 0; i < loadedList.size(); i++) {
					if (loadedList.get(i).getSelected()) {
						checkedItems = checkedItems + i
								+ loadedList.get(i).getName() + "、";
						checkedItemcount++;
					}
				}
			}
		});
		// This runs after the new listener is attached, so if the state changes it fires that
		// listener, which writes the same value back to the entry.
		holder.checkBox.setChecked(loadedList.get(pos).getSelected());
		
		return rowView;
	}

	class ViewHolder {

		TextView textView;
		TextView sizeView;
		Button btn;
		CheckBox checkBox;
	}
}
