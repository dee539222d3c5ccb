/*
 * Reads Android-style resource XML from a string and turns each string, int and boolean element
 * into a ResourceEntry. The constructor only prepares a pull parser. parseEntries then walks its
 * events once, collecting the name and value attributes at each start tag and the latest text, and
 * builds the entry at the matching end tag. Because the parser is consumed, a second call finds
 * END_DOCUMENT at once and returns an empty list.
 */
package com.caldedex.app.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlStringParser {
	
	private XmlPullParser parser;
	
	/**
	 * Holds one element, and its type decides whether value, intValue or booleanValue was filled.
	 */
	public class ResourceEntry {
		private String name;
		private ValueType type;
		private boolean booleanValue;
		private int intValue;
		private String value;
		
		public int getIntValue() {
			return intValue;
		}
		
		public void setIntValue(int intValue) {
			this.intValue = intValue;
		}
		
		public void setType(ValueType type) {
			this.type = type;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public void setBooleanValue(boolean booleanValue) {
			this.booleanValue = booleanValue;
		}
		
		public String getValue() {
			return value;
		}
		
		public void setValue(String value) {
			this.value = value;
		}
		
		public String getName() {
			return name;
		}
		
		public ValueType getType() {
			return type;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append(name).append(": ").append(type).append("\n").append(value);
			return builder.toString();
		}
	}
	
	public enum ValueType {Integer, Boolean, String}
	
	public XmlStringParser(String xml){
		try {
            XmlPullParserFactory xmlPullFactory = XmlPullParserFactory.newInstance();
            xmlPullFactory.setNamespaceAware(false);
            parser = xmlPullFactory.newPullParser();              
            parser.setInput(new StringReader(xml));        
		} catch (Exception e) {
		}
	}
	
	public List<ResourceEntry> parseEntries() throws IOException, XmlPullParserException {
		if(parser == null){
			return null;
		}
		
		List<ResourceEntry> result = new ArrayList<ResourceEntry>();		
		int eventType = parser.getEventType();
		ResourceEntry entry = null;
		String tagName = "";
		String stringName = "";
		String stringValue = "";		
		String attributeValue = null;
		while(eventType != XmlPullParser.END_DOCUMENT){
			// getName is null for text events, but tagName is only compared in the END_TAG case,
			// where it is set.
			tagName = parser.getName();			
			switch(eventType){
			case XmlPullParser.START_DOCUMENT:
				break;	
			case XmlPullParser.START_TAG: 
				// Every start tag, including an enclosing root, replaces the pending entry, so
				// only the innermost element's end tag can complete it.
				entry = new ResourceEntry();
				stringName = parser.getAttributeValue("", "name");
				attributeValue = parser.getAttributeValue(null, "value");
				stringValue = "";
			    break;			
			case XmlPullParser.TEXT:
				stringValue = parser.getText(); 
				break;			
			case XmlPullParser.END_TAG:
				if(tagName.equals("string")){
					if(entry != null){
						entry.setName(stringName);
						entry.setType(ValueType.String);
						entry.setValue(stringValue);
					}
				}				
				if(tagName.equals("int")){
					if(entry != null){
						entry.setName(stringName);
						entry.setType(ValueType.Integer);
						// A missing or non-numeric value attribute throws NumberFormatException
						// out of parseEntries. For booleans, any value other than true becomes
						// false.
						entry.setIntValue(Integer.valueOf(attributeValue));
					}
				}				
				if(tagName.equals("boolean")){
					if(entry != null){
						entry.setName(stringName);
						entry.setType(ValueType.Boolean);
						entry.setBooleanValue(Boolean.valueOf(attributeValue));
					}
				}				
				// Elements with other names leave type null and are dropped. Clearing entry keeps
				// an enclosing end tag from adding the same entry again.
				if(entry != null && entry.getType() != null){
					result.add(entry);
				}
				entry = null;
				break;
			}			
			eventType = parser.next();
		}
		return result;
	}
}
