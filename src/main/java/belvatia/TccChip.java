/*
 * Plugin with fixed internal-storage and USB paths that provides no audio features: level, scaling
 * and sound data all return 0, and setAudioParams does nothing. Its only behaviour is showing and
 * hiding the status bar by broadcast.
 */
package belvatia;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public class TccChip implements PluginInterface {

    private final static String SYSTEMDIR = "/sdcard/data";
    private final static String TFCARDIR = "/mnt/usb_sda1";
    private final static String DATADIR = "/sdcard/learndata";

    public int getLevel() {
        return 0;
    }

    public int setLevel(int n) {
        return 0;
    }

    public int setScaleLevel(int n, int sessionId) {
        return 0;
    }

    public void setSystemUIVisibility(int flag, View view, Activity act) {
        // Flag 4 broadcasts the hide-status-bar action and flag 5 the show action; any other flag
        // sends nothing.
        if (4 == flag) {
            Intent intent = new Intent("android.intent.action.HIDE_STATUSBAR");
            act.sendBroadcast(intent);
        } else if (5 == flag) {
            Intent intent = new Intent("android.intent.action.SHOW_STATUSBAR");
            act.sendBroadcast(intent);
        }
    }

    public String getSystemDir() {
        return SYSTEMDIR;
    }

    public String getCardDir() {
        return TFCARDIR;
    }

    public String getDataDir() {
        return DATADIR;
    }

    public String getMediaDir() {
        return "";
    }

    public int getSoundData(byte[] src, byte[] dst, int srclen) {
        return 0;
    }

    public void setAudioParams(int streamType, int sampleRateInHz, int channelConfig, int audioFormat) {
    }

    public boolean getInited() {
        return true;
    }
}
