/*
 * Holds an index entry's id, title and path, filled through either constructor or the setters;
 * fields that are not set stay null or 0.
 */
package com.downloadDate;

/** A catalogue index entry (subject, grade, publisher or the searched folder). */
public class IndexData {
	private int id;
	private String title;
	private String path;

	public IndexData() {
	}

	public IndexData(String title, int id) {
		this.title = title;
		this.id = id;
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
