/*
 * Holds a numeric version with its url and md5 strings, joined by spaces in toString.
 */
package com.zallanor.sparklehome;

class Version
{
    float version;
    String url;
    String md5;
        
    public Version(String ver, String url, String md5) {
    	this.url = url;
    	this.md5 = md5;
    	try {
    		// A version string that cannot be parsed leaves version at 0.0.
    		version = Float.parseFloat(ver);
    	} catch (Exception e) {
    		
    	}
    }
    
    public String toString() {
    	return version + " " + url + " " + md5;
    }
};
