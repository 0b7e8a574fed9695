// Stand-in for the device itself: its card, Wi-Fi, network and clock.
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

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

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
}
