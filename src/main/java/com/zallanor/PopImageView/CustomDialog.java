/*
 * Shows a single view in a dialog styled by CustomDialogStyle, with no title bar. The builder
 * holds the view and puts it in a new dialog on each show.
 */
package com.zallanor.PopImageView;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.zallanor.sparklehome.R;

/** A borderless dialog that shows one view. */
public class CustomDialog extends Dialog {
	public CustomDialog(Context context) {
		super(context, R.style.CustomDialogStyle);
		// requestWindowFeature must come before content is set, so it runs here, before
		// Builder.show sets the view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public static class Builder {
		private final Context mContext;
		private View mView;
		private CustomDialog mDialog;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setView(View view) {
			mView = view;
			return this;
		}

		/**
		 * Each call makes a new dialog, and dismiss then closes only the latest one.
		 */
		public CustomDialog show() {
			mDialog = new CustomDialog(mContext);
			mDialog.setContentView(mView);
			mDialog.show();
			return mDialog;
		}

		public void dismiss() {
			if (mDialog != null)
				mDialog.dismiss();
		}
	}
}
