/*
 * Holds the public fields of one menu entry; the constructor leaves ishide at false.
 */
package com.downloadDate;

/** An entry of the MENU popup. */
public class MenuInfoData {
	public int menuId;
	public String title;
	public int imageId;
	public boolean ishide;

	public MenuInfoData(int menuId, String title, int imageId) {
		this.menuId = menuId;
		this.title = title;
		this.imageId = imageId;
	}
}
