/*
 * Builds one catalogue of updatable items, plus the groups they belong to, by SAX-parsing two
 * configuration documents in turn with a single reused handler. Items from the first document get
 * isMdbData false and those from the second get true; both go into one map keyed by code, so a
 * code read later replaces an earlier one. The handler keeps the most recent group element in
 * parentCode and parentName and stamps it on every item read after it. Both public getters return
 * null until loadUpdateItems has run.
 */
package com.brinorix.map;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ServerVersionReader {
	private Context context;
	
	/**
	 * Each map holds only the keys "code" and "name", in document order, first document's groups
	 * first.
	 */
	List<Map<String, String>> groups;	
	Map<String, UpdateItem> updateItems;
	
	public ServerVersionReader(Context context) {
		this.context = context;
	}
	
	public Map<String, UpdateItem> getUpdateItems() {
		return updateItems;
	}
	
	public List<Map<String, String>> getGroupsCodeAndName() {
		return groups;
	}
	
	/**
	 * Results are built in locals and assigned at the end, so the fields change only after both
	 * documents are read; each call replaces the collections rather than clearing them.
	 */
	public void loadUpdateItems() {
		Map<String, UpdateItem> updateItems = new HashMap<String, UpdateItem>();
		List<Map<String, String>> groups = new ArrayList<Map<String,String>>();
		
		ServerXmlReader reader = new ServerXmlReader();
		// A parse failure is not reported here; loading carries on with whatever items that
		// document yielded.
		reader.parseOnServer("YFnavi.config");
		
		groups.addAll(reader.getGroups());
		// A code repeated within or across documents keeps the last entry read, with the isMdbData
		// of that document.
		for (UpdateItem item:reader.getUpdateList()) {
			item.isMdbData = false;
			updateItems.put(item.code, item);
			
		}
		
		// parseOnServer resets the handler's lists, so the getters below see only this document's
		// results.
		reader.parseOnServer("District.config");
		groups.addAll(reader.getGroups());
		for (UpdateItem item:reader.getUpdateList()) {
			item.isMdbData = true;
			updateItems.put(item.code, item);
		}
		
		this.updateItems = updateItems;
		this.groups = groups;
	}
	
	private class ServerXmlReader extends DefaultHandler {
		List<UpdateItem> updateList; 
		List<Map<String, String>> groups;
		/**
		 * Not reset between documents or on element end, so an item that comes before any group
		 * element in the second document keeps the last group of the first.
		 */
		String parentCode, parentName;
		
		/**
		 * Parse errors are printed and swallowed. The lists then hold whatever was read before the
		 * failure, and are empty if the document never started.
		 */
		public void parseOnServer(String fileName) {
			updateList = new ArrayList<UpdateItem>();
			groups = new ArrayList<Map<String,String>>();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// startElement reads localName, which is filled only by a namespace-aware parser
			spf.setNamespaceAware(true);
			try {
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// external entities are not resolved from downloaded documents
				try {
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
					// parser does not support these features
				}
				xr.setContentHandler(this);
				xr.parse(new InputSource(OSSUtils.getStream(fileName)));
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		public List<UpdateItem> getUpdateList() {
			return updateList;
		}
		public List<Map<String, String>> getGroups() {
			return groups;
		}

		@Override
		public void startDocument() throws SAXException {
			updateList = new ArrayList<UpdateItem>();
			groups = new ArrayList<Map<String,String>>();
		}

		@Override
		public void endDocument() throws SAXException {

		}

		/**
		 * Parent assignment follows document order, not nesting, because endElement does nothing.
		 */
		@Override
		public void startElement(String namespaceURI, String localName,
				String qName, Attributes atts) throws SAXException {
			UpdateItem updateItem = null;
			
			// An info element whose name attribute is anything else produces no item.
			if ("info".equals(localName) && "android".equals(atts.getValue("name"))) {
				updateItem = new UpdateItem();
				// With a fixed code, a second matching info element overwrites the first in the
				// merged map.
				updateItem.code = "apk";
				updateItem.name = "apk";
				updateItem.serverVersion = atts.getValue("version");
				updateItem.size = atts.getValue("size");
				updateItem.bucket = atts.getValue("bucket");	
				updateItem.object = atts.getValue("object");
				updateItem.date = atts.getValue("date");
				updateItem.unzipSize = atts.getValue("unzipsize");
				updateItem.hasUpdate = true;
				updateItem.needToUpdate = true;
				updateItem.parentCode = parentCode;
				updateItem.parentName = parentName;
			}
			else if ("skin".equals(localName) || "res".equals(localName)) {
				updateItem = new UpdateItem();
				// The code is the element name, so at most one skin and one res survive in the
				// map.
				updateItem.code = localName;
				updateItem.name = atts.getValue("des");
				updateItem.serverVersion = atts.getValue("version");
				updateItem.size = atts.getValue("size");
				updateItem.bucket = atts.getValue("bucket");	
				updateItem.object = atts.getValue("object");
				updateItem.date = atts.getValue("date");
				updateItem.unzipSize = atts.getValue("unzipsize");
				updateItem.hasUpdate = true;
				updateItem.needToUpdate = true;
				updateItem.parentCode = parentCode;
				updateItem.parentName = parentName;
			} else if ("city".equals(localName)) {
				updateItem = new UpdateItem();
				updateItem.code = atts.getValue("code");
				updateItem.name = atts.getValue("name");
				updateItem.serverVersion = atts.getValue("version");
				updateItem.size = atts.getValue("size");
				updateItem.bucket = atts.getValue("bucket");	
				updateItem.object = atts.getValue("object");
				updateItem.date = atts.getValue("date");
				updateItem.unzipSize = atts.getValue("unzipsize");
				// The hot attribute must be present and an integer: a missing or non-numeric value
				// makes parseInt throw NumberFormatException, which none of parseOnServer's
				// catches handle. Any non-zero value, such as "2", gives isHot true.
				if (Integer.parseInt(atts.getValue("hot"))==0){
					updateItem.isHot = false;
				} else {
					updateItem.isHot = true;
				}
				updateItem.hasUpdate = true;
				updateItem.needToUpdate = true;
				updateItem.parentCode = parentCode;
				updateItem.parentName = parentName;
			} else if ("province".equals(localName)) {
				parentCode = atts.getValue("code");
				parentName = atts.getValue("name");
				Map<String, String> group = new HashMap<String, String>();
				group.put("code", parentCode);
				group.put("name", parentName);
				groups.add(group);
			} else if ("nav".equals(localName)) {
				// A nav element opens two groups; the second, with code "hot", is never set as a
				// parent here and is filled with isHot cities by the list screen instead.
				parentCode = "cynavi";
				parentName = "导航";
				Map<String, String> group = new HashMap<String, String>();
				group.put("code", parentCode);
				group.put("name", parentName);
				groups.add(group);
				
				group = new HashMap<String, String>();
				group.put("code", "hot");
				group.put("name", "热门城市");
				groups.add(group);
			}
			
			// Province, nav and any other element add nothing to the item list.
			if (updateItem != null) {
				updateList.add(updateItem);
			}
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName)
				throws SAXException {
		}

		@Override
		public void characters(char[] ch, int start, int length) {
		}
	}
}
