/*
 * Makes the player's GL surface request an OpenGL ES 2 context before any renderer is set.
 */
package com.bramelia.wzplayer.gles2;

import android.content.Context;

/** A GLES 2 surface for WzPlayerGL2Impl. */
public class WzPlayerGL2View extends WzPlayerGLSurfaceView {
	public WzPlayerGL2View(Context context) {
		super(context);
		setEGLContextClientVersion(2);
	}
}
