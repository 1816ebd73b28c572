/*
 * Turns an upgrade XML string into an UpgradeInfo by parsing it into a DOM and reading the first
 * version and url elements.
 */
package com.zenvator.coberim.parse;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 解析升级XML，如 &lt;update&gt;&lt;version&gt;2&lt;/version&gt;&lt;url&gt;...&lt;/url&gt;&lt;/update&gt;。
 */
public class UpgradeInfoParser {

	public UpgradeInfoParser() {
	}

	/**
	 * The string is encoded as UTF-8 bytes for the parser; malformed XML throws SAXException and a
	 * null xml throws NullPointerException.
	 */
	public UpgradeInfo parser(String xml) throws IOException, ParserConfigurationException, SAXException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		UpgradeInfo info = new UpgradeInfo();
		info.setVersion(text(doc, "version"));
		info.setUrl(text(doc, "url"));
		return info;
	}

	/**
	 * Takes the first element with this tag anywhere in the document, trimmed, so "<version> 2
	 * </version>" gives "2"; a missing tag gives null.
	 */
	private static String text(Document doc, String tag) {
		NodeList list = doc.getElementsByTagName(tag);
		return list.getLength() > 0 ? list.item(0).getTextContent().trim() : null;
	}
}
