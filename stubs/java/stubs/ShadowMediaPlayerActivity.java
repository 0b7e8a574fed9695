// Stand-in for libmediaplayer's side of com.zallanor.mediaplayer.MediaPlayerActivity: the engine
// that receives the player's states. It logs each state posted back (tag "Sparkle").
package stubs;

import android.util.Log;

import com.zallanor.mediaplayer.MediaPlayerActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MediaPlayerActivity.class)
public class ShadowMediaPlayerActivity extends ShadowActivity {
	@Implementation
	protected static int postPlayerMsg(int msg) {
		Log.i(ShadowSparklePlayer.TAG, "postPlayerMsg " + msg);
		return 0;
	}
}
