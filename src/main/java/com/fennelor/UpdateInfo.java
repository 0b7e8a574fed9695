/*
 * Shows a non-cancelable dialog with scrollable update notes fetched over HTTP. The text is cached
 * in a static field, so after one successful fetch later dialogs show it at once with the progress
 * bar hidden. Otherwise a receiver for the "com.updateinfo" action is registered and a worker
 * thread downloads the text, then broadcasts on success or failure. The receiver runs on the main
 * thread, fills the text view and hides the progress bar. dismiss() unregisters the receiver and
 * closes the dialog.
 */
package com.fennelor;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.zallanor.sparklehome.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateInfo
{
	AlertDialog ad;
	View closebtn;
	Context context;
	TextView infotxt;
	private static String info = null;
	View pro;
	private Receiver receiver = null;
	public UpdateInfo(Context context)
	{
		this.context = context;
		// The dialog is shown before its window content is replaced with the updateinfo layout,
		// and the views below are looked up in that layout.
		ad = new AlertDialog.Builder(context, R.style.Theme).create();
        ad.show();
        ad.setCancelable(false);
        Window window = ad.getWindow();
        window.setContentView(R.layout.updateinfo);
        
        infotxt = (TextView) window.findViewById(R.id.infotxt);
        infotxt.setMovementMethod(ScrollingMovementMethod.getInstance());
        
        closebtn = window.findViewById(R.id.closebtn);
        closebtn.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View arg0)
			{
				dismiss();
			}
		});
        pro = window.findViewById(R.id.progressBar1);
        // Cached text from an earlier fetch skips both the receiver and the network.
        if(info != null)
        {
        	pro.setVisibility(View.INVISIBLE);
        	setinfo(info);
        }else {
        	receiver = new Receiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.updateinfo");
            context.registerReceiver(receiver, intentFilter);
			new Thread(new Runnable()
			{	
				@Override
				public void run()
				{
					getinfo();
				}
			}).start();
		}
	}
	public void setinfo(String info)
	{
		infotxt.setText(info);
	}
	
	public void dismiss()
	{
		// Setting receiver to null after unregistering keeps a second dismiss() from unregistering
		// it twice.
		if (receiver != null)context.unregisterReceiver(receiver);
		receiver = null;
		ad.dismiss();
	}
	/**
	 * Runs on the worker thread and touches no views. It reads the body as GBK, ends each line
	 * with CRLF, stores the result in the static info and then broadcasts. On any exception it
	 * broadcasts the failure text as the "info" extra and leaves info unset.
	 */
	private void getinfo(){
    	URL Url;
    	HttpURLConnection HttpConn = null;
    	try {
			Url = new URL("http://203.0.113.10:8080/update/updateinfo.txt");
			HttpConn = (HttpURLConnection)Url.openConnection();
		    HttpConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:24.0) Gecko/20100101 Firefox/24.0");
		    HttpConn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		    HttpConn.setRequestProperty("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
		    HttpConn.setRequestProperty("Connection", "keep-alive");
		    // The response code is not checked. getInputStream throws for error statuses, and that
		    // lands in the catch block.
		    HttpConn.getResponseCode();
	        InputStream in = HttpConn.getInputStream();
	        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in,"GBK"));
	        StringBuffer temp = new StringBuffer();
	        String line = bufferedReader.readLine();
	        while (line != null) {
	            temp.append(line + "\r\n");
	            line = bufferedReader.readLine();
	        }
	        bufferedReader.close();
	        in.close();
	        info = temp.toString();
	        Intent m_intent = new Intent("com.updateinfo");
			context.sendBroadcast(m_intent);
		} catch (Exception ex) {
			 ex.printStackTrace();
			 context.sendBroadcast(new Intent("com.updateinfo").putExtra("info", "获取更新说明失败!"));
		} finally {
			if (HttpConn != null) HttpConn.disconnect();
		}
    }
	private class Receiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context arg0, Intent arg1)
		{
			String action = arg1.getAction();
			if(action.equals("com.updateinfo"))
			{
				// Prefers the cached text. The "info" extra is present only on the failure
				// broadcast.
				setinfo(info != null ? info : arg1.getStringExtra("info"));
				pro.setVisibility(View.INVISIBLE);
			}
		}	
	}
}
