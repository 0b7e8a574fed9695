// Stand-in for libSparkle, the Sparkle engine that com.zallanor.sparkle.SparklePlayer drives:
// no engine runs here. It opens the file it is given, runs frames that paint a plain frame on the
// CanvasView, and logs (tag "Sparkle") what the Java side hands it.
package stubs;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.zallanor.sparkle.CanvasView;
import com.zallanor.sparkle.SparklePlayer;

import java.io.File;
import java.io.FileInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(SparklePlayer.class)
public class ShadowSparklePlayer {
	static final String TAG = "Sparkle";
	@RealObject
	private SparklePlayer player;
	private String file;
	private int frames;

	@Implementation
	protected void setDataPath(String rootPath, String dataPath) {
		Log.i(TAG, "setDataPath " + rootPath + " " + dataPath);
	}

	@Implementation
	protected void SetFontPath(String path) {
		Log.i(TAG, "SetFontPath " + path + (new File(path).isFile() ? "" : " (missing)"));
	}

	/** 0 when the file opens, -1 when it doesn't. */
	@Implementation
	protected int OpenFile(String fileList, int width, int height) {
		try {
			new FileInputStream(fileList).close();
			file = fileList;
			Log.i(TAG, "OpenFile " + fileList + " " + width + "x" + height + ": 0");
			return 0;
		} catch (Exception e) {
			Log.i(TAG, "OpenFile " + fileList + ": -1");
			return -1;
		}
	}

	@Implementation
	protected void RegisterPlayer() {
		Log.i(TAG, "RegisterPlayer");
	}

	/** Paints the first frame: the opened file's name on a plain background. */
	@Implementation
	protected int RunFrame() {
		if (frames++ == 0) {
			CanvasView canvas = ReflectionHelpers.getField(player, "m_canvas");
			Canvas c = new Canvas(canvas.getFrame());
			c.drawColor(Color.rgb(21, 101, 192));
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setTextSize(32);
			c.drawText("Sparkle: " + new File(file).getName(), 40, 80, paint);
			canvas.showFrame();
		}
		return 0;
	}

	@Implementation
	protected int AdjustScreenSize(int width, int height) {
		Log.i(TAG, "AdjustScreenSize " + width + "x" + height);
		return 0;
	}

	@Implementation
	protected void Pause() {
		Log.i(TAG, "Pause");
	}

	@Implementation
	protected void Resume() {
		Log.i(TAG, "Resume");
	}

	@Implementation
	protected int Destroy() {
		Log.i(TAG, "Destroy after " + frames + " frames");
		return 0;
	}

	@Implementation
	protected int HandleMouseDown(int x, int y) {
		Log.i(TAG, "HandleMouseDown " + x + "," + y);
		return 0;
	}

	@Implementation
	protected int HandleMouseMove(int x, int y) {
		Log.i(TAG, "HandleMouseMove " + x + "," + y);
		return 0;
	}

	@Implementation
	protected int HandleMouseUp(int x, int y) {
		Log.i(TAG, "HandleMouseUp " + x + "," + y);
		return 0;
	}

	@Implementation
	protected int HandleMouseWheel(int delta) {
		Log.i(TAG, "HandleMouseWheel " + delta);
		return 0;
	}

	@Implementation
	protected int HandleKeyDown(int keycode) {
		Log.i(TAG, "HandleKeyDown " + keycode);
		return 0;
	}

	@Implementation
	protected int HandleKeyUp(int keycode) {
		Log.i(TAG, "HandleKeyUp " + keycode);
		return 0;
	}
}
