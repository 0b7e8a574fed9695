/*
 * Builds a list of SourceDate entries, either from SAX events of an XML listing or from direct
 * SetRootInfo and SetItemInfo calls. A Root element or SetRootInfo sets the parent ID, parent path
 * and page count that later items copy. Each Item becomes a file or directory entry inserted at
 * index 0 of the caller's list, so the list ends up in reverse document order. File entries whose
 * relative path has a ".." segment are dropped, and every other file saves to
 * MainService.strSdcard joined with that relative path.
 */
package com.fennelor;

import com.downloadDate.SourceDate;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SourceHandler extends DefaultHandler{
	private List<SourceDate> sourceList;
	private SourceDate elem;
	private String preTAG;
	private static final String TAG = "*SourceHandler*";
	private int nParentID ;
	private String szParentPath ;
	private int nPage;
	public static final boolean nPrintf = false;
	public SourceHandler(List<SourceDate> source){
		sourceList = source;
	}
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	/**
	 * The page value is rounded up, so 2.3 gives 3.
	 */
	public void SetRootInfo(int nID,String szPath,float  fpage ){
		nParentID = nID;
		szParentPath = szPath;
		nPage = (int) Math.ceil(fpage);

	}
	/**
	 * Names for which MainTabActivity.DirIsHidden returns true are skipped. isDir equal to 1 marks
	 * a directory, and any other value makes a file, which needs a URL with at least two slashes
	 * after the scheme.
	 */
	public void SetItemInfo(int nID,String szName,int filesize,String szDate,String szMd5,String szDownloadID,String Url,int isDir)
	{
		if (!MainTabActivity.DirIsHidden(szName))
		{
			elem = new SourceDate();
			elem.setParentID(nParentID);
			elem.setParent(szParentPath);
			elem.setParentPage(nPage);
			elem.setName(szName);
			elem.setID(nID);
			if(isDir!=1)
			{
				elem.setFilesize(filesize);
				elem.setModifydate(szDate);
				elem.setMD5(szMd5);
				elem.setDownloadID(szDownloadID);
				// Skip the host and the first path segment of the URL
				int nPos = Url.indexOf('/', "http://".length());
				nPos = Url.indexOf('/',nPos+1 );
				String szSubUrl = Url.substring(nPos+1);
				if (hasParentSegment(szSubUrl))
				{
					// Returning here means the item is never added to the list.
					return;
				}
				elem.setSavepath(MainService.strSdcard+"/"+szSubUrl);
				elem.setUrl(Url);
				elem.setisDir(false);
			} 
			else
			{
				elem.setisDir(true);
			}
			sourceList.add(0,elem); 
		}
	}
	 
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		preTAG =localName;
		// Root attributes are read by position: index 1 is the parent ID and index 2 the parent
		// path, and indexes 3 and 4 give nPage as the ceiling of nSize / nCount, so 25 and 10 give
		// 3.
		if("Root".equals(localName))
		{
			attributes.getValue(0);
			nParentID = Integer.parseInt(attributes.getValue(1));
			szParentPath = attributes.getValue(2);
			int nSize = Integer.parseInt(attributes.getValue(3));
			int nCount = Integer.parseInt(attributes.getValue(4));
                        if (nPrintf)
			android.util.Log.d("Roottag", nSize +"::"+ nCount+":::"+szParentPath);
			double dPage = (float)nSize/(float)nCount ;
			nPage = (int) Math.ceil(dPage);

		}
		if("Item".equals(localName)){
			int nCount = attributes.getLength();
			elem = new SourceDate();
			// Item attributes are positional too: index 0 is an encrypted name and index 1 the ID.
			String szname = MainService.DecryptDes(attributes.getValue(0));
			int nID = Integer.parseInt(attributes.getValue(1));
			elem.setName(szname);
			elem.setID(nID);
			// Seven attributes mean a file: size, date, MD5 and an encrypted URL whose part after
			// "/downloaddl/" is the relative save path. Three attributes mean a directory, which
			// is given no parent fields on this path.
			if(attributes.getLength()==7)
			{
				elem.setParentID(nParentID);
				elem.setParent(szParentPath);
				elem.setParentPage(nPage);
				elem.setFilesize(Integer.parseInt(attributes.getValue(3)));
				elem.setModifydate(attributes.getValue(4));
				elem.setMD5(attributes.getValue(5));
				String szUrl = MainService.DecryptDes(attributes.getValue(6));
				String[] a = szUrl.split("/downloaddl/");
				if (hasParentSegment(a[1]))
				{
					// A null elem makes endElement skip this item.
					elem = null;
				}
				else
				{
					elem.setSavepath(MainService.strSdcard+"/"+a[1]);
					elem.setUrl(szUrl);
					elem.setisDir(false);
				}
			}
			else if(attributes.getLength()==3)
			{
				elem.setisDir(true);
			}

		}
		super.startElement(uri, localName, qName, attributes);
	}
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		preTAG = "";
		if("Root".equals(localName))
		{
            if (nPrintf)
			android.util.Log.e("ROOT","find Root End");

		}
		// Items are added at their end tag, not their start tag, so the fields filled in
		// startElement are complete.
		if("Item".equals(localName) && elem != null){
			sourceList.add(0,elem); 
		}
		super.endElement(uri, localName, qName);

	}
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if("Item".equals(preTAG)){
			String data = new String(ch,start,length);
		}

		super.characters(ch, start, length);
	}

	public List<SourceDate> getsourceList() {
		return sourceList;
	}

	/**
	 * Splits on both forward and back slashes, so a/../b and a\..\b both return true while a..b
	 * returns false.
	 */
	private static boolean hasParentSegment(String subPath) {
		for (String seg : subPath.split("[/\\\\]")) {
			if (seg.equals("..")) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Later items go into the new list, and earlier ones stay in the old one.
	 */
	public void setsourceList(List<SourceDate> source) {
		sourceList =source;
	}
}
