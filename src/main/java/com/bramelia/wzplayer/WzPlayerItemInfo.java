/*
 * A serializable record for one media list entry: icon, name, file size and a kind from the
 * MEDIA_TYPE_ constants, plus extension tables for sorting file names into audio or video. The
 * accessors are plain getters and setters with no validation.
 */
package com.bramelia.wzplayer;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class WzPlayerItemInfo implements Serializable {
	
	public static final int MEDIA_TYPE_DIR	 = 0x0000;	//目录
	public static final int MEDIA_TYPE_AUDIO = 0x0001;	//音频媒体
	public static final int MEDIA_TYPE_VIDEO = 0x0002;  //视频媒体
	public static final int MEDIA_TYPE_OTHER = 0x0003;  //其他文件
	private static final long serialVersionUID = -738265888959292655L;
	
	/**
	 * Entries are lowercase with a leading dot, so a case-sensitive suffix match against them
	 * would miss a name such as CLIP.MP4.
	 */
	public static final String[] m_videos = {".wmv",".avi",".rm",".rmvb",
		                                     ".mp4",".mov",".3gp",".asf",
		                                     ".asx",".mkv",".m4v",".flv",
		                                     ".mpg",".dat",".vob",".yuv"};
	
	public static final String[] m_audios = {".mp3",".wav",".wma",".ogg",
		                                     ".ape",".tea"};

	private Drawable  m_icon = null;
	private int       m_filesize = 0;
	private String    m_name = null;
	/**
	 * Defaults to 0, which is MEDIA_TYPE_DIR, until setMediaType is called.
	 */
	private int	      m_mediatype = 0;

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
		this.m_filesize = filesize;
	}
	
	public int getMediaType() {
		return m_mediatype;
	}
	
	public void setMediaType(int nType) {
		this.m_mediatype = nType;
	}
}
