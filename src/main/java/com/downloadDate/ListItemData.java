/*
 * Forms a node of the catalogue folder tree. Each node has a fixed id and title, a parent link and
 * a list of children; level and sort index are set by whoever places the node.
 */
package com.downloadDate;

import java.util.ArrayList;
import java.util.List;

/** A folder in the catalogue tree. */
public class ListItemData {
	private final String id;
	private final String title;
	private int level;
	private ListItemData parent;
	private final List<ListItemData> childList = new ArrayList<ListItemData>();
	private boolean mhasChild;
	private int cnSortIndex;

	public ListItemData(String id, String title) {
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getOutlineTitle() {
		return title;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public ListItemData getParent() {
		return parent;
	}

	public void setParent(ListItemData parent) {
		this.parent = parent;
	}

	/**
	 * Adding a child sets the flag, and nothing here clears it. The child's parent and level are
	 * not set here, so the caller sets them.
	 */
	public void addChild(ListItemData child) {
		childList.add(child);
		mhasChild = true;
	}

	public List<ListItemData> getChildList() {
		// The live list is returned, so adding through it skips addChild and leaves the flag
		// unchanged.
		return childList;
	}

	/** Whether children have been loaded under it. */
	public boolean isMhasChild() {
		return mhasChild;
	}

	public int getCnSortIndex() {
		return cnSortIndex;
	}

	public void setCnSortIndex(int cnSortIndex) {
		this.cnSortIndex = cnSortIndex;
	}
}
