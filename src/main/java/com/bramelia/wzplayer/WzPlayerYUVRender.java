/*
 * Declares native create, render and destroy calls that work on an int handle.
 */
package com.bramelia.wzplayer;

public class WzPlayerYUVRender {

    private native int create(String name, int width, int height);

    private native int render(int handle, int result); 
    
    private native int destory(int handle);
}
