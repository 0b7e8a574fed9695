/*
 * Wraps the native audioscale library, loaded once when the class is initialised, and gates its
 * sound processing on the current plugin's level.
 */
package belvatia;

public class AudioScale {

    static {
        System.loadLibrary("audioscale");
    }

    static private native int getSoundBuf(byte[] src, byte[] dst, int srclen);
    static public native void setRate(int n);
    static public native void setParams(int streamType, int sampleRateInHz, int channelConfig, int audioFormat);

    static public int getSoundData(byte[] src, byte[] dst, int srclen) {
        int len = 0;
        // Needs PluginBuilder.build to have set a plugin first. Level 0 skips the native call, and
        // any native result at or below 0 is returned as 0.
        if (PluginBuilder.Instance().plugin.getLevel() == 0) {
            len = 0;
        } else {
            len = AudioScale.getSoundBuf(src, dst, srclen);
            if (len <= 0) {
                len = 0;
            }
        }

        return len;
    }

}
