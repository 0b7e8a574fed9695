// Stand-in for libwzplayer, the native video/audio player behind com.bramelia.wzplayer.WzPlayerV1,
// and its local stream server. No decoding happens: it opens files that exist, and its states and
// position advance with real time as a player's would (a file plays for one second per 16 KB).
// What it is asked is logged (tag "wzplayer").
package stubs;

import android.content.Context;
import android.util.Log;

import com.bramelia.wzplayer.WzPlayerBase;
import com.bramelia.wzplayer.WzPlayerV1;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WzPlayerV1.class)
public class ShadowWzPlayerV1 {
	static final String TAG = "wzplayer";
	private int state = WzPlayerBase.WZPLAYER_STATE_UNINIT;
	private double duration;
	private double position;
	private long playingSince;
	private int width;
	private int height;

	@Implementation
	protected long init(Context ctx, String className) {
		return 1;
	}

	@Implementation
	protected int open(long player, String name, double start, int winWidth, int winHeight, int mediaType,
			int renderType, int audioType) {
		File file = new File(name);
		if (!file.isFile()) {
			Log.i(TAG, "open " + name + ": -1");
			return -1;
		}
		duration = file.length() / 16000.0;
		position = start;
		width = winWidth;
		height = winHeight;
		state = WzPlayerBase.WZPLAYER_STATE_STOP;
		Log.i(TAG, "open " + name + " " + winWidth + "x" + winHeight + ": 0");
		return 0;
	}

	@Implementation
	protected int play(long player, int xid) {
		return resume(player);
	}

	@Implementation
	protected int resume(long player) {
		playingSince = System.currentTimeMillis();
		state = WzPlayerBase.WZPLAYER_STATE_PLAYING;
		Log.i(TAG, "play at " + position);
		return 0;
	}

	@Implementation
	protected int pause(long player) {
		position = curpos(player);
		state = WzPlayerBase.WZPLAYER_STATE_PAUSE;
		Log.i(TAG, "pause at " + position);
		return 0;
	}

	@Implementation
	protected int stop(long player) {
		position = 0;
		state = WzPlayerBase.WZPLAYER_STATE_STOP;
		Log.i(TAG, "stop");
		return 0;
	}

	@Implementation
	protected int close(long player) {
		state = WzPlayerBase.WZPLAYER_STATE_UNINIT;
		Log.i(TAG, "close");
		return 0;
	}

	@Implementation
	protected int getState(long player) {
		if (state == WzPlayerBase.WZPLAYER_STATE_PLAYING && curpos(player) >= duration)
			state = WzPlayerBase.WZPLAYER_STATE_COMPLETED;
		return state;
	}

	/** 0 while playing (the library's 0 is true). */
	@Implementation
	protected int isPlaying(long player) {
		return getState(player) == WzPlayerBase.WZPLAYER_STATE_PLAYING ? 0 : 1;
	}

	/** 0 once stopped, closed or at the end. */
	@Implementation
	protected int isStopped(long player) {
		int s = getState(player);
		return s == WzPlayerBase.WZPLAYER_STATE_STOP || s == WzPlayerBase.WZPLAYER_STATE_UNINIT
				|| s == WzPlayerBase.WZPLAYER_STATE_COMPLETED ? 0 : 1;
	}

	@Implementation
	protected void seek(long player, double seconds) {
		position = Math.min(seconds, duration);
		playingSince = System.currentTimeMillis();
		Log.i(TAG, "seek " + position);
	}

	/** Seconds played. */
	@Implementation
	protected double curpos(long player) {
		if (state != WzPlayerBase.WZPLAYER_STATE_PLAYING)
			return position;
		return Math.min(duration, position + (System.currentTimeMillis() - playingSince) / 1000.0);
	}

	@Implementation
	protected double duration(long player) {
		return duration;
	}

	@Implementation
	protected int getVideoWidth(long player) {
		return width;
	}

	@Implementation
	protected int getVideoHeight(long player) {
		return height;
	}

	/** The address at which the local stream server serves url. */
	@Implementation
	protected static String EncodeUrl(String url, int port, int type) {
		return "http://127.0.0.1:" + port + "/" + URLEncoder.encode(url, StandardCharsets.UTF_8) + "?type=" + type;
	}
}
