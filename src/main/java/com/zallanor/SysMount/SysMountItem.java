/*
 * Record of one candidate storage mount: its path, the first read/write option from mount output,
 * whether every system file exists there, and free bytes captured at creation.
 */
package com.zallanor.SysMount;

public class SysMountItem {
	
	private String _Path;
	private boolean _isSysPath;
	private String _rwMode;
	private long   _FreeSpace;

	public SysMountItem(final String szPath, final String szMode, final boolean szIsSysPath, final long szFreeSpace)
	{
		_Path 		= szPath;
		_rwMode 	= szMode;
		_isSysPath 	= szIsSysPath;
		_FreeSpace	= szFreeSpace;
	}
	
	public boolean GetIsSysPath()
	{
		return _isSysPath;
	}

	public String GetRWMode()
	{
		return _rwMode;
	}
	
	public String GetPath()
	{
		return _Path;
	}
	
	public long GetFreeSpace()
	{
		return _FreeSpace;
	}
}
