/*
 * Parses an XML string into a list with one attribute map per host element. The whole document is
 * parsed with a DOM parser, and every host element is collected in document order. Each element
 * becomes a HashMap from attribute name to value.
 */
package com.zallanor.sparklehome;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Reads the host config: one {@code <host version=".." http=".." md5=".." size=".." uzipsize=".."/>}
 * element per system package, inside any root element.
 */
public class HostConfig {
	/** One map of attributes per host entry; null when the text is no such XML. */
	public static List<HashMap> parseHostXml(String xml) {
		try {
			// The string is encoded as UTF-8 bytes before parsing, so the parser reads bytes
			// rather than characters.
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
			// getElementsByTagName searches all descendants, so host elements nested at any depth
			// are included, in document order.
			NodeList hosts = root.getElementsByTagName("host");
			List<HashMap> list = new ArrayList<HashMap>();
			for (int i = 0; i < hosts.getLength(); i++) {
				NamedNodeMap attrs = hosts.item(i).getAttributes();
				HashMap<String, String> host = new HashMap<String, String>();
				// Every attribute is copied, not only the five documented; an attribute an element
				// lacks is simply absent from its map.
				for (int j = 0; j < attrs.getLength(); j++)
					host.put(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
				list.add(host);
			}
			return list;
		} catch (Exception e) {
			// Malformed XML or any other failure gives null, while a valid document with no host
			// elements gives an empty list.
			return null;
		}
	}
}
