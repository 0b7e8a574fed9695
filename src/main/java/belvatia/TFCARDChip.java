/*
 * Plugin that derives its storage folders from the mounted user and media volumes. Each directory
 * getter calls initpath, which fills static path fields once, so every instance shares them.
 * CompareFileLastTime decides whether the media volume merely mirrors the user volume. Only the
 * first construction records the OS name and release and sets the static isInit that getInited
 * reports. The audio level goes through a hidden Equalizer.setScaleLevel(int) reached by
 * reflection, while the sound data methods are inert.
 */
package belvatia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.audiofx.Equalizer;
import android.os.Environment;
import android.view.View;

import com.zallanor.devinfo.Dev_MountInfo;
import com.zallanor.sparklehome.SparkleHome;

import java.io.File;
import java.lang.reflect.Method;

public class TFCARDChip implements PluginInterface {

    public final static boolean isuserHide = false;
    private final static boolean debug = false;
    private static boolean isInit = false;
    private static String DATADIR = "";
    private static String SYSTEMDIR = "";
    private static String TFCARDIR = "";
    private static String MEDIADIR = "";
    private static String ANDROID_VER = "";
    private String os_Str = null;
    private int level = 0;
    private int notLevel = 0;
    public static String tag = "SparkleHome";

    public TFCARDChip(String os, String vers) {
        // Only the first instance stores os_Str. Later instances keep it null, so their
        // setSystemUIVisibility only hides the navigation bar.
        if (!isInit) {
            isInit = true;
            os_Str = os;
            ANDROID_VER = vers;
        }
    }

    public int getLevel() {
        return level;
    }

    public int setLevel(int n) {
        // notLevel becomes 1 before probing, so a missing method blocks later setScaleLevel calls.
        // On success n is stored, notLevel becomes 2 and 1 is returned.
        notLevel = 1;
        try {
            Class<?> equalizerClass = Class.forName("android.media.audiofx.Equalizer");
            Class<?>[] typeArgs = new Class<?>[1];
            typeArgs[0] = int.class;
            Method m = equalizerClass.getMethod("setScaleLevel", typeArgs);
            if (m != null) {
                level = n;
                notLevel = 2;
                return 1;
            }
        } catch (final Exception e) {
        }
        return 0;
    }

    /**
     * Runs when notLevel is 0 or 2, returning 0 if the method is missing, 1 if invoking it throws
     * and 2 on success. The Equalizer is created outside the try, so a construction failure
     * reaches the caller.
     */
    public int setScaleLevel(int n, int sessionId) {
        if (1 == notLevel) {
            return 0;
        }
        //音量强度
        Equalizer eq = new Equalizer(0, sessionId);
        int rv = 0;
        Class<?>[] typeArgs = new Class<?>[1];
        typeArgs[0] = int.class;
        try {
            Method m = Equalizer.class.getMethod("setScaleLevel", typeArgs);
            if (m != null) {
                rv = 1;
                m.invoke(eq, n);
                rv = 2;
            }
        } catch (final Exception e) {
        }
        eq.release(); // the effect is let go once the level is set
        return rv;
    }

