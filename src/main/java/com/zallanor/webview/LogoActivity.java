/*
 * Hosts a full-screen in-app browser: a WebView with a URL bar, back, forward, refresh and close
 * buttons and, depending on the launch mode, buttons that broadcast the current page for saving.
 * onCreate reads the start URL and mode from the intent extras, wires the views in initWebView,
 * registers a storage-removal receiver and loads the page. Every load goes through loadurl, which
 * runs LoadWebByURL from an AsyncTask. LoadWebByURL posts message 0 to the handler (show spinner,
 * mark page unloaded), and the chrome client posts message 1 at full progress (hide spinner,
 * update buttons and URL text, mark loaded).
 */
package com.zallanor.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallanor.scott.crash.CrashHandler;
import com.zallanor.sparklehome.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import belvatia.PluginBuilder;

public class LogoActivity extends Activity {

	private WebView webview = null;
	/**
	 * Spinner dialog shown on message 0 and hidden on message 1; it is created in initWebView, so
	 * it stays null until that runs.
	 */
	private ProgressDialog pd = null;
	/**
	 * Created once in initWebView; it receives 0 when a load starts and 1 when progress reaches
	 * 100.
	 */
	private Handler handler = null;

	// 历史记录回退 前进 刷新按钮
	private Button sumbit_btn = null;
	private Button close_btn = null;
	private Button save_history_btn = null;
	private Button save_label_btn = null;

	private Button go_back_btn = null;
	private Button go_forward_btn = null;
	private Button refresh_btn = null;

	private EditText inputurl_txt = null;

	/**
	 * Reference to this activity for use inside the anonymous listeners, the receiver and the exit
	 * timer task.
	 */
	private LogoActivity mThis = null;

	/**
	 * True only between a message 1 and the next message 0, that is, once the current page has
	 * fully loaded. The save buttons and SaveURLLabel check it.
	 */
	private boolean WBPLoaded = false;
	/**
	 * Launch mode from the "WebType" extra, 0 when absent. Mode 2 makes the URL field read-only
	 * and hides the submit button; modes 0 and 2 hide both save buttons.
	 */
	private int ShowType = 0;
	private List<String> backlist = new ArrayList<String>();
	private List<String> forwardlist = new ArrayList<String>();

	private int addListType = -1;

	/**
	 * Broadcast action that carries the saved page in the "URL" extra.
	 */
	public static final String MSG_WEBVIEW_SAVELABEL = "MSG_WEBVIEW_SAVELABEL";
	/**
	 * Broadcast action sent before closing when external storage goes away.
	 */
	public static final String MSG_WEBVIEW_UNMOUNTED = "MSG_WEBVIEW_UNMOUNTED";

