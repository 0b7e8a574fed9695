/*
 * Draws a scanning overlay over the camera preview. It takes the framing rectangle from the
 * manager returned by PreviewCallback.getCamereManage() and darkens everything outside it. It then
 * writes a hint line below the frame, adds green corner marks, and draws a red line across the
 * middle whose alpha pulses. Each draw queues a repaint of just the frame area 80 ms later, which
 * keeps the animation running.
 */
package com.zallanor.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

public final class FRect extends View {

	private final Paint paint;
	private int scannerAlpha;
	private List<ResultPoint> possibleResultPoints;
	private List<ResultPoint> lastPossibleResultPoints;

	/**
	 * One pulse cycle of eight alpha steps, rising to fully opaque and falling back. scannerAlpha
	 * indexes into this array.
	 */
	private static final int[] SCANNER_ALPHA = { 0, 64, 128, 192, 255, 192,
			128, 64 };

	private static final long ANIMATION_DELAY = 80L;
	private static final int CURRENT_POINT_OPACITY = 0xA0;
	private static final int MAX_RESULT_POINTS = 20;
	private static final int POINT_SIZE = 6;

	/**
	 * This constructor is used when the class is built from an XML resource.
	 * 
	 * @param context
	 * @param attrs
	 */
	public FRect(Context context, AttributeSet attrs) {
		super(context, attrs);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		scannerAlpha = 0;
		possibleResultPoints = new ArrayList<ResultPoint>(5);
		lastPossibleResultPoints = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
	
		// With no manager, only the default drawing happens and no repaint is queued, so the
		// animation stops until something else invalidates the view.
		if (PreviewCallback.getCamereManage() == null) {
			super.onDraw(canvas);
			return;
		}
		Rect frame = PreviewCallback.getCamereManage().getFramingRect();
		Rect previewFrame = PreviewCallback.getCamereManage()
				.getFramingRectInPreview();
		// The view also returns here without queuing a repaint.
		if (frame == null || previewFrame == null) {
			return;
		}

		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// Draw the exterior (i.e. outside the framing rect) darkened
		paint.setColor(0xFF888888);
		paint.setAlpha(128);
		// Four bands cover the top, left, right and bottom. The +1 on frame.right and frame.bottom
		// leaves those edge pixels uncovered as part of the frame.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
		canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1,
				paint);
		canvas.drawRect(0, frame.bottom + 1, width, height, paint);

		
		paint.setColor(Color.WHITE);		
		paint.setAlpha(255);
		// Centres the text on the assumption that it is about 200 px wide, placing it 25 px below
		// the frame. For example, a width of 1080 gives x = 440.
		canvas.drawText("将二维码放入框内，即可自动扫描", (width-200)/2, frame.bottom+25, paint);
		
		paint.setColor(Color.GREEN);
		// Each corner gets two bars, 25 px long and 6 px thick, that meet in an L shape pointing
		// into the frame.
		canvas.drawRect(frame.left, frame.top, frame.left + 25, frame.top + 6, paint);
		canvas.drawRect(frame.left, frame.top, frame.left + 6, frame.top + 25, paint);
		canvas.drawRect(frame.left, frame.bottom, frame.left + 25, frame.bottom - 6, paint);
		canvas.drawRect(frame.left, frame.bottom, frame.left + 6, frame.bottom - 25, paint);
		canvas.drawRect(frame.right, frame.top, frame.right - 25, frame.top + 6, paint);
		canvas.drawRect(frame.right, frame.top, frame.right - 6, frame.top + 25, paint);
		canvas.drawRect(frame.right, frame.bottom, frame.right - 25, frame.bottom - 6, paint);
		canvas.drawRect(frame.right, frame.bottom, frame.right - 6, frame.bottom - 25, paint);
		
		// Draw a red "laser scanner" line through the middle to show decoding
		// is active
		paint.setColor(0xFFCC0000);
		paint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
		// Wraps the index, so after step 7 it goes to (7+1)%8 = 0.
		scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;
		int middle = frame.height() / 2 + frame.top;
		canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1,
				middle + 2, paint);

		// Request another update at the animation interval, but only repaint
		// the laser line,
		// not the entire viewfinder mask.
		postInvalidateDelayed(ANIMATION_DELAY, frame.left - POINT_SIZE,
				frame.top - POINT_SIZE, frame.right + POINT_SIZE, frame.bottom
						+ POINT_SIZE);
	}

}
