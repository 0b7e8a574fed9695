/*
 * A plain mutable holder: the constructor sets all three public fields, and callers may overwrite
 * them directly afterwards.
 */
package com.zallanor.sparklehome;

/** The state of a download as DownloadManager reports it, with its byte counts. */
public class DownState {
	public int state;
	public int total;
	public int loadsize;

	public DownState(int state, int total, int loadsize) {
		this.state = state;
		this.total = total;
		this.loadsize = loadsize;
	}
}
