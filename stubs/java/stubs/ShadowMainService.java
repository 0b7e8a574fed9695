// Stand-in for libDownloadService, the native side of com.fennelor.MainService: host probing,
// catalogue requests with the reply queue the download centre polls, and file helpers. It works
// for real, over HTTP through the proxy setting (so against StubServer). The custom ID is the
// setting "dc.customid" (default 0).
package stubs;

import android.util.Log;

import com.fennelor.MainService;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowService;

@Implements(MainService.class)
public class ShadowMainService extends ShadowService {
	static final String TAG = "DownloadService";
	private static final ConcurrentLinkedQueue<String> replies = new ConcurrentLinkedQueue<>();
	private static volatile String bestHost = "";
	/** -1 probing, 0 a host answered, -2 none did. */
	private static volatile int serverType = -1;

	@Resetter
	public static void reset() {
		replies.clear();
		bestHost = "";
		serverType = -1;
	}

	@Implementation
	protected static int getCustomID() {
		return Integer.getInteger("dc.customid", 0);
	}

	/** Probes both hosts with a catalogue request; the first that answers becomes the best. */
	@Implementation
	protected static int startNetThread(String hostOne, String hostTwo) {
		serverType = -1;
		bestHost = "";
		new Thread(() -> {
			for (String host : new String[] { hostOne, hostTwo }) {
				if (get(host, "/dc/list?id=0&page=0") != null) {
					bestHost = host;
					serverType = 0;
					Log.i(TAG, "best host " + host);
					return;
				}
			}
			serverType = -2;
			Log.i(TAG, "no host answered: " + hostOne + ", " + hostTwo);
		}, "net-probe").start();
		return 0;
	}

	@Implementation
	protected static String getBestURL() {
		return bestHost;
	}

	@Implementation
	protected static int getServerType() {
		return serverType;
	}

	/** Waits for the probe to choose the server (at most 10 s); returns the server type. */
	@Implementation
	protected static int InitServerConfig() {
		try {
			for (int i = 0; i < 100 && serverType == -1; i++)
				Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		return serverType;
	}

	/**
	 * Requests a listing (cond "") or a search (cond "S"+keywords) of folder id from the best host,
	 * once the probe has chosen it; the reply ("" when there is none) is queued.
	 */
	@Implementation
	protected static int DLoadDate(String cond, int id, int page, String path, String param) {
		String query = "/dc/list?cond=" + URLEncoder.encode(cond, StandardCharsets.UTF_8) + "&id=" + id + "&page="
				+ page + "&path=" + URLEncoder.encode(path, StandardCharsets.UTF_8)
				+ (param.isEmpty() ? "" : "&param=" + URLEncoder.encode(param, StandardCharsets.UTF_8));
		new Thread(() -> {
			InitServerConfig();
			String reply = get(bestHost, query);
			Log.i(TAG, "DLoadDate " + query + (reply == null ? ": failed" : ""));
			replies.add(reply == null ? "" : reply + "||");
		}, "dloaddate").start();
		return 0;
	}

	@Implementation
	protected static int GetUIListCount() {
		return replies.size();
	}

	/** Takes the oldest reply out of the queue. */
	@Implementation
	protected static String GetUIListElem() {
		String reply = replies.poll();
		return reply == null ? "" : reply;
	}

	@Implementation
	protected static int UIListClear() {
		replies.clear();
		return 0;
	}

	@Implementation
	protected static String GetFileMD5(String path) {
		try (InputStream in = new FileInputStream(path)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				digest.update(buffer, 0, n);
			return String.format("%032x", new BigInteger(1, digest.digest()));
		} catch (Exception e) {
			return "";
		}
	}

	@Implementation
	protected int Rename(String oldPath, String newPath) {
		return new File(oldPath).renameTo(new File(newPath)) ? 0 : -1;
	}

	@Implementation
	protected static int DeleteFile(String path) {
		return new File(path).delete() ? 0 : -1;
	}

	/**
	 * The folders that the ini names for this program (section [key], HideDir=a#b):
	 * {"ret":0,"msg":"a#b"}; ret -1 when the ini can't be read.
	 */
	@Implementation
	protected static String GetDownloadConfig(String key, String iniPath) {
		JSONObject reply = new JSONObject();
		reply.put("ret", -1);
		reply.put("msg", "");
		try {
			String section = "";
			for (String line : Files.readAllLines(new File(iniPath).toPath(), StandardCharsets.UTF_8)) {
				line = line.trim();
				if (line.startsWith("["))
					section = line.substring(1, line.indexOf(']'));
				else if (section.equals(key) && line.startsWith("HideDir="))
					reply.put("msg", line.substring("HideDir=".length()));
			}
			reply.put("ret", 0);
		} catch (Exception e) {
		}
		return reply.toJSONString();
	}

	/** The body of http://host+path, or null when it doesn't answer 200. */
	private static String get(String host, String path) {
		if (host.isEmpty())
			return null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL("http://" + host + path).openConnection();
			if (conn.getResponseCode() != 200)
				return null;
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			return null;
		}
	}
}
