/*
 * Gives the tlplayer a video surface that behaves exactly like the wzplayer's, adding only its own
 * type.
 */
package com.bramelia.tlplayer.gles2;

import android.content.Context;

import com.bramelia.wzplayer.gles2.WzPlayerGLSurfaceView;

/** The GL surface of the tlplayer's video: the same surface as the wzplayer's. */
public class TlPlayerGLSurfaceView extends WzPlayerGLSurfaceView {
	public TlPlayerGLSurfaceView(Context context) {
		super(context);
	}
}
