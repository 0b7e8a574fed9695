/*
 * Draws a bitmap scaled evenly to fit the view and centred in it.
 */
package com.zallanor.PopImageView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

/** Shows a picture as large as fits, centred, keeping its shape; nothing without one. */
public class ViewArea extends View {
	private final Bitmap mBitmap;

	public ViewArea(Context context, Bitmap bitmap) {
		super(context);
		mBitmap = bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null)
			return;
		// The smaller of the two ratios lets both sides fit: a 200x100 picture in a 400x400 view
		// gives a scale of 2 and is drawn 400x200 from top 100.
		float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
		int w = (int) (mBitmap.getWidth() * scale), h = (int) (mBitmap.getHeight() * scale);
		int left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
		canvas.drawBitmap(mBitmap, null, new Rect(left, top, left + w, top + h), null);
	}
}
