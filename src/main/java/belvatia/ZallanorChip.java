/*
 * Supplies a device profile whose system and card paths both point at the shared storage root,
 * while audio scaling and UI flags go through reflection so missing platform methods only make
 * calls fail quietly. setLevel probes Equalizer once and records the result in notLevel.
 * setScaleLevel reads that result and skips its work when the probe failed. Without a prior
 * setLevel, scaling is still attempted.
 */
package belvatia;

import android.app.Activity;
import android.media.audiofx.Equalizer;
import android.view.View;

import java.lang.reflect.Method;

public class ZallanorChip implements PluginInterface {
    private final static boolean debug = false;

    private final static String SYSTEMDIR = "/sdcard";
    private final static String TFCARDIR = "/sdcard";
    private final static String DATADIR = "/sdcard/learndata";
    /**
     * Remembers the level accepted by setLevel; nothing here applies it.
     */
    private int level = 0;
    /**
     * Shared probe state: 1 after a failed probe, 2 after a successful one, 0 before any probe.
     */
    private int notLevel = 0;

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public int setLevel(int level) {
        notLevel = 1;
        try {
            Class<?> equalizerClass = Class.forName("android.media.audiofx.Equalizer");
            Class<?>[] typeArgs = new Class[1];
            typeArgs[0] = int.class;
            Method method = equalizerClass.getMethod("setScaleLevel", typeArgs);
            if (method != null)
            {
                this.level = level;
                notLevel = 2;
                // Returns 1 only when Equalizer exposes a public setScaleLevel(int).
                return 1;
            }
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }

    // Returns 0 if the method is missing, 1 if the call failed, 2 on success
    @Override
    public int setScaleLevel(int level, int sessionId) {
        int result = 0;
        // Example: setLevel failed, so notLevel is 1 and this returns 0 at once.
        if (1 != notLevel) {
            Equalizer mEqualizer = new Equalizer(0, sessionId);
            Class<?>[] typeArgs = new Class[1];
            typeArgs[0] = int.class;
            try {
                Method method = Equalizer.class.getMethod("setScaleLevel", typeArgs);
                if (method != null)
                {
                    // Marks that the method was found; an exception from invoke leaves the result
                    // at 1.
                    result = 1;
                    method.invoke(mEqualizer, level);
                    result = 2;
                }
            } catch (Exception e) {
            }
            // Not reached if the Equalizer constructor throws, since that call is outside the try.
            mEqualizer.release(); // the effect is let go once the level is set
        }

        return result;
    }

    @Override
    public void setSystemUIVisibility(int flag, View decorView, Activity mActivity){
        // Only the value 4 is forwarded to decorView; mActivity is not used.
        if (4 == flag) {
            Class<?>[] typeArgs = new Class[1];
            typeArgs[0] = int.class;
            try {
                Method method = View.class.getMethod("setSystemUiVisibility", typeArgs);
                if (method != null)
                {
                    method.invoke(decorView, flag);
                }
            } catch (Exception e) {

            }
        }
    }

    @Override
    public String getDataDir() {
        return DATADIR;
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
    public boolean getInited() {
        // Always reports ready, as no setup is needed.
        return true;
    }

    @Override
    public String getMediaDir() {
        return "";
    }

    @Override
    public int getSoundData(byte[] src, byte[] dst, int srclen) {
        // Produces no data and reports a length of 0.
        return 0;
    }

    @Override
    public void setAudioParams(int streamType, int sampleRateInHz, int channelConfig, int audioFormat) {

    }
}
