// Stand-in for libmsg and libbook, through which com.zallanor.sparklehome.ApkManager hands
// messages to the Sparkle engine: no engine runs here, so each message is logged (tag "Sparkle")
// as the engine would receive it.
package stubs;

import android.util.Log;

import com.zallanor.sparklehome.ApkManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ApkManager.class)
public class ShadowApkManager {
	@Implementation
	protected void sendCardStatus(int status) {
		Log.i(ShadowSparklePlayer.TAG, "sendCardStatus " + status);
	}

	@Implementation
	protected void SendMessageByString(String msg) {
		Log.i(ShadowSparklePlayer.TAG, "SendMessageByString " + msg);
	}

	@Implementation
	protected void CardMeesage(int keyCode) {
		Log.i(ShadowSparklePlayer.TAG, "CardMeesage " + keyCode);
	}

	@Implementation
	protected void stopRecord() {
		Log.i(ShadowSparklePlayer.TAG, "stopRecord");
	}

	@Implementation
	protected void ChargeChanged(int level, int status, int temperature) {
		Log.i(ShadowSparklePlayer.TAG, "charge " + level + "% status " + status + " temperature " + temperature);
	}

	@Implementation
	protected void InputComplete(String text) {
		Log.i(ShadowSparklePlayer.TAG, "InputComplete " + text);
	}

	@Implementation
	protected static void DownloadComplete(String httpUrl, String localUrl, int status) {
		Log.i(ShadowSparklePlayer.TAG, "DownloadComplete " + httpUrl + " " + localUrl + " " + status);
	}

	@Implementation
	protected static void DestoryBook() {
		Log.i(ShadowSparklePlayer.TAG, "DestoryBook");
	}
}
