package com.zallanor.camera;

import android.graphics.Rect;
import android.hardware.Camera;

/**
 * Takes the preview frames in QR mode, and keeps the framing rectangle that the overlay (FRect)
 * draws and that a code is read from.
 */
public class PreviewCallback implements Camera.PreviewCallback {
	private static CameraManage sManage;

	/** The framing of the preview being shown, or null while there is none. */
	public static CameraManage getCamereManage() {
		return sManage;
	}

	PreviewCallback(int viewWidth, int viewHeight, Camera.Size preview) {
		sManage = new CameraManage(viewWidth, viewHeight, preview);
	}

	static void stop() {
		sManage = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
	}

	/** The framing rectangle: a centred square of 3/5 of the view's shorter side. */
	public static class CameraManage {
		private final Rect framing;
		private final Rect inPreview;

		CameraManage(int viewWidth, int viewHeight, Camera.Size preview) {
			int side = Math.min(viewWidth, viewHeight) * 3 / 5;
			int left = (viewWidth - side) / 2, top = (viewHeight - side) / 2;
			framing = new Rect(left, top, left + side, top + side);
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
