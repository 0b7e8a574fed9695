/*
 * Describes one entry of a file list (name, size, media type and icon) and can be serialized
 * without its icon. The two extension arrays list the suffixes for video and audio files.
 */
package com.bramelia.tlplayer;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * 文件列表相关信息类
 *
 */
public class TlPlayerItemInfo implements Serializable {
	/**
	 * A fixed value keeps earlier serialized items readable after compatible changes to this
	 * class.
	 */
	private static final long serialVersionUID = -738265888959292655L;
	/**
	 * Every entry includes the leading dot and is lower case.
	 */
	public static final String[] m_videos = { ".wmv", ".avi", ".rm", ".rmvb", ".mp4", ".mov", ".3gp", ".asf", ".asx", ".mkv", ".m4v", ".flv", ".mpg", ".dat", ".vob" };
	public static final String[] m_audios = { ".mp3", ".wav", ".wma", ".ogg", ".ape" };
	public static final int MEDIA_TYPE_DIR = 0;
	public static final int MEDIA_TYPE_AUDIO = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	public static final int MEDIA_TYPE_OTHER = 3;

	/**
	 * Drawable is not Serializable, so the icon is not serialized with the item.
	 */
	private transient Drawable m_icon = null;
	private int m_filesize = 0;
	private String m_name = null;
	/**
	 * A new item is treated as a directory until setMediaType is called.
	 */
	private int m_mediatype = MEDIA_TYPE_DIR;

	public TlPlayerItemInfo() {

	}

	public Drawable getIcon() {
		return m_icon;
	}

	public void setIcon(Drawable icon) {
		m_icon = icon;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public int getFileSize() {
		return m_filesize;
	}

	public void setFileSize(int filesize) {
		m_filesize = filesize;
	}

	public int getMediaType() {
		return m_mediatype;
	}

	public void setMediaType(int nType) {
		m_mediatype = nType;
	}
}
