/*
 * Parses a menu XML stream with SAX into groups, each pairing a top-level category with its
 * children, and hands the result to an Android Handler. parseMenu builds a namespace-aware parser
 * with external entities turned off and passes the stream to MenuDataHandler. Its callbacks share
 * the current element name and the category being built. When the document ends, the list of
 * groups is posted as the obj of a Message whose what is the value given to the constructor.
 */
package com.zenvator.coberim.parse;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenvator.coberim.util.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.brileno.lib.bean.StateCategory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MenuDataParser {
	
	private Handler handler;
	private Context context;
	private int what;
	
	public MenuDataParser(Context context, Handler handler, int what) {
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
	
	/**
	 * Builds a list of one-entry maps, each mapping a top-level category (empty parent_cate_id) to
	 * the children that follow it. For example, top-level A, children B and C, then top-level D,
	 * give [{A=[B,C]}, {D=[]}].
	 */
	class MenuDataHandler extends DefaultHandler {
		private String tagName;
		
		private StateCategory category;
		private List<StateCategory> categoryList;
		private Map<StateCategory, List<StateCategory>> categoryListMap;
		private List<Map<StateCategory, List<StateCategory>>> categoryMapList;

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			String data = new String(ch, start, length);
			if (tagName != null) {
				if (tagName.equalsIgnoreCase("cate_id")) {
					// SAX may deliver one text node in several chunks, so each chunk is appended
					// to the stored value instead of replacing it.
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
				// A category with no parent starts a new group; once any group exists, the list
				// and map are reset so the new group does not share them with the previous one. A
				// category with a parent joins the list of the latest group.
				if (StringUtils.GetInstance(context).IsEmpty(category.getParentCateId())) {
					if (categoryMapList != null && categoryMapList.size() > 0) {
						categoryList = null;
						categoryListMap = null;
					}
					if (categoryListMap == null) {
						categoryListMap = new HashMap<StateCategory, List<StateCategory>>();
					}
					if (categoryList == null) {
						categoryList = new ArrayList<StateCategory>();
					}
					categoryListMap.put(category, categoryList);
					categoryMapList.add(categoryListMap);
				} else {
					categoryList.add(category);
				}
			}
			// Clearing the tag name keeps whitespace between elements from being appended to the
			// last field.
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
			// root must open before any category ends, because it creates the list that endElement
			// adds groups to.
			if (localName.equalsIgnoreCase("root")) {
				categoryMapList = new ArrayList<Map<StateCategory, List<StateCategory>>>();
			} else if (localName.equalsIgnoreCase("category")) {
				category = new StateCategory();
			}
		}

		@Override
		public void endDocument() throws SAXException {
			Log.v("Menu", categoryMapList.toString());
			Message msg = handler.obtainMessage();
			msg.what = what;
			msg.obj = categoryMapList;
			handler.sendMessage(msg);
		}

	}

}
