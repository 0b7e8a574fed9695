package com.bw.common;

/** Build switches. */
public class Configure {
	/** Debug logging. */
	public static final boolean DEBUG = false;
}
