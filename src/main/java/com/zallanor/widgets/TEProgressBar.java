/*
 * Shows a centred progress dialog with a title, a message, an optional progress bar and an
 * optional quit button. createDialog builds the dialog and stores it in a static field. The
 * setters look up their views in that stored dialog rather than in the instance they are called
 * on, so only the most recently created dialog is updated. Pressing the quit button sends a
 * broadcast through the creating context.
 */
package com.zallanor.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallanor.sparklehome.R;

public class TEProgressBar extends Dialog {

	private static TEProgressBar customProgressDialog = null;
	private ProgressBar probar = null;
	private ImageButton close_btn = null;
	private Context mContext = null;
	
	public TEProgressBar(Context context) {
		super(context);
	}
	
	public TEProgressBar(Context context, int theme) {
		super(context, theme);
	}

	public static TEProgressBar createDialog(Context context) {
		customProgressDialog = new TEProgressBar(context, R.style.ZallanorProgressBar);

		customProgressDialog.setContentView(R.drawable.progressbar);
		customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		customProgressDialog.mContext = context;

		return customProgressDialog;
	}

	public void setTitleText(final String strTitle) {

		if (customProgressDialog != null) {
			if (strTitle == null || strTitle.isEmpty()) {
				return;
			}

			TextView tleText = (TextView) customProgressDialog.findViewById(R.id.id_pro_title);

			tleText.setText(strTitle);
		}
	}

	public void setQuitAppButtonVisible(boolean isVisible) {

		if (customProgressDialog != null) {

			// The click listener is attached only on the first call, because close_btn is cached
			// after that.
			if (close_btn == null) {

				close_btn = (ImageButton) customProgressDialog.findViewById(R.id.id_pro_quit_btn);
				close_btn.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();

						intent.setAction("MSG_QUIT_PROGRESSBAR");
						mContext.sendBroadcast(intent);

						return;
					}
				});
			}
		}

		if (close_btn != null)
			close_btn.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
	}

	public void setMaxCount(int szValue) {

		// The first call finds the bar and makes it visible. setProgress ignores values until
		// then, so the maximum must be set before any progress.
		if (probar == null) {

			probar = (ProgressBar) customProgressDialog.findViewById(R.id.id_progress_bar);
			probar.setVisibility(View.VISIBLE);
		}

		if (probar != null) {
			probar.setMax(szValue);
		}
	}

	public void setProgress(int szValue) {

		if (probar != null && probar.getVisibility() == View.VISIBLE) {
			probar.setProgress(szValue);
		}
	}

	/**
	 * Returns the stored dialog, so calls can be chained after createDialog.
	 */
	public TEProgressBar setMessage(String strMessage) {

		TextView tvMsg = (TextView) customProgressDialog.findViewById(R.id.id_tv_loadingmsg);

		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}
		return customProgressDialog;
	}

	@Override
	public boolean onKeyDown(int kCode, KeyEvent kEvent) 
	{
		switch (kCode) {
		case KeyEvent.KEYCODE_BACK:
		{
			// Returning false without calling super skips the dialog's own back-key handling, so
			// Back does not cancel the dialog.
			return false;
		}
		case KeyEvent.KEYCODE_DPAD_UP: 
		case KeyEvent.KEYCODE_DPAD_DOWN: 
		case KeyEvent.KEYCODE_DPAD_CENTER: 	
		case KeyEvent.KEYCODE_DPAD_LEFT: 
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		{
			// Arrow and centre keys are reported as handled and go no further.
			return true;
		}	
		default:
			break;
		}
		
		return super.onKeyDown(kCode, kEvent);
	}
}
