/*
 * Backs a list of downloadable items, drawing each row with the item's name, size, download state
 * and an add button, and for some file types a cover button. The state comes from itHasExist,
 * which looks up the item's ID in MainService's shared static lists of queued and finished
 * downloads. The add button, or an automatic one-item request flagged by listActivity.isDL_Action,
 * goes through addDownloadList. That method rewrites the URL, updates the database records and
 * appends the item to MainService.mloadList under MainService.ThreadObj. The cover button only
 * sends a broadcast carrying a remote and a local image path.
 */
package com.EvveVia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.downloadDate.SourceDate;
import com.fennelor.MainService;
import com.fennelor.MainTabActivity;
import com.fennelor.listActivity;
import com.zallanor.sparklehome.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SourceAdapter extends ArrayAdapter {
	private LayoutInflater mInflater;
	/**
	 * The same list handed to the superclass. The overrides below read it directly, so changes to
	 * the caller's list show up on the next redraw.
	 */
	private List<SourceDate> msourcelist;
	private Context con;

	class ViewHolder {
		TextView textView;
		TextView textView2;
		TextView textView3;
		
		Button btn;
		Button cover_btn;
	}
	
	public SourceAdapter (Context context, int textViewResourceId, List objects) {
		super(context, textViewResourceId, objects);
		con =context;
		mInflater =LayoutInflater.from(context);
		msourcelist =objects;
	}
	
	@Override
	public int getCount() {
		return msourcelist.size();
	}

	@Override
	public Object getItem(int pos) {
		return msourcelist.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}
	
	/**
	 * Returns 1 if the item's ID is in the active download list, 3 if it is in the finished list
	 * and its name ends in "zip", 2 if it is finished with any other extension, and 0 otherwise.
	 * Any exception, including a bad pos, is swallowed and leaves 0.
	 */
	public int itHasExist(int pos)
	{
		int nResult =0;
		
		try {
			// Scans copies rather than the shared service lists themselves, so the loops run over
			// a fixed set of entries.
			ArrayList <SourceDate> mloadlist =new ArrayList <SourceDate> ();
			ArrayList <SourceDate> mloadedlist =new ArrayList <SourceDate> ();
			
			mloadlist.clear();
			mloadedlist.clear();
			
			mloadlist.addAll(MainService.mloadList);
			mloadedlist.addAll(MainService.mloadedList);
			
			Iterator <SourceDate> loaditer =mloadlist.iterator();
			Iterator <SourceDate> loadediter =mloadedlist.iterator();
			
			while (loaditer.hasNext()) {
				SourceDate elem =loaditer.next();
				
				if (msourcelist.get(pos).getID() ==elem.getID()) {
					nResult =1;//正在下载
					return nResult;
				}
			}//while (loaditer.hasNext())
			
			while (loadediter.hasNext()) {
				SourceDate elem =loadediter.next();
				
				if (msourcelist.get(pos).getID() ==elem.getID()) {
					if (MainService.getFileExt(elem.getName()).equals("zip"))
						nResult =3;
					else
						nResult =2;//已下载
					return nResult;
				}
			}//while (loadediter.hasNext())
		}
		catch (Exception e) {
		}
		
		// Results 0 and 3 both reset the item's progress, state and download ID, so a finished zip
		// shows as fresh and can be queued again. The size check guards the get.
		if (nResult !=1 && nResult !=2 && pos < msourcelist.size()) {
			SourceDate elem =msourcelist.get(pos);
			elem.setPercent(0);
			elem.setLoadState(MainService.DOWNLOAD_STATUS_WAITING);
			elem.setDownloadID(MainService.DOWNLOAD_INIT_ID);
		}
		
		return nResult;
	}
	
	/**
	 * Queues obj for download if free space allows. A free size of 0 or less counts as unknown and
	 * lets the download go ahead. For example, 500 bytes free and a file size of 800 shows the
	 * error dialog instead.
	 */
	public void addDownloadList (final ViewHolder holder, final SourceDate obj,
			int pos)
	{
		 long FSize =MainService.getFolderFreeSize(new File(MainService.strSdcard));
		 long nSize =obj.getFilesize();
			
		if (FSize <=0 || nSize <=FSize) {
			// 判断存在已完成的名字一样就删除已完成下载
			String tmpName = obj.getName();
			int len =MainService.mloadedList.size();
			// Removes only the first finished entry with the same name. The break keeps the loop
			// from reading past the shortened list.
			for (int i = 0; i < len; i++) {
				String iName = MainService.mloadedList.get(i).getName();
				if (tmpName.equals(iName)) {
					// 删除已经完成下载并显示的文件
					MainService.mloadedList.remove(i);
					MainService.SendUpdateItemMsg();
					break;
				}
			}

			obj.setSelected(false);

			String mHostName = MainService.getHostName(); // 服务器地址
			String localUrl = obj.getUrl(); // 下载路径

			if (!mHostName.equals(""))
				if (localUrl.indexOf(mHostName) > -1) {
					// replaceAll reads mHostName as a regular expression. The record written below
					// uses this rewritten URL, or the original URL when the host is empty or
					// absent.
					localUrl = localUrl.replaceAll(mHostName, MainService.getBestURL());
					obj.setUrl(localUrl);
				}

			String tmpPath = obj.getSavepath() + obj.getName() + ".tmp";

			// 删除数据库中已完成记录及旧的下载任务
			MainService.deleteDb("Tcomplete", obj.getID(), obj.getName());
			MainService.removeDownloadByPath(obj.getUrl() + obj.getName(),
					tmpPath);

			// 写入下载记录
			MainService.insertDb("Tdownload", obj.getID(), localUrl,
					obj.getName(), obj.getSavepath(), obj.getFilesize() + "",
					obj.getMD5(), obj.getDownloadID(), obj.getModifydate());

			obj.setLoadState(MainService.DOWNLOAD_STATUS_WAITING);
			// The shared queue is appended under the service's lock object.
			synchronized (MainService.ThreadObj) {
				MainService.mloadList.add(obj);
			}

			// The toast names the item at pos rather than obj. The automatic path passes 0, which
			// is the only item there.
			MainService.ShowToast(con, "添加文件'" + msourcelist.get(pos).getName()
					+ "'到下载列表");
			// After the add above, itHasExist now returns 1, so the row switches to its
			// in-progress labels.
			setHolderTitle(holder, pos);

			MainService.SendUpdateItemMsg();
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(con);
			builder.setTitle("错误:");
			builder.setMessage("磁盘空间不足,无法下载!");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}
	
	/**
	 * Strips the text after the last dot, so "math.hzdu" gives "math". A name whose only dot is
	 * its first character, or that has no dot, is returned whole.
	 */
	public String getFileTitle (String szFilePath) {
		if (szFilePath.isEmpty())
			return "";
		
		int szSubIndex =szFilePath.lastIndexOf(".");
		
		if (szSubIndex > 0)
			return szFilePath.substring(0, szSubIndex);
		else
			return szFilePath;
	}
	
	/**
	 * Returns the text after the last dot, so "a.b.zip" gives "zip". With no usable dot it returns
	 * the whole name, not an empty string, so "readme" gives "readme".
	 */
	public String getFileExt (String szFileName) {
		if (szFileName.isEmpty())
			return "";
		
		int szSubIndex =szFileName.lastIndexOf(".");
		
		if (szSubIndex > 0)
			return szFileName.substring(szSubIndex+1, szFileName.length());
		else
			return szFileName;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView =convertView;
		int maxSize =msourcelist.size();

		// Recycled rows keep their ViewHolder in the tag, so child lookups happen only once per
		// inflated row.
		if (rowView ==null) {
			rowView =mInflater.inflate(R.layout.source_list, null);
			holder =new ViewHolder();
            holder.textView =(TextView)rowView.findViewById(R.id.SourceItemText);    
            holder.textView2 =(TextView)rowView.findViewById(R.id.SourceItemText2);
            holder.textView3 =(TextView)rowView.findViewById(R.id.SourceItemText3);
            holder.btn =(Button)rowView.findViewById(R.id.source_list_btn);
            holder.cover_btn =(Button)rowView.findViewById(R.id.source_cover_btn);
            rowView.setTag(holder);
		}
		else {
			holder =(ViewHolder)rowView.getTag();
		}
		
		if (position < maxSize) {
			final SourceDate obj =msourcelist.get(position);
			
			holder.textView.setText(obj.getName());

			final int pos =position;

			String ext =getFileExt(msourcelist.get(pos).getName()).toLowerCase();
			// The extension is lowercased before matching, so "HZDU" also shows the cover button.
			if (ext.equals("hzdu") || ext.equals("dzkb") || ext.equals("hztb"))
				holder.cover_btn.setVisibility(View.VISIBLE);
			else
				holder.cover_btn.setVisibility(View.INVISIBLE);//隐藏
			
			holder.cover_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String szFileName =msourcelist.get(pos).getName();
					// For "math.hzdu" this builds the item URL plus "math_HZDU.jpg" and then
					// applies the text replacement to the whole string.
					String CoverHttp =(msourcelist.get(pos).getUrl()
							+getFileTitle(szFileName)+"_"
							+getFileExt(szFileName).toUpperCase()
							+".jpg").replaceAll("bxb", "家教通封面");
					String LocalPath =msourcelist.get(pos).getSavepath().replaceAll("下载资料", "家教通学习平台/课本封面");
					
					// Doubled slashes are collapsed before the full file name is appended, giving
					// for example "math.hzdu.jpg".
					LocalPath =LocalPath.replaceAll("//", "/")+szFileName+".jpg";
					Intent it =new Intent("com.fennelor.showbookcover"
							);
					
					it.putExtra("http", CoverHttp);
					it.putExtra("local", LocalPath);
					con.sendBroadcast(it);
				}
			});
			
            final ViewHolder holder1 =holder;
			holder.btn.setOnClickListener(new View.OnClickListener() {
				
				public void onClick (View v) {
					int nre =itHasExist(pos);

					// Only results 1 and 2 block the click. A finished zip (3) can be queued
					// again.
					if (nre ==1 || nre ==2) {//文件已在列表中
						return;
					}
					
					// The check allows adding while the queue holds 20 or fewer items, so the
					// queue can reach 21.
					if (MainService.mloadList.size() <=20) {
						// 看本地是否存在此文件
						String savefile = obj.getSavepath() + obj.getName();
						File tmpfile = new File(savefile);
						if (tmpfile.exists()) {
							String localMD5 = MainService.GetFileMD5(savefile);
							// A local copy whose MD5 matches asks before downloading again. A
							// missing file or a different hash queues the item directly.
							if (localMD5.equals(obj.getMD5())) {
								AlertDialog.Builder builder = new AlertDialog.Builder(con);
								builder.setTitle("提示");
								builder.setIcon(R.drawable.icon_message);
								builder.setMessage("该文件已下载，是否重新下载");
								builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										addDownloadList(holder1, obj, pos);
									}
								});
								builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
								builder.create().show();
							}
							else {
								addDownloadList(holder1, obj, pos);
							}
						}
						else {
							addDownloadList(holder1, obj, pos);
						}
					}
					else {
						Toast.makeText(con, "下载列表文件过多,请稍后操作",
								Toast.LENGTH_SHORT).show();
					}
				}
			});
            
            setHolderTitle(holder, pos);
            holder.textView2.setText(msourcelist.get(pos).getFileSizeStr());
                
		    //只有一个资源时自动加入下载
            if (listActivity.isDL_Action
            		&&maxSize ==1) {
            	int nret =itHasExist(0);
    			switch (nret) {
            	case 1:
    				Toast.makeText(con, "文件'"+msourcelist.get(0).getName()+"'正在下载", Toast.LENGTH_SHORT).show();
    				MainTabActivity.sendBroadcastByString("com.fennelor.SourceDownload");
    				break;
    			case 2:
    				Toast.makeText(con, "文件'"+msourcelist.get(0).getName()+"'已下载", Toast.LENGTH_SHORT).show();
    				MainTabActivity.sendBroadcastByString("com.fennelor.SourceDownloaded");
    				break;
    			// Result 3, a finished zip, falls through here and is queued again, just like an
    			// item not yet downloaded.
    			default:
    				MainTabActivity.sendBroadcastByString("com.fennelor.SourceDownload");
    				addDownloadList(holder, obj, 0);
    				break;
    			}
    			
                listActivity.isDL_Action =false;
            }
            convertView =rowView;
		}
		
		return convertView;
	}
	
	/**
	 * Maps itHasExist results to labels. A result of 3 shows as already downloaded but keeps the
	 * add caption, matching the click handler that still allows it.
	 */
	private void setHolderTitle(ViewHolder holder, int pos) {
		int nRe =itHasExist(pos);
		 if (nRe ==1) {        	
	            holder.btn.setText("已添加");
	            holder.textView3.setText("正在下载");
	        }
	        else if (nRe ==2) {
	        	holder.btn.setText("已添加");
	            holder.textView3.setText("已下载");
	        }
	        else if (nRe ==3) {
	        	holder.btn.setText("添加");
	            holder.textView3.setText("已下载");
	        }
	        else {
	            holder.btn.setText("添加");
                holder.textView3.setText("未下载");
	        }
	}
}