	/**
	 * Set in AddBroadCastListener and cleared in RemoveBroadCastListener; null means no receiver
	 * is registered.
	 */
	BroadcastReceiver SDReceiver = null;

	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mThis = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.webview);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The plugin is optional; when it is absent the system UI call is skipped.
		if(PluginBuilder.Instance().plugin!=null)
		PluginBuilder.Instance().plugin.setSystemUIVisibility(
				4, getWindow().getDecorView(),
				(Activity) this);

		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());

		Bundle tmpBundle = getIntent().getExtras();
		String startUrl = null;
		if (tmpBundle != null) {
			startUrl = tmpBundle.getString("path");
			ShowType = tmpBundle.getInt("WebType");
		}
		// A missing "path" extra falls back to a fixed home page; either way the URL is normalised
		// by CheckIsHttp before loading.
		if (startUrl == null)
			startUrl = "http://www.homepage.example/";

		// Must run before loadurl, because LoadWebByURL posts to the handler, which is null until
		// initWebView creates it.
		initWebView(); // 初始化控件
		AddBroadCastListener();

		loadurl(CheckIsHttp(startUrl));
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onResume() {
		try {
			super.onResume();
		} catch (Exception e) {
			;
		}

		// Applied again on every resume, not only at creation.
		if(PluginBuilder.Instance().plugin!=null)
		PluginBuilder.Instance().plugin.setSystemUIVisibility(
				4, getWindow().getDecorView(),
				(Activity) this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isCanBack = false;
		// 返回键
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack(); // goBack()表示返回WebView的上一页面
			isCanBack = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			ConfirmExit(); // 退出页面
			isCanBack = true;
		}
		return isCanBack || super.onKeyDown(keyCode, event);
	}

	// 关闭控件
	public void ConfirmExit() {
		// Unregisters the storage receiver and hides the WebView. After 100 ms, on a Timer thread,
		// it dismisses the dialog and destroys the WebView. finish() sits in finally so the
		// activity closes even if a teardown call throws.
		if (webview != null) {
			RemoveBroadCastListener();

			webview.getSettings().setBuiltInZoomControls(true);
			webview.setVisibility(View.GONE);
			ViewConfiguration.getZoomControlsTimeout();
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					try {
						pd.cancel();
						pd.dismiss();
						webview.destroy();
						webview.destroyDrawingCache();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						mThis.finish();
					}

				}
			}, 100);

		} else {
			// A null WebView means initWebView never ran, so there is nothing to release.
			mThis.finish();
		}
	}

	private String CheckIsHttp(String szUrl) {
		String[] URL_Arr = { "http://", "https://", "file://" };
		int szCount = URL_Arr.length;
		int tCount = 0;
		String retUrl = szUrl;
		String showTxt = szUrl;
		for (int i = 0; i < szCount; i++) {
			// A prefix counts only at the very start of the string; a match later in the text is
			// treated as a miss.
			if (szUrl.indexOf(URL_Arr[i]) != 0) {
				tCount += 1;
				continue;
			} else {
				int subLen = URL_Arr[i].length();
				// 本地文件不显示地址
				if (i == 2)
					showTxt = "";
				else
					showTxt = szUrl.substring(subLen);
				break;
			}
		}

		// The default scheme is prepended only when every prefix missed.
		if (tCount == szCount)
			retUrl = URL_Arr[0] + szUrl;

		if (inputurl_txt != null)
			inputurl_txt.setText(showTxt);

		return retUrl;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {

		if (handler == null)
			handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					if (!Thread.currentThread().isInterrupted())
						switch (msg.what) {
						// A load has started: show the spinner, and treat the page as not loaded
						// until message 1 arrives.
						case 0:
							try {
								pd.show();
							} catch (Exception e) {
								e.printStackTrace();
							}
							WBPLoaded = false;
							break;
						case 1:
							// 更新后退 前进按钮状态
							try {
								pd.hide();
							} catch (Exception e) {
								e.printStackTrace();
							}
							// A button is dimmed to alpha 70/255 (about 0.27) when there is no
							// history in that direction, and is fully opaque otherwise.
							if (webview.canGoBack())
								go_back_btn.setAlpha(1.0f);
							else
								go_back_btn.setAlpha(70 / 255f);
							if (webview.canGoForward())
								go_forward_btn.setAlpha(1.0f);
							else
								go_forward_btn.setAlpha(70 / 255f);
							// Replaces the scheme-less text set by CheckIsHttp with the WebView's
							// full current URL.
							if (inputurl_txt != null)
								inputurl_txt.setText(webview.getUrl());
							WBPLoaded = true;
							break;
						}
					super.handleMessage(msg);
				}

			};

		// The WebView and dialog are configured only on the first call. Every later block has the
		// same null guard, so repeated calls add no duplicate listeners.
		if (webview == null) {
			webview = (WebView) findViewById(R.id.webView);
			webview.getSettings().setJavaScriptEnabled(true);
			webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			webview.getSettings().setLoadsImagesAutomatically(true);
			webview.getSettings().setAppCacheEnabled(true);
			webview.getSettings().setDomStorageEnabled(true);
			webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			webview.getSettings().setAppCacheMaxSize(1024 * 1024 * 10);
			webview.getSettings().setAllowFileAccess(true);
			// These two setters exist only from API 16 onward.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				webview.getSettings().setAllowFileAccessFromFileURLs(false);
				webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
			}
			webview.getSettings().setPluginState(WebSettings.PluginState.ON);
			webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(
					true);

			webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			webview.getSettings().setPluginsEnabled(true);
			webview.getSettings().setSupportZoom(true);
			webview.getSettings().setBuiltInZoomControls(true);

			// Every link navigation inside the page is routed through loadurl so the spinner and
			// loaded flag stay in step. Returning true stops the WebView from also loading the
			// link itself.
			webview.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					loadurl(url);
					return true;
				}

			});

			webview.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {

					// 页面加载完成
					if (progress == 100) {
						// Only completion matters; intermediate progress values send nothing.
						handler.sendEmptyMessage(1);
					}
					super.onProgressChanged(view, progress);
				}
			});

			// 加载数据中的对话框!
			pd = new ProgressDialog(this);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage("数据载入中，请稍候！");
		}

		if (inputurl_txt == null) {
			inputurl_txt = (EditText) findViewById(R.id.inputurl_txt);
			// In mode 2 the field only displays the current URL.
			if (ShowType == 2)
				inputurl_txt.setFocusable(false);
			else
				inputurl_txt
						.setOnEditorActionListener(new TextView.OnEditorActionListener() {

							@Override
							public boolean onEditorAction(TextView v,
									int actionId, KeyEvent event) {
								String url;
								// Empty input shows a toast and loads nothing. The keyboard is
								// hidden in every case, and returning false leaves the event
								// unconsumed.
								if (inputurl_txt.getText().length() == 0) {
									Toast.makeText(mThis,
											" 请输入搜索网址或关键字. ",
											Toast.LENGTH_SHORT).show();
								} else {
									url = inputurl_txt.getText().toString();
									if (url == null && url.equals("")) {
										Toast.makeText(mThis,
												" 请输入搜索网址或关键字. ",
												Toast.LENGTH_SHORT).show();
									} else {
										loadurl(CheckIsHttp(url));
									}
								}
								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

								imm.hideSoftInputFromWindow(
										inputurl_txt.getWindowToken(), 0);
								return false;
							}
						});
		}

		if (sumbit_btn == null) {
			sumbit_btn = (Button) findViewById(R.id.sumbit_btn);
			if (ShowType == 2)
				sumbit_btn.setVisibility(LinearLayout.GONE);
			else
				sumbit_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Unlike the editor action, this button ignores an empty field without a
						// toast.
						String url = inputurl_txt.getText().toString();
						if (url != null && !url.equals(""))
							loadurl(CheckIsHttp(url));
					}
				});

		}

		if (close_btn == null) {
			close_btn = (Button) findViewById(R.id.close_btn);
			close_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ConfirmExit();
				}
			});

		}

		if (save_history_btn == null) {
			save_history_btn = (Button) findViewById(R.id.save_history_btn);
			save_label_btn = (Button) findViewById(R.id.save_label_btn);
			if (ShowType == 0 || ShowType == 2) {
				save_history_btn.setVisibility(LinearLayout.GONE);
				save_label_btn.setVisibility(LinearLayout.GONE);
			} else {
				save_history_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Saving is allowed only after a full load. The payload is SaveURLLabel()
						// plus a "#history" suffix, and the activity then closes.
						if (WBPLoaded) {
							Intent mIntent = new Intent();
							mIntent.putExtra("URL", SaveURLLabel() + "#history");
							mIntent.setAction(MSG_WEBVIEW_SAVELABEL);
							mThis.sendBroadcast(mIntent);
							pd.dismiss();
							ConfirmExit();
						} else {
							Toast.makeText(mThis,
									" 网页加载中，无法保存!",
									Toast.LENGTH_SHORT).show();
						}
					}
				});

				save_label_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same flow as the history button, but with a "#label" suffix.
						if (WBPLoaded) {
							Intent mIntent = new Intent();
							mIntent.putExtra("URL", SaveURLLabel() + "#label");
							mIntent.setAction(MSG_WEBVIEW_SAVELABEL);
							mThis.sendBroadcast(mIntent);
							pd.dismiss();
							ConfirmExit();
						} else {
							Toast.makeText(mThis,
									" 网页加载中，无法保存!",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}

		if (go_back_btn == null) {
			go_back_btn = (Button) findViewById(R.id.go_back_btn);
			go_back_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goBack();
				}
			});
			// Starts dimmed because a fresh WebView has no history; message 1 updates it
			// afterwards.
			go_back_btn.setAlpha(70 / 255f);
		}

		if (go_forward_btn == null) {
			go_forward_btn = (Button) findViewById(R.id.go_forward_btn);
			go_forward_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goForward();
				}
			});
			go_forward_btn.setAlpha(70 / 255f);
		}

		if (refresh_btn == null) {
			refresh_btn = (Button) findViewById(R.id.refresh_btn);

			refresh_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RefreshWebPage();
				}
			});
		}
	}

	public void goForward() {

		if (webview != null) {
			webview.goForward();
		}

	}

	public void goBack() {
		if (webview != null) {
			webview.goBack();
		}
	}

	public void RefreshWebPage() {

		if (webview != null) {
			webview.reload();
		}

	}

	// 加载网页
	public void LoadWebByURL(String url) {
		// Message 0 is posted before the load so the spinner appears and WBPLoaded drops to false.
		// Exceptions from loadUrl are only printed.
		handler.sendEmptyMessage(0);
		try {
			webview.loadUrl(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void AddBroadCastListener() {
		// 注册存储卡移除广播
		if (SDReceiver == null) {

			IntentFilter inf = new IntentFilter();
			inf.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			inf.addAction(Intent.ACTION_MEDIA_REMOVED);
			inf.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
			// Media broadcasts carry file: data URIs, so the filter needs this scheme to match
			// them.
			inf.addDataScheme("file");

			SDReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String msg = intent.getAction();

					if (msg.equals(Intent.ACTION_MEDIA_UNMOUNTED)
							|| msg.equals(Intent.ACTION_MEDIA_REMOVED)
							|| msg.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
						// Announces the storage loss with MSG_WEBVIEW_UNMOUNTED, then closes this
						// activity.
						Intent mIntent = new Intent();
						mIntent.setAction(MSG_WEBVIEW_UNMOUNTED);
						mThis.sendBroadcast(mIntent);
						ConfirmExit();
					}
				}
			};
			this.registerReceiver(SDReceiver, inf);

		}

	}

	private void RemoveBroadCastListener() {
		// Clearing the field makes a second call a no-op; unregistering an already removed
		// receiver would throw IllegalArgumentException.
		if (SDReceiver != null) {
			this.unregisterReceiver(SDReceiver);
			SDReceiver = null;
		}
	}

	/**
	 * Entry point for every load: the start URL, typed URLs and link clicks all pass through here,
	 * each starting a new AsyncTask.
	 */
	public void loadurl(String url) {
		new AsyncTaskThread().execute(url);
	}

	public String SaveURLLabel() {
		// Builds the payload as URL + fixed separator + title, so URL U and title T give U, then
		// the separator, then T. Before a full load both parts stay empty and only the separator
		// is returned.
		String T_Header = "#zallanor#";
		String T_Url = "";
		String T_Title = "";
		if (WBPLoaded) {
			T_Url = webview.getUrl();
			T_Title = webview.getTitle();
		}
		return T_Url + T_Header + T_Title;
	}

	// 异步线程处理
	private class AsyncTaskThread extends AsyncTask<String, Object, Object> {

		/**
		 * Only the first argument is used; it goes straight to LoadWebByURL, and the task returns
		 * null.
		 */
		@Override
		protected String doInBackground(String... mURL) {
			LoadWebByURL(mURL[0]);
			return null;
		}

	}

}
