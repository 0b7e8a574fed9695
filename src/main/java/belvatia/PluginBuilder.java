/*
 * Lazily created singleton that reads build properties from /system/build.prop and picks the board
 * plugin that the rest of the code reaches through its plugin field. The constructor fills
 * product, version release, SDK level and board platform. build then chooses a PluginInterface
 * from the product name, and setVersion turns the release string into a float. The screen helpers
 * map a width and height to a standard height, a launcher prefix and a data folder name.
 */
package belvatia;

import java.io.FileInputStream;
import java.util.Properties;

public class PluginBuilder {

    private static PluginBuilder instance = null;
    public static String product = null;
    public static String platform = null;
    public PluginInterface plugin = null;
    private float version = 0.0f;
    Properties properties = new Properties();
    private String vers = null;
    private String SDK_LEVEL = null;
    private static boolean IS_FROMTFCARD = true;

    /**
     * Any failure while opening or loading leaves the fields null. The close in finally is
     * wrapped, so a null stream or a close error is ignored.
     */
    private PluginBuilder() {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream("/system/build.prop");
            properties.load(fis);

            product = properties.getProperty("ro.build.product", null);
            vers = properties.getProperty("ro.build.version.release", null);
            SDK_LEVEL = properties.getProperty("ro.build.version.sdk", null);
            platform = properties.getProperty("ro.board.platform", null);

        } catch (Exception e) {
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
            }
        }
    }

    public static PluginBuilder Instance() {
        if (instance == null) {
            instance = new PluginBuilder();
        }
        return instance;
    }

    /**
     * The product from build.prop, when present, replaces the argument. Returns false only when
     * both are null, and the plugin is then left as it was.
     */
    public boolean build(String os) {
        boolean flag = false;
        if (product != null) {
            os = product;
        }
        if (os != null) {
            os = os.toLowerCase();
            // While IS_FROMTFCARD is true, every name yields TFCARDChip. Otherwise a name starting
            // with "rk", for example "rk3188", gives YYRockChip, then the substring checks below
            // run in order, with PhoneChip as the catch-all.
            if (IS_FROMTFCARD) {
                plugin = new TFCARDChip(os, vers);
                flag = true;
            } else if (os.length() > 1 && os.charAt(0) == 'r' && os.charAt(1) == 'k') {
                plugin = new YYRockChip();
                flag = true;
            } else if (os.indexOf("nuclear") > -1) {
                plugin = new NuclearChip();
                flag = true;
            } else if (os.indexOf("tcc") > -1) {
                plugin = new TccChip();
                flag = true;
            } else if (os.indexOf("yy") > -1) {
                plugin = new YYRockChip();
                flag = true;
            } else if (os.indexOf("Capacitive") > -1) {
                plugin = new ZallanorChip();
                flag = true;
            } else {
                plugin = new PhoneChip();
                flag = true;
            }
        }
        return flag;
    }

    public void setVersion(String v) {
        String[] num = null;
        // The release string from build.prop takes priority over v.
        if (vers != null) {
            num = vers.split("\\.");
        } else {
            num = v.split("\\.");
        }
        version = 0;
        int numlen = num.length;
        int movebyte = 0;
        int len = 0;
        double temp = 0;
        try {
            // This is the major part; if it does not parse, 4 is used instead.
            version += Integer.parseInt(num[0], 10);
        } catch (Exception e) {
            version += 4;
        }
        // each further part is appended as decimal digits after the previous ones
        try {
            // Each later part is divided by 10 raised to the total number of digits seen so far.
            // "4.0.3" gives 4 + 0/10 + 3/100 = 4.03, and "4.4.2" gives 4.42. A part that fails to
            // parse ends the loop, keeping what was already added.
            for (int i = 1; i < numlen; i++) {
                len = num[i].length();
                temp = (double) Float.parseFloat(num[i]);
                movebyte += len;
                version += temp / Math.pow(10, movebyte);
            }
        } catch (Exception e) {
        }

    }

    public float getVersion() {
        return version;
    }
    
    /**
     * Known widths snap to a standard height, with the given height choosing between two options.
     * A width of 800 gives 600 when h exceeds 480 and 480 otherwise, so 800x600 stays 600. Unknown
     * widths return h unchanged.
     */
    public int getScreenHeight(int w, int h){
    	int height = h;
    	if(w == 800 && h > 480){
    		height = 600;
    	}else if(w == 800){
    		height = 480;
    	}else if(w == 1024 && h > 600){
    		height = 768;
    	}else if(w == 1024){
    		height = 600;
    	}else if(w == 1280 && h > 720){
    		height = 800;
    	}else if(w == 1280){
    		height = 720;
    	}else if(w == 1920){
    		height = 1080;
    	}else if(w == 2048){
    		height = 1536;
    	}
    	return height;
    }
    
    public String getLauncherHeadString(int w, int h){
    	String headString = "4x3_";
    	// Non-positive sizes default to the 4x3 prefix, which also avoids dividing by zero.
    	if(w<=0 || h<=0){return headString;}
    	double wd = 0,hd = 0,mid = 0;
    	wd = w + 0.0;
    	hd = h + 0.0;
    	mid = wd/hd;
    	double HDMIResolution= 1920.0/1125.0;
    	double MIDResolution = 4.0/3.0;
    	// Picks whichever reference ratio is nearer, with ties going to 16x9. 1280x800 has ratio
    	// 1.6, about 0.107 from 1920/1125 and 0.267 from 4/3, so it gets "16x9_"; 1024x768 gets
    	// "4x3_".
    	if(Math.abs(mid-HDMIResolution) > Math.abs(mid-MIDResolution)){
    		headString = "4x3_";
    	}else{
    		headString = "16x9_";
    	}
    	return headString;
    }
    
    public String getSparkleVersion(int w, int h){
    	// Produces, for example, "/data_1600x960/".
    	return "/data_"+getSparkleResolution(w,h)+"/";
    }
    
    public String getSparkleResolution(int w, int h){
    	String headString = "";
    	// Widths up to 800 and a zero height return early, which also keeps the ratio below from
    	// dividing by zero.
    	if(w<=800 || h==0){
    		return "1600x960";
    	}
    	double wd = 0,hd = 0,mid = 0;
    	wd = w + 0.0;
    	hd = h + 0.0;
    	mid = wd/hd;
    	double HDMIResolution= 1920.0/1125.0;
    	double MIDResolution = 4.0/3.0;
    	if(Math.abs(mid-HDMIResolution) > Math.abs(mid-MIDResolution)){
    		headString = "1600x960";
    	}else{
    		headString = "1600x960";
    	}
    	return headString;
    }
    

}
