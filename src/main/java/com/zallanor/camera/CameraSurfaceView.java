/*
 * Runs one camera at a time behind a preview surface. Opening takes the camera index that
 * CameraOption holds, capped at the last camera, and applies the stored flash mode and picture
 * size. It then starts the preview and, in QR mode, installs a PreviewCallback that reads codes.
 * Each change of camera goes through ReleaseCamera and then OpenCamera, and each settings change
 * goes through CameraOption and applyOptions, which keeps CameraOption naming what is open.
 * Recording unlocks the camera for a MediaRecorder, and stopping locks it again.
 */
package com.zallanor.camera;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera preview: it owns the camera that CameraOption names and the video recorder, keeps
 * CameraOption in step with the camera, and tells TCamera by broadcast when the camera's
 * parameters changed (RESET_CAMERA_PARAMETERS) or the camera won't open (OPEN_CAMERA_ERROR).
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private final Context mContext;
	private final boolean mQrcode;
	/**
	 * Null when no camera is open, after a failed open or after a release; methods that use it
	 * without checking need an open camera.
	 */
	private Camera mCamera;
	private int mCameraIndex;
	/**
	 * Non-null only while a recording runs.
	 */
	private MediaRecorder mRecorder;

	public CameraSurfaceView(Context context, boolean qrcode) {
		super(context);
		mContext = context;
		mQrcode = qrcode;
		getHolder().addCallback(this);
		// Opening here means that surfaceCreated later finds a camera and does not open another.
		OpenCamera();
	}

	private void OpenCamera() {
		try {
			// The index is capped at the last camera: a stored 1 on a device with one camera opens
			// camera 0. With no cameras the index is -1, Camera.open throws, and the catch below
			// runs.
			mCameraIndex = Math.min(CameraOption.getCameraFaceIndex(), Camera.getNumberOfCameras() - 1);
			mCamera = Camera.open(mCameraIndex);
			// The capped index is stored back, keeping CameraOption in step with the camera that
			// opened.
			CameraOption.setCameraFaceIndex(mCameraIndex);
			applyOptions();
			mCamera.setPreviewDisplay(getHolder());
			readCodes();
			mCamera.startPreview();
			broadcast("RESET_CAMERA_PARAMETERS");
		} catch (Exception e) {
			// A failure in any step leaves no camera; OPEN_CAMERA_ERROR tells TCamera.
			mCamera = null;
			broadcast("OPEN_CAMERA_ERROR");
		}
	}

	/** Sets the flash mode and picture size CameraOption holds, or takes the camera's when it can't. */
	private void applyOptions() {
		Camera.Parameters p = mCamera.getParameters();
		List<String> flash = p.getSupportedFlashModes();
		// The stored flash mode is used only if this camera lists it; otherwise the camera's
		// current mode is stored in its place. A camera that reports no flash mode leaves the
		// stored one unchanged.
		if (flash != null && flash.contains(CameraOption.getCameraFlashMODE()))
			p.setFlashMode(CameraOption.getCameraFlashMODE());
		else if (p.getFlashMode() != null)
			CameraOption.setCameraFlashMODE(p.getFlashMode());
		List<Camera.Size> sizes = p.getSupportedPictureSizes();
		int index = optionIndex();
		// An index past the list, as after switching to a camera with fewer sizes, keeps the
		// camera's own picture size.
		if (sizes != null && index < sizes.size())
			p.setPictureSize(sizes.get(index).width, sizes.get(index).height);
		mCamera.setParameters(p);
	}

	private int optionIndex() {
		// Index 0 uses the back camera's stored size; every other index uses the front camera's.
		return mCameraIndex == 0 ? CameraOption.getCameraBackParamIndex() : CameraOption.getCameraFrontParamIndex();
	}

	private void broadcast(String action) {
		mContext.sendBroadcast(new Intent(action));
	}

	public Camera.Parameters getCameraParameters() {
		return mCamera == null ? null : mCamera.getParameters();
	}

	/** Whether the camera's pictures come out turned (its sensor isn't upright). */
	public boolean getCameraIsRotation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraIndex, info);
		// Orientation is in degrees: 90 or 270 counts as turned, 0 or 180 does not.
		return info.orientation % 180 != 0;
	}

	public int getCurCameraIndex() {
		return mCameraIndex;
	}

	public int getCameraNumbers() {
		return Camera.getNumberOfCameras();
	}

	public void takePicture(Camera.PictureCallback callback) {
		mCamera.takePicture(null, null, callback);
	}

	public void StartRecordVideo(String path) {
		try {
			// MediaRecorder needs the camera unlocked. Its calls follow the order it requires:
			// sources, output format, encoders, file and display, then prepare and start.
			mCamera.unlock();
			mRecorder = new MediaRecorder();
			mRecorder.setCamera(mCamera);
			mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mRecorder.setOutputFile(path);
			mRecorder.setPreviewDisplay(getHolder().getSurface());
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			// On failure the recorder is released and the camera locked again, so the preview can
			// go on.
			StopRecordVideo();
		}
	}

	public void StopRecordVideo() {
		if (mRecorder != null) {
			try {
				// stop throws when nothing was recorded, as after a failed start; the exception is
				// ignored so that release and lock still run.
				mRecorder.stop();
			} catch (Exception e) {
			}
			mRecorder.release();
			mRecorder = null;
			mCamera.lock();
		}
	}

	/** Lets the camera go; with isExit the surface no longer reopens it. */
	public void ReleaseCamera(boolean isExit) {
		// Removing the callback on exit keeps surfaceCreated from reopening the camera; without
		// isExit, a new surface reopens it.
		if (isExit)
			getHolder().removeCallback(this);
		if (mCamera != null) {
			// The preview callback is cleared before release so no frame reaches the old
			// PreviewCallback; PreviewCallback.stop then drops its framing.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		PreviewCallback.stop();
	}

	public void ReOpenCamera() {
		ReleaseCamera(false);
		OpenCamera();
	}

	/** Opens the next camera, and keeps it as CameraOption's. */
	public void SwitchCamera() {
		ReleaseCamera(false);
		// Steps to the next index and wraps around, so with two cameras 0 goes to 1 and 1 to 0;
		// max(1, ...) keeps the modulus from being zero when no camera is found.
		CameraOption.setCameraFaceIndex((mCameraIndex + 1) % Math.max(1, Camera.getNumberOfCameras()));
		OpenCamera();
	}

	public List<String> getFlashMode() {
		return mCamera == null ? null : mCamera.getParameters().getSupportedFlashModes();
	}

	public String getCurFlashMode() {
		String mode = mCamera == null ? null : mCamera.getParameters().getFlashMode();
		// Returns "" rather than null when no camera is open or it has no flash mode.
		return mode == null ? "" : mode;
	}

	public void setCurFlashMode(String mode) {
		// The mode passes through CameraOption and applyOptions, so a mode the camera lacks is
		// replaced by its current one before the broadcast.
		CameraOption.setCameraFlashMODE(mode);
		applyOptions();
		broadcast("RESET_CAMERA_PARAMETERS");
	}

	/** Zooms in (0) or out (1) one step. */
	public void setCameraZoomInOut(int inOut) {
		Camera.Parameters p = mCamera.getParameters();
		if (p.isZoomSupported()) {
			// Clamped to the range from 0 to the maximum zoom, so zooming in at the maximum
			// changes nothing.
			p.setZoom(Math.max(0, Math.min(p.getMaxZoom(), p.getZoom() + (inOut == 0 ? 1 : -1))));
			mCamera.setParameters(p);
		}
	}

	/** The key of the picture size in use. */
	public String getOptionRelKey() {
		Camera.Size size = mCamera.getParameters().getPictureSize();
		// Uses the same width x height text as getOptionRelList, such as "1920x1080", so the
		// current size can be found in that list.
		return size.width + "x" + size.height;
	}

	/** The picture sizes the camera offers. */
	public List<OptionItem> getOptionRelList() {
		List<OptionItem> list = new ArrayList<OptionItem>();
		List<Camera.Size> sizes = mCamera == null ? null : mCamera.getParameters().getSupportedPictureSizes();
		if (sizes != null)
			for (Camera.Size s : sizes)
				list.add(new OptionItem(-1, s.width + "x" + s.height, s.width + "x" + s.height));
		return list;
	}

	/** Takes the picture size at index, and keeps it as CameraOption's for this camera. */
	public void setOptionRelItemByIndex(int index) {
		// Stored per camera: index 0 is treated as back and any other index as front.
		if (mCameraIndex == 0)
			CameraOption.setCameraBackParamIndex(index);
		else
			CameraOption.setCameraFrontParamIndex(index);
		applyOptions();
		broadcast("RESET_CAMERA_PARAMETERS");
	}

	public void otherDestroySurface() {
		ReleaseCamera(true);
	}

	/** In QR mode, reads codes in the framing for the view's size (640x480 until it has one). */
	private void readCodes() {
		// Each call installs a new PreviewCallback, which replaces the old framing, so the framing
		// follows the latest size.
		if (mQrcode && mCamera != null)
			mCamera.setPreviewCallback(new PreviewCallback(mContext, getWidth() > 0 ? getWidth() : 640,
					getHeight() > 0 ? getHeight() : 480, mCamera.getParameters().getPreviewSize()));
	}

	/** The framing follows the view's size, once it has one and when it changes. */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		readCodes();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Reopens after a failed open or a release, unless the callback was removed on exit.
		if (mCamera == null)
			OpenCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * The camera is kept when the surface goes; releasing it is left to ReleaseCamera.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
