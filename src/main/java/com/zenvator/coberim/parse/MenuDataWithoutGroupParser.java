/*
 * Parses the same menu XML with SAX but keeps only the categories that have a parent, as one flat
 * list, and posts that list to an Android Handler. parseMenu sets up a namespace-aware parser
 * without external entities and runs MenuDataHandler. Its callbacks share the current element name
 * and the category being filled. At the end of the document the list goes out as the obj of a
 * Message carrying the constructor's what value.
 */
package com.zenvator.coberim.parse;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zenvator.coberim.util.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.brileno.lib.bean.StateCategory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MenuDataWithoutGroupParser {
	
	private Handler handler;
	private Context context;
	private int what;
	
	public MenuDataWithoutGroupParser(Context context, Handler handler, int what) {
		this.context = context;
		this.handler = handler;
		this.what = what;
	}
	
	public void parseMenu(InputStream is) throws Exception {
		SAXParserFactory saxFactory = SAXParserFactory.newInstance();
		// Namespace-aware, so that every parser reports the element names as localName
		saxFactory.setNamespaceAware(true);
		// Do not resolve external entities
		saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = saxFactory.newSAXParser();
		
		MenuDataHandler mHandler = new MenuDataHandler();
		saxParser.parse(is, mHandler);
	}
	
	class MenuDataHandler extends DefaultHandler {
		private String tagName;
		
		private StateCategory category;
		private List<StateCategory> categoryList;

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			String data = new String(ch, start, length);
			if (tagName != null) {
				if (tagName.equalsIgnoreCase("cate_id")) {
					// Text can arrive in several chunks, so each chunk is appended to the value
					// already collected.
					category.setCateId(category.getCateId() == null ? data : category.getCateId() + data);
				} else if (tagName.equalsIgnoreCase("parent_cate_id")) {
					category.setParentCateId(category.getParentCateId() == null ? data : category.getParentCateId() + data);
				} else if (tagName.equalsIgnoreCase("parent_cate_name")) {
					category.setParentCateName(category.getParentCateName() == null ? data : category.getParentCateName() + data);
				} else if (tagName.equalsIgnoreCase("name")) {
					category.setName(category.getName() == null ? data : category.getName() + data);
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (localName.equalsIgnoreCase("category")) {
				// Top-level categories, whose parent_cate_id is empty, are dropped; every other
				// category is added in document order.
				if (!StringUtils.GetInstance(context).IsEmpty(category.getParentCateId())) {
					categoryList.add(category);
				}
			}
			// Resetting the tag name keeps text between elements out of the fields.
			tagName = null;
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			tagName = localName;
			if (localName.equalsIgnoreCase("root")) {
				// The list is created at root, so root must open before the first category ends.
				categoryList = new ArrayList<StateCategory>();
			} else if (localName.equalsIgnoreCase("category")) {
				category = new StateCategory();
			}
		}

		@Override
		public void endDocument() throws SAXException {
			Message msg = handler.obtainMessage();
			msg.what = what;
			msg.obj = categoryList;
			handler.sendMessage(msg);
		}

	}

}
