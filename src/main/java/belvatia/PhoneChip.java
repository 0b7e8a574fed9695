/*
 * Fallback plugin for device names not matched elsewhere, with fixed sdcard paths. setLevel pushes
 * rates to the native AudioScale library, but getSoundData here returns 0 and setAudioParams does
 * nothing. Equality is defined through the text "p".
 */
package belvatia;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Method;

public class PhoneChip implements PluginInterface{
	private final static String SYSTEMDIR = "/sdcard";
    private final static String TFCARDIR = "/mnt/external_sd";
    private final static String DATADIR = "/sdcard/learndata";
    private final static boolean debug = false;
    private int level = 0;
    private int notLevel = 0;
    private boolean isDebug = debug;
    public int getLevel(){
    	return level;
    }
	public int setLevel(int n){
		// isDebug takes the debug constant, false, so this branch runs. Levels 2, 4, -2 and -4 map
		// to rates 20, 40, -10 and -20, and other values are only stored. The return is 0 either
		// way.
		if(!isDebug){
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
		}
		return 0;
	}
	public int setScaleLevel(int n,int sessionId){
		return 0;
	}
    public void setSystemUIVisibility(int flag,View view,Activity act){
	      // Only flag 4 acts, passing 4 itself as the visibility bits through reflection. Failures
	      // are swallowed.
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
    public String getSystemDir(){
	    return SYSTEMDIR;
    }	
    public String getCardDir(){
	    return TFCARDIR;
    }	
    public int getSoundData(byte[] src, byte[] dst, int srclen){
    	return 0; 
    }
    public String getMediaDir(){
        return "";
  }
    public void setAudioParams(int streamType, int sampleRateInHz, int channelConfig, int audioFormat){
    }
    
    @Override
    public boolean equals(Object o){
    	// Any object whose toString gives "p" counts as equal, so every PhoneChip equals every
    	// other.
    	return "p".equals(o.toString());
    }
    
    @Override
    public String toString(){
    	return "p";
    }
    
    public boolean getInited(){
    	return true;
    }
}
