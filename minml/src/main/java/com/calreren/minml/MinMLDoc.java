/*
 * Parses XML from a reader into a flat table of path keys, then answers lookups by path. Each
 * element's key is a chain of "/name.n" steps, where n counts earlier elements with the same key
 * under the same parent. Attributes add "@name" to their element's key. While parsing, the nested
 * listener builds the owner's path and index fields as it goes.
 */
package com.calreren.minml;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import uk.co.wilson.xml.MinML;

public class MinMLDoc {
  
  /**
   * Key of the element being parsed, such as "/a.1/b.2".
   */
  private String path = "";

  /**
   * Element keys map to their text, attribute keys to values.
   */
  private Hashtable<String, String> props = new Hashtable<String, String>();

  private int index=1;
  
  private int debugLevel;
  
  // Path steps without an explicit ".n" index refer to the first occurrence (".1").
  public String get(String path) {
  
    StringTokenizer st = new StringTokenizer(path, "/");
  
    StringBuffer sb = new StringBuffer();
    
    while (st.hasMoreTokens()) {
      String t = st.nextToken();
      sb.append('/');
      // A step containing a dot is kept as is; otherwise ".1" goes before any "@attr", so "b@id"
      // becomes "b.1@id".
      int i = t.lastIndexOf('.');
      if (i ==  -1) {
        i = t.indexOf('@');
        if (i != -1) {
          sb.append(t.substring(0,i));
          sb.append(".1");
          sb.append(t.substring(i));
        } else {
          sb.append(t);
          sb.append(".1");
        }
      } else {
        sb.append(t);
      }
    }
    
    return props.get(sb.toString());
  }

  public MinMLDoc(Reader in) 
    throws IOException, SAXException 
  {
  	String debug = System.getProperty("com.calreren.minml.debugLevel");
  	
  	this.debugLevel = debug == null ? 0 : Integer.parseInt(debug);
  	
  	// Reading the input to print it uses it up, so a StringReader replays the same text.
  	if (debugLevel > 1) {
  		int c;
  		StringBuffer sb = new StringBuffer();
  		while ((c=in.read()) != -1) 
  			sb.append((char)c);
  		System.err.println("MinMLDoc = {" + sb + "}");
  		in = new StringReader(sb.toString());
  	}
  	
    new ParserListener(this).parse(in);
  }

  private static class ParserListener extends MinML {
		private final MinMLDoc owner;
		
		public void startDocument() {}
		
		public void endDocument() {}

		public void startElement(String name, AttributeList atts) {
      owner.path += "/";
      owner.path += name;

      // find the next free occurrence index for this element path
      for (owner.index=1;owner.props.get(owner.path + "." + owner.index)!=null;)
        owner.index ++;

			owner.path += ".";
			owner.path += owner.index;

			// The empty entry lets characters append text and marks this index as taken.
			owner.props.put(owner.path, "");

			for (int i=0;i<atts.getLength();i++) {
				String val = atts.getValue(i);
        String key = owner.path + "@" + atts.getName(i);
        
        if (owner.debugLevel > 0)
        	System.err.println("key {" + key + "} = {" + val + "}");

				owner.props.put(key, val);
			}
    }

		public void endElement(String name) {
      // Drops the last "/name.n" step, giving back the parent's key.
      owner.path = owner.path.substring(0, owner.path.lastIndexOf('/'));
    }

		public void characters(char[] ch, int start, int length) {
			// Text can arrive in several chunks, and each one is appended.
			String old = owner.props.get(owner.path);
			owner.props.put(owner.path, old + new String(ch, start, length));
		}
		
		public void fatalError(SAXParseException spe) throws SAXException {
    	throw spe;
    }
    
		ParserListener(MinMLDoc owner) { this.owner=owner; }
  }

}
