/*
 * Holds a fixed-size ARGB bitmap that an engine draws into from another thread. showFrame posts to
 * the UI thread, where the view is made visible and redrawn from that bitmap.
 */
package com.zallanor.sparkle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/** The view the Sparkle engine paints: it shows the frame bitmap the engine draws into. */
public class CanvasView extends View {
	private final Bitmap mFrame;

	public CanvasView(Context context, int width, int height, int visibility) {
		super(context);
		// Sizes below 1 become 1, because createBitmap throws on zero or negative sizes.
		mFrame = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
		setVisibility(visibility);
	}

	/** The frame the engine draws into. */
	public Bitmap getFrame() {
		return mFrame;
	}

	/** Called by the engine, on its own thread, when a frame is drawn: the canvas shows it. */
	public void showFrame() {
		post(new Runnable() {
			public void run() {
				setVisibility(VISIBLE);
				invalidate();
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The frame is drawn unscaled at the top left, so a view larger than the frame leaves the
		// rest undrawn.
		canvas.drawBitmap(mFrame, 0, 0, null);
	}
}
