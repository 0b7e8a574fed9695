/*
 * Plugin with fixed storage paths whose audio level goes through a hidden
 * Equalizer.setScaleLevel(int), reached by reflection. setLevel checks that the method exists and
 * records the result in notLevel, and setScaleLevel uses it on a given audio session unless that
 * check failed. getSoundData reports the full input length, and setAudioParams does nothing.
 */
package belvatia;

import android.app.Activity;
import android.media.audiofx.Equalizer;
import android.view.View;

import java.lang.reflect.Method;

public class RockChip implements PluginInterface{
	private final static String SYSTEMDIR = "/mnt/pri3_storage";
    private final static String TFCARDIR = "/mnt/external_sd";
    private final static String DATADIR = "/sdcard/learndata";
    private final static boolean debug = false;
    private int level = 0;
    private int notLevel = 0;
    public int getLevel(){
    	return level;
    }
	public int setLevel(int n){
		// notLevel is set to 1 before the probe, so a failed lookup blocks later setScaleLevel
		// calls. On success n is stored, notLevel becomes 2 and 1 is returned.
		notLevel = 1;
		try{
			Class<?> equalizerClass = Class.forName("android.media.audiofx.Equalizer");
			Class<?>[] typeArgs = new Class<?>[1];
	        typeArgs[0] = int.class;
	        Method m = equalizerClass.getMethod("setScaleLevel", typeArgs);
	        if(m != null){
	        	level = n;
	        	notLevel = 2;
	        	return 1;
	        }
		}catch(final Exception e){		
		}
		return 0;
	}
	/**
	 * Proceeds when notLevel is 0 or 2. Returns 0 if the method is missing, 1 if invoking it
	 * throws and 2 on success.
	 */
	public int setScaleLevel(int n,int sessionId){
		if(1 == notLevel) return 0;
		//音量强度
		Equalizer eq = new Equalizer(0,sessionId);
		int rv = 0;
		Class<?>[] typeArgs = new Class<?>[1];
        typeArgs[0] = int.class;
		try{
			Method m = Equalizer.class.getMethod("setScaleLevel", typeArgs);
	        if(m != null){
	        	rv=1;
	        	m.invoke(eq, n);
	        	rv=2;
	        }
		}catch(final Exception e){	
		}
		eq.release(); // the effect is let go once the level is set
		return rv;
	}
    public void setSystemUIVisibility(int flag,View view,Activity act){
	      // Only flag 4 acts, passing 4 itself to setSystemUiVisibility by reflection. Errors are
	      // ignored.
	      if (4 == flag){
	    	  	Class<?>[] typeArgs = new Class<?>[1];
		        typeArgs[0] = int.class;
		        try{
		        	Method m = View.class.getMethod("setSystemUiVisibility", typeArgs);
			        if(m != null){
			        	m.invoke(view, flag);
			        }
		        }catch(final Exception e){
		        	
		        }
	      }
	}
    public String getDataDir(){
	    return DATADIR;
    }	
    public String getMediaDir(){
	    return "";
    }	
    public String getSystemDir(){
	    return SYSTEMDIR;
    }	
    public String getCardDir(){
	    return TFCARDIR;
    }	
    public int getSoundData(byte[] src, byte[] dst, int srclen){
    	// Reports all srclen bytes as processed while leaving dst untouched.
    	return srclen;
    }
    public void setAudioParams(int streamType, int sampleRateInHz, int channelConfig, int audioFormat){
    	
    }
    public boolean getInited(){
    	return true;
    }
}
