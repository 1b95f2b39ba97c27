/*
 * Checks path lookups on a parsed MinMLDoc, where @ names an attribute, a bare path gives the
 * element's text, and a dot adds a 1-based index.
 */
package com.calreren.minml;

import java.io.StringReader;

import junit.framework.TestCase;

public class MinMLDocTest extends TestCase {

    public void testPaths() throws Exception {
        MinMLDoc doc = new MinMLDoc(new StringReader(
            "<?xml version=\"1.0\"?><doc v=\"1\"><item id=\"a\">one &amp; <![CDATA[two]]></item>"
            + "<item id=\"b\">three</item><sub><item>four</item></sub></doc>"));
        assertEquals("1", doc.get("/doc@v"));
        // no index means the first occurrence
        assertEquals("a", doc.get("/doc/item@id"));
        assertEquals("b", doc.get("/doc/item.2@id"));
        // text delivered in several chunks is joined
        assertEquals("one & two", doc.get("/doc/item"));
        // An index of 1 picks the same element as no index at all.
        assertEquals("three", doc.get("/doc.1/item.2"));
        assertEquals("four", doc.get("/doc/sub/item"));
        // An index past the last match gives null rather than an exception.
        assertNull(doc.get("/doc/item.3"));
    }
}
