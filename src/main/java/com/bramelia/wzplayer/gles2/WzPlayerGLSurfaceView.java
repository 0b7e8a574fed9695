/*
 * Extends GLSurfaceView so that the renderer it is given also learns, through onSurfaceLost, when
 * the surface is destroyed.
 */
package com.bramelia.wzplayer.gles2;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

/** The GL surface the player's video is drawn on; its renderer is told when the surface is lost. */
public class WzPlayerGLSurfaceView extends GLSurfaceView {
	public interface Renderer extends GLSurfaceView.Renderer {
		/** The surface is gone, and with it the GL objects made on it. */
		void onSurfaceLost();
	}

	private Renderer mRenderer;

	public WzPlayerGLSurfaceView(Context context) {
		super(context);
	}

	public void setRenderer(Renderer renderer) {
		mRenderer = renderer;
		super.setRenderer(renderer);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The renderer hears of the loss before GLSurfaceView's own handling stops the GL thread;
		// with no renderer set, only the default handling runs.
		if (mRenderer != null)
			mRenderer.onSurfaceLost();
		super.surfaceDestroyed(holder);
	}
}
