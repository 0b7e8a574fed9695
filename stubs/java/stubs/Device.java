// Stand-in for the device itself: its card, Wi-Fi, network, clock and what its camera sees.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

public final class Device {
	private Device() {
	}

	/**
	 * Sets the device up as a real one is: the card mounted at the given folder, Wi-Fi on with a
	 * MAC address, the network connected through it, or down, the clock at the real time, and a
	 * media player that plays the files that exist (one second per 16 KB), and the mount table that
	 * stubs/bin/mount prints listing the card, and a back and a front camera with flash.
	 */
	public static void setUp(File card, boolean networkUp) {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			File file = new File((String) ReflectionHelpers.getField(source, "dataSource"));
			return file.isFile() ? new ShadowMediaPlayer.MediaInfo((int) (file.length() / 16), 0) : null;
		});
		card.mkdirs();
		try {
			Files.writeString(Paths.get(System.getenv("MOUNT_TABLE")), "/dev/block/vold/179:1 " + card.getAbsolutePath()
					+ " vfat rw,dirsync,nosuid,nodev,noexec,relatime,uid=1000,gid=1015 0 0\n");
		} catch (Exception e) {
			throw new IllegalStateException("MOUNT_TABLE", e);
		}
		ShadowCamera.clearCameraInfo();
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo camera = new Camera.CameraInfo();
			camera.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(id, camera);
			Camera opened = Camera.open(id);
			Camera.Parameters parameters = opened.getParameters();
			shadowOf(parameters).setSupportedFlashModes("off", "auto", "on");
			parameters.setFlashMode("off");
			opened.setParameters(parameters);
			opened.release();
		}
		ShadowEnvironment.setExternalStorageDirectory(card.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		Context app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("00:16:3e:5a:21:07");
		shadowOf(wifi).setConnectionInfo(info);
		wifi.setWifiEnabled(true);

		NetworkInfo.State state = networkUp ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo.DetailedState detail = networkUp ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED;
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNet = ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, networkUp, state);
		shadowOf(cm).setActiveNetworkInfo(networkUp ? wifiNet : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false,
				NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiNet);
	}

	/**
	 * The camera of the given preview (the app's CameraSurfaceView) sees a picture, as a device's
	 * camera would: the picture file, scaled to the preview size, becomes an NV21 preview frame (its
	 * luminance, with no colour) that is handed to the camera's preview callback.
	 */
	public static void showCamera(View preview, File picture) throws IOException {
		Camera camera = ReflectionHelpers.getField(preview, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		BufferedImage seen = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		seen.createGraphics().drawImage(ImageIO.read(picture), 0, 0, size.width, size.height, null);
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// In NV21 the luminance plane is followed by interleaved V and U bytes at a quarter of its
		// resolution. A real camera fills these bytes from the scene, while here every one is 128,
		// the neutral value.
		Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++) {
				int rgb = seen.getRGB(x, y);
				nv21[y * size.width + x] = (byte) ((299 * (rgb >> 16 & 0xff) + 587 * (rgb >> 8 & 0xff) + 114 * (rgb & 0xff)) / 1000);
			}
		shadowOf(camera).invokePreviewCallback(nv21);
	}
}
