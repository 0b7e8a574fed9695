/*
 * Contract that each board plugin implements: audio level and scaling, system UI visibility flags,
 * storage directory lookups, sound data processing, audio format setup and an initialisation
 * check.
 */
package belvatia;

import android.app.Activity;
import android.view.View;

public interface PluginInterface {
    int getLevel();
    int setLevel(int n);
    int setScaleLevel(int n,int sessionId);
    void setSystemUIVisibility(int flag,View view,Activity act);
    String getDataDir();
    String getMediaDir();
    String getSystemDir();
    String getCardDir();
    int getSoundData(byte[] src, byte[] dst, int srclen);
    void setAudioParams(int streamType, int sampleRateInHz, int channelConfig, int audioFormat);
    boolean getInited();
}
