/*
 * Immutable entry for one option row: an icon resource ID, where -1 means no icon, a display
 * title, and a key used for selection.
 */
package com.zallanor.camera;

public class OptionItem {
	private int IconID = -1;
	private String Title = "";
	private String Key = "";

	public OptionItem(int mIconID, String mTitle,String mKey) {
		this.IconID = mIconID;
		this.Title = mTitle;
		this.Key = mKey;
	}

	public int getItemIcon() {
		return IconID;
	}

	public String getItemTitle() {
		return Title;
	}

	public String getItemKey() {
		return Key;
	}

}
