package com.zallanor.sparklehome;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class SystemInfo {
	public static final int project = 0;
	public static final String DfilePath = "/sdcard/Android/data/com.zallanor.sparklehome/files/";
	public static final String update = "/data/data/com.zallanor.sparklehome/update.txt";
	public static String SysPath = "/system/bbin/";
	private static float VERSION = 0.5f;
	private static List<Version> list = new ArrayList<Version>();
	private static Istate icallback = null;
	private static Version dversion = null;
	public static long did = -1;
	static DownState tmpstate = null;
	static DownloadCompleteReceiver receiver = new DownloadCompleteReceiver();
    private static Context mcontext = null;

	public static float getVersion() {
		return VERSION;
	}
	
	static DownloadManager downloadManager = null;
	
    private static void init(Context context) {
		SysPath = "/data/data/com.zallanor.sparklehome/";
		if(downloadManager == null)
		downloadManager = (DownloadManager) context.getSystemService("download");		
    }
	
	public static void download(Context context,String url) {		
		File f = new File(DfilePath);
		f.mkdirs();
		f = new File(DfilePath + "update.zip");
		f.delete();
		init(context);
		Uri uri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setVisibleInDownloadsUi(false); 
        request.setShowRunningNotification(false);
		request.setDestinationInExternalFilesDir(context, null, "update.zip");
		did = downloadManager.enqueue(request);
		Addlistener(context);
	}
	
	public static void Addlistener(Context context) {
		removeListener();
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		context.registerReceiver(receiver,filter);
		mcontext = context;
	}
	
    public static void removeListener() {
        if (mcontext != null) {
            try {
                mcontext.unregisterReceiver(receiver);
            } catch (Exception ix) {
            }
            mcontext = null;
        }
    }

	private static void startdownload(Context context,Version v) {
		dversion = v;
		File f = new File(update);
		download(context, v.url);
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(f));
			out.write(dversion.version + "\n");
			out.write(dversion.url + "\n");
			out.write(dversion.md5 + "\n");
			out.write(did + "\n");
			out.flush();
			out.close();
		} catch(Exception x) {}
	}

	public static void downloadbase(Context context) {
		Version v = null;
		int i = 0;
		int len = list.size();
		for(i=0;i<len;i++) {
			if(v == null) {
				v = list.get(i);
			} else {
				if(v.version > list.get(i).version) {
					v = list.get(i);
				}
			}						
		}	
		if(v != null) {
			startdownload(context,v);
		}
	}
	
	public static void downloadupdate(Context context) {
		Version v = null;
		int i = 0;
		int len = list.size();
		for(i=0;i<len;i++) {
			if(v == null) {
				v = list.get(i);
			} else {
				if(v.version < list.get(i).version) {
					v = list.get(i);
				}
			}						
		}
		if(v != null) {
			startdownload(context,v);
		}
	}
	
	public static void loadInfo(Istate callback) {
		if(dversion != null) {
			callback.state(1, 1);
		} else {
			if(list.isEmpty()) {
				icallback = callback;
				new Thread(new Info()).start();
				
			} else {
				if(callback != null) {
					int i = 0;
					int len = list.size();
					for(i=0;i<len;i++) {
						if(VERSION < list.get(i).version) {
							callback.state(2, 1);
							return;
						}
					}
					callback.state(0, 1);
				}
			}
		}
	}

	public static DownState query(Context context) {
		DownState ret = null;
		DownloadManager.Query query = new DownloadManager.Query();
		if(did > -1)
		query.setFilterById(did);
		init(context);
		if(downloadManager == null) return ret;
		Cursor cursor = downloadManager.query(query);
		if(cursor != null) {
			while(cursor.moveToNext()) {
				int state = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
				String filename = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
				// Without a known id, stale update downloads are dropped
				if(did == -1 && filename != null && filename.contains(DfilePath + "update.zip")) {
					long sid = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
					downloadManager.remove(sid);
					continue;
				}
				if(did > -1) {
					long sid = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
					if(did > -1 && sid != did) {
						continue;
					}
					did = sid;
				} else {
					continue;
				}
				ret = new DownState(state,
				cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
				cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
				if (ret.total > 0 && ret.loadsize > 0) {
					tmpstate = ret;
				} else if (tmpstate != null) {
					ret = tmpstate;
				}
				if (ret.total < 1) {
					ret.total = 1;
					ret.loadsize = 0;
				} else if (ret.loadsize < 0) {
					ret.loadsize = 0;
				}
				break;
			}
			cursor.close();
			// Restart the download unless it is pending, paused, finished or running
			if(did > -1 && (ret == null || (ret.state != DownloadManager.STATUS_PAUSED && ret.state != DownloadManager.STATUS_PENDING
				&& ret.state != DownloadManager.STATUS_SUCCESSFUL && ret.state != DownloadManager.STATUS_RUNNING))) {
				downloadManager.remove(did);
				startdownload(context,dversion);
			}
		}
		return ret;
	}
	
	public static void deleteDown() {
		File f = new File(update);
		f.delete();
		f = new File(DfilePath + "update.zip");
		if(did > -1) {
			downloadManager.remove(did);
		}
		did = -1;
	}	
	
	public static int setup(Context context) {
		if(!unpackrunning) {
			File f = new File(DfilePath + "update.zip");
			Version v = null;
			if(dversion == null) {
				v = new Version("0","",null);
			} else {
				v = dversion;
			}
			mcontext = context;
			try {
				if(f.exists()) {
					int ret = ApkManager.checkMd5(f.getAbsolutePath(),v.md5);
					if(1 != ret) {
						deleteDown();
						Toast.makeText(context,"更新包出错。",Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent("com.unpack.process");
						context.sendBroadcast(intent);
						unpackrunning = true;
						new Thread(new Unpack(f)).start();
						Toast.makeText(context,"正在解包，请耐心等待。。。",Toast.LENGTH_LONG).show();
						return 1;
					}
				} else {
					return 2;
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return 0;
	}
	
	public static boolean unpackrunning = false;
	static class Unpack implements Runnable {
		File f;
		public Unpack(File f) {
			this.f = f;			
		}
		public void run() {
			Version v = null;
			if(dversion == null) {
				v = new Version("0","",null);
			} else {
				v = dversion;
			}
			List<String> entries = new ArrayList<String>(); // only the package's own APKs are offered
			try {
				ZipFile zf = new ZipFile(f, "gbk");
				for (Enumeration<?> e = zf.getEntries(); e.hasMoreElements();)
					entries.add(((ZipEntry) e.nextElement()).getName());
				zf.close();
			} catch(Exception xe) { xe.printStackTrace(); }
			Lzip.unpack(f.getAbsolutePath(),"/sdcard/");
			try {
				f = new File(SysPath + "version.txt");
				BufferedWriter out = new BufferedWriter(new FileWriter(f));
				out.write(v.version + "\n");
				out.flush();
				out.close();
			} catch(Exception xe) { xe.printStackTrace(); }
			VERSION = v.version;
			deleteDown();
			f = new File("/sdcard/apk/");
			File T = null;
			int len = 0;
			File[] flist = null;
			if(f != null) {
				flist = f.listFiles();
				if(flist != null) {
					len = flist.length;
				}
			}
			if(f != null && len > 0) {
				for(File T1 : flist) {
					T = T1;
					if(T.getName().endsWith(".apk") && entries.contains("apk/" + T.getName())) {
						File newfile = new File("/sdcard/sparkle.apk");
						T.renameTo(newfile);
						mcontext.getPackageManager();
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(newfile),
								"application/vnd.android.package-archive");
						mcontext.startActivity(intent);
						unpackrunning = false;
						return;
					}
				}
			}
			 unpackrunning = false;
			 Intent intent = new Intent("com.hide.process");
			 mcontext.sendBroadcast(intent);
		}
	}	
	
	public static int checkUpdated(Context context) {
		init(context);
		int ret = 0;
		File f = new File(update);
		String verstr = null;
		String urlstr = null;
		String md5str = null;
		String sid = null;
		try {
			if(f.exists()) {
				BufferedReader read = new BufferedReader(new FileReader(f));
				verstr = read.readLine();
				urlstr = read.readLine();
				md5str = read.readLine();
				if(verstr != null && urlstr != null && md5str != null) {
				dversion = new Version(verstr,urlstr,md5str);
				}
				sid = read.readLine();
				if(sid != null && sid.length() > 0) {
					did = Integer.parseInt(sid,10);
				}
				read.close();
				ret = 1;
				DownState dstate = query(context);
                if (dstate != null && dstate.state == DownloadManager.STATUS_SUCCESSFUL) {
                    File f1 = new File(DfilePath + "update.zip");
                    if (!f1.exists()) {
                        deleteDown();
                        dversion = null;
                        ret = 0;
                    }
                }
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		f = new File(SysPath + "version.txt");
		if(f.exists()) {
			try {
				BufferedReader read = new BufferedReader(new FileReader(f));
				verstr = read.readLine();
				VERSION = Float.parseFloat(verstr);
				read.close();
			} catch(Exception ex) { }
		}
				
		
		return ret;
	}
	
	static class Info implements Runnable {
		public Info() {
			
		}
		public void run() {
			try {
				URL Url;
				Url = new URL("http://www.updates.example/config/update.txt");
				HttpURLConnection HttpConn = (HttpURLConnection) Url.openConnection();
				if (HttpConn.getResponseCode() == 200) {
					InputStream in = HttpConn.getInputStream();
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(in));
					String line = "";
					int isupdate = 0;
					while (line != null) {
						line = bufferedReader.readLine();
						if (line != null && line.length() > 10) {
							String[] parts = line.split(";url:");
							String v = parts[0].substring(2);
							parts = parts[1].split(";md5:");
							Version vs = new Version(v,parts[0],parts[1]);
							if(vs.version > VERSION) {
								isupdate = 2;
							}
							list.add(vs);
						}
					}
					bufferedReader.close();
					in.close();
					if(icallback != null) {
						icallback.state(isupdate,1);
					}
				}
			} catch (Exception e) {

			}
		}
	}	

}
