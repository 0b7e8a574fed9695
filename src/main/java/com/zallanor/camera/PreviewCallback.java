/*
 * Decodes QR codes from preview frames inside a framing rectangle. The framing is held in a static
 * field so the overlay can read it. Each new callback replaces the framing, and stop clears it,
 * after which every frame is ignored. A callback reads at most one code.
 */
package com.zallanor.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Takes the preview frames in QR mode, and keeps the framing rectangle that the overlay (FRect)
 * draws and that a code is read from. The first code read is handed back as the camera's result
 * (SELECTED_CAMERA_PHOTO with its text as URL), and "exitCam" closes the camera.
 */
public class PreviewCallback implements Camera.PreviewCallback {
	/**
	 * Shared by all callbacks: the newest one built sets it, and CameraSurfaceView's release
	 * clears it.
	 */
	private static CameraManage sManage;
	private final Context mContext;
	private final Camera.Size mPreview;
	private boolean mRead;

	/** The framing of the preview being shown, or null while there is none. */
	public static CameraManage getCamereManage() {
		return sManage;
	}

	PreviewCallback(Context context, int viewWidth, int viewHeight, Camera.Size preview) {
		mContext = context;
		mPreview = preview;
		sManage = new CameraManage(viewWidth, viewHeight, preview);
	}

	static void stop() {
		sManage = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Rect rect = sManage == null ? null : sManage.getFramingRectInPreview();
		// After the first read every frame is skipped, so each callback sends its result only
		// once.
		if (mRead || rect == null)
			return;
		try {
			// Only the framing's part of the frame is decoded, with the preview size as the
			// frame's size; a frame without a readable code throws a ReaderException.
			String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
					data, mPreview.width, mPreview.height, rect.left, rect.top, rect.width(), rect.height(), false))))
					.getText();
			mRead = true;
			mContext.sendBroadcast(new Intent(CameraMessages.SELECTED_CAMERA_PHOTO).putExtra("URL", text));
			mContext.sendBroadcast(new Intent("exitCam"));
		} catch (ReaderException e) {
			// no code in this frame: the next one is tried
		}
	}

	/** The framing rectangle: a centred square of 3/5 of the view's shorter side. */
	public static class CameraManage {
		private final Rect framing;
		private final Rect inPreview;

		CameraManage(int viewWidth, int viewHeight, Camera.Size preview) {
			// For a 1080x1920 view, the side is 648, left is 216 and top is 636.
			int side = Math.min(viewWidth, viewHeight) * 3 / 5;
			int left = (viewWidth - side) / 2, top = (viewHeight - side) / 2;
			framing = new Rect(left, top, left + side, top + side);
			// Each edge is scaled from view to preview pixels, multiplying before dividing: with
			// that view and a 1920x1080 preview, the rectangle is 384, 357, 1536, 722.
			inPreview = new Rect(framing.left * preview.width / viewWidth, framing.top * preview.height / viewHeight,
					framing.right * preview.width / viewWidth, framing.bottom * preview.height / viewHeight);
		}

		public Rect getFramingRect() {
			return framing;
		}

		/** The framing rectangle in the preview frame's pixels. */
		public Rect getFramingRectInPreview() {
			return inPreview;
		}
	}
}
