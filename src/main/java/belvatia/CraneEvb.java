/*
 * Board plugin with fixed storage paths that drives the native AudioScale library. setLevel stores
 * the level and pushes a matching rate, setAudioParams forwards the stream format, and
 * getSoundData runs samples through AudioScale, which yields nothing while the level is 0. The
 * plugin reports itself as initialised from the start.
 */
package belvatia;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public class CraneEvb implements PluginInterface {

    private final static String SYSTEMDIR = "/pri3";
    private final static String TFCARDIR = "/mnt/extsd";
    private final static String DATADIR = "/mnt/sdcard/learndata";
    private int level = 0;

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public int setLevel(int n) {
        // Only levels 2, 4, -2 and -4 change the native rate, to 20, 40, -10 and -20. Any other
        // value, 0 included, is stored but leaves the last rate in place. Returns 1 in every case.
        level = n;
        if (n == 2) {
            AudioScale.setRate(20);
        } else if (n == 4) {
            AudioScale.setRate(40);
        } else if (n == -2) {
            AudioScale.setRate(-10);
        } else if (n == -4) {
            AudioScale.setRate(-20);
        }
        return 1;
    }

    @Override
    public int setScaleLevel(int n, int sessionId) {
        return 0;
    }

    @Override
    public void setSystemUIVisibility(int flag, View view, Activity act) {
        // Flag 4 sets the Integer.MIN_VALUE window flag as both value and mask, and flag 5
        // broadcasts the show-status-bar action. Other flags do nothing.
        if (4 == flag) {
            act.getWindow().setFlags(Integer.MIN_VALUE, Integer.MIN_VALUE);
        } else if (5 == flag) {
            Intent intent = new Intent("android.intent.action.SHOW_STATUSBAR");
            act.sendBroadcast(intent);
        }
    }

    @Override
    public String getSystemDir() {
        return SYSTEMDIR;
    }

    @Override
    public String getCardDir() {
        return TFCARDIR;
    }

    @Override
    public String getDataDir() {
        return DATADIR;
    }

    @Override
    public String getMediaDir() {
        return "";
    }

    @Override
    public int getSoundData(byte[] src, byte[] dst, int srclen) {
        int length;
        // The result is 0 when the singleton plugin's level is 0 or the native call returns 0 or
        // less; otherwise it is the native byte count.
        length = AudioScale.getSoundData(src, dst, srclen);
        return length;
    }

    @Override
    public void setAudioParams(int streamType, int sampleRateInHz, int channelConfig, int audioFormat) {
        AudioScale.setParams(streamType, sampleRateInHz, channelConfig, audioFormat);
    }

    @Override
    public boolean getInited() {
        return true;
    }
}