    @SuppressLint("NewApi")
    public void setSystemUIVisibility(int flag, View view, Activity act) {
        // The navigation bar is hidden on every call, before the flag is considered and regardless
        // of its value.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        if (os_Str != null) {
            setUIVisibilityFlag(flag, view, act);
        }
    }

    @SuppressLint("NewApi")
    private void setUIVisibilityFlag(int flag, View view, Activity act) {
        Class<?>[] typeArgs = new Class<?>[1];
        typeArgs[0] = int.class;
        try {
            Method m = View.class.getMethod("setSystemUiVisibility", typeArgs);
            if (m != null) {
                // Bit 8 is always ORed in, so flag 4 becomes 12.
                m.invoke(view, flag | 8);
            }
        } catch (final Exception e) {
        }
    }

    public String getDataDir() {
        initpath();
        return DATADIR;
    }

    public String getSystemDir() {
        initpath();
        // A non-empty APK_ASSET_DIR replaces the computed folder and stays in the static field for
        // later calls.
        SYSTEMDIR = SparkleHome.APK_ASSET_DIR.isEmpty() ? SYSTEMDIR : SparkleHome.APK_ASSET_DIR;
        return SYSTEMDIR;
    }

    public String getCardDir() {
        initpath();
        return TFCARDIR;
    }

    public String getMediaDir() {
        initpath();
        // Falls back to the card folder when no media path was computed.
        return MEDIADIR.equals("") ? getCardDir() : MEDIADIR;
    }

    public int getSoundData(byte[] src, byte[] dst, int srclen) {
        return 0;
    }

    public void setAudioParams(int streamType, int sampleRateInHz, int channelConfig, int audioFormat) {
    }

    private void initpath() {
        // A non-empty SYSTEMDIR marks the paths as computed, so the mount lookup runs only once
        // while the class stays loaded.
        if (!SYSTEMDIR.equals("")) {
            return;
        }

        Dev_MountInfo dev = Dev_MountInfo.getInstance();

        String tmpuserpath = dev.getUserPath(isuserHide);
        String tmpmediapath = dev.getMediaPath(isuserHide);

        // An empty user path falls back to primary external storage, and an empty media path falls
        // back to the user path.
        if (tmpuserpath.isEmpty()) {
            tmpuserpath = Environment.getExternalStorageDirectory().toString();
        }

        if (tmpmediapath.isEmpty()) {
            tmpmediapath = tmpuserpath;
        }

        // A true result means the media tree mirrors the user tree, so the media path moves to
        // primary external storage. When the media path was copied from the user path, both trees
        // are the same files, and the result is true whenever the three files exist.
        if (CompareFileLastTime(tmpuserpath, tmpmediapath)) {
            tmpmediapath = Environment.getExternalStorageDirectory().toString();
        }

        // DATADIR is placed under the media path here and is moved under the user path below when
        // the two volumes match.
        SYSTEMDIR = tmpuserpath + "/" + "系统文件";
        TFCARDIR = tmpuserpath + "/" + "下载资料";
        MEDIADIR = tmpmediapath;
        DATADIR = MEDIADIR + "/" + "下载资料";

        File dFile = new File(tmpuserpath);
        File tFile = new File(tmpmediapath);

        // both paths look like the same storage
        if (dFile.exists() && tFile.exists()) {
            // Equal modification time, total space and usable space are taken to mean the same
            // volume.
            if (dFile.lastModified() == tFile.lastModified()
                    && dFile.getTotalSpace() == tFile.getTotalSpace()
                    && dFile.getUsableSpace() == tFile.getUsableSpace()) {
                tmpuserpath = tmpmediapath;
            }
        }

        // For example, a user path of /mnt/sdcard with no media path and no data folder makes both
        // paths equal, so DATADIR becomes TFCARDIR.
        if (tmpuserpath.equals(tmpmediapath)) {
            DATADIR = TFCARDIR;
        }
    }

    /**
     * Returns true only when the data_1600x960 folder exists under both roots and the three named
     * files exist in both with identical modification times. The loop stops at the first missing
     * or differing file, which leaves the count short of three.
     */
    public boolean CompareFileLastTime(String userpath, String mediapath) {
        boolean ret = false;
        String HeadString = "/系统文件/data_1600x960/";
        userpath += HeadString;
        mediapath += HeadString;

        File mFile = new File(mediapath);
        if (!mFile.exists()) {
            return ret;
        }

        mFile = new File(userpath);
        if (!mFile.exists()) {
            return ret;
        }

        String mArr[] = {"sparkle.tem", "launcher.tem", "libary.swf"};
        String mupath, mmpath;
        int mlen = mArr.length;
        File muFile, mmFile;
        int cclen = 0;
        for (int i = 0; i < mlen; i++) {
            mupath = userpath + mArr[i];
            mmpath = mediapath + mArr[i];
            muFile = new File(mupath);
            mmFile = new File(mmpath);
            if (!muFile.exists() || !mmFile.exists()) {
                break;
            }
            if (muFile.lastModified() != mmFile.lastModified()) {
                break;
            }
            cclen++;
        }

        if (cclen == mlen) {
            ret = true;
        }

        return ret;
    }

    public boolean getInited() {
        // Static, so it is true once any instance has been constructed.
        return isInit;
    }
}
