/*
 * Creates the engine's news object; it adds no Java behaviour and only passes the context to
 * NativeObject.
 */
package com.zallanor.sparklehome;

import android.content.Context;

import com.zallanor.sparkle.NativeObject;

/** The engine's news object, registered as "news". */
public class News extends NativeObject {
	public News(Context ctx) {
		super(ctx);
	}
}
