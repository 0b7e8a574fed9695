/*
 * Creates the engine's exam object; it has no Java behaviour of its own and only passes the
 * context to NativeObject.
 */
package com.zallanor.sparklehome;

import android.content.Context;

import com.zallanor.sparkle.NativeObject;

/** The engine's exam object, registered as "oexame". */
public class OExame extends NativeObject {
	public OExame(Context ctx) {
		super(ctx);
	}
}
