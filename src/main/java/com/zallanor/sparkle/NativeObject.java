/*
 * Serves as the base for objects the Sparkle engine calls into. It keeps the context given at
 * construction and the name and player given at onInit. The lifecycle hooks do nothing here, so a
 * subclass overrides only those it needs, calling this onInit to keep the name and player.
 */
package com.zallanor.sparkle;

import android.content.Context;

/**
 * A Java object that the Sparkle engine reaches by the name it was registered under
 * (SparklePlayer.RegisterNativeObject). The player thread calls onInit before the first frame and
 * onDestroy when it stops; the engine calls onPause, onResume and onPoll.
 */
public class NativeObject {
	protected Context mContext;
	protected String mName;
	protected SparklePlayer mPlayer;

	public NativeObject(Context ctx) {
		mContext = ctx;
	}

	public void onInit(String name, SparklePlayer player) {
		mName = name;
		mPlayer = player;
	}

	public void onDestroy() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onPoll() {
	}

	/** Binds a native peer to this object; subclasses that have one declare it native. */
	protected void InitNative(String Path, String Filter, Object obj) {
	}
}
