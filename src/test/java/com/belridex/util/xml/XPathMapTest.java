/*
 * Fills a Configurator from XML strings with parse(stream, source name, prefix), then reads values
 * by slash-separated paths below the root element. The helper always names the source
 * "test.prefs", which the error test expects at the start of the message. The tests cover
 * prefixes, empty and missing nodes, arrays from repeated elements, and later parses adding to
 * earlier data.
 */
package com.belridex.util.xml;

import static org.junit.Assert.*;

import com.belridex.util.app.Configurator;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;
import org.xml.sax.SAXException;

/**
 * XPathMap paths and arrays, as the Configurator fills them.
 */
public class XPathMapTest {

    private static void parse(Configurator conf, String xml, String prefix)
        throws Exception {
        conf.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")),
            "test.prefs", prefix);
    }

    @Test
    public void pathsBelowTheRootWithPrefix() throws Exception {
        Configurator conf = new Configurator();
        // The root element r is not part of any path; the prefix "com.x.App/" is put in front of
        // every stored path, so db/pool/max alone does not exist.
        parse(conf, "<r><db><pool><max>3</max></pool><empty/></db></r>",
            "com.x.App/");
        assertEquals(3, conf.getInt("com.x.App/db/pool/max"));
        assertTrue(conf.nodeExists("com.x.App/db/empty"));
        // An empty element exists as a node but has no string value.
        assertNull(conf.getString("com.x.App/db/empty"));
        assertFalse(conf.nodeExists("db/pool/max"));
        // A missing numeric value reads as 0.
        assertEquals(0, conf.getInt("com.x.App/db/pool/min"));

        // After setLookupPrefix, relative paths such as pool/max resolve below com.x.App/db/.
        conf.setLookupPrefix("com.x.App/db/");
        assertEquals("3", conf.getString("pool/max"));
        assertEquals(3, conf.getInt("pool/max"));
    }

    @Test
    public void valueAndRepeatedElementsMakeArrays() throws Exception {
        Configurator conf = new Configurator();
        // The value children of types become a two-element array converted to Class, repeated tag
        // elements become an array too, and a missing name gives null.
        parse(conf, "<r><types><value>java.lang.String</value>"
            + "<value>java.lang.Integer</value></types>"
            + "<tag>x</tag><tag>y</tag></r>", "");
        assertEquals(2, conf.count("types"));
        assertArrayEquals(new Class[]{ String.class, Integer.class },
            (Class[]) conf.getArray("types", Class.class));
        assertArrayEquals(new String[]{ "x", "y" },
            (String[]) conf.getArray("tag", String.class));
        assertNull(conf.getArray("none", String.class));
    }

    @Test
    public void laterParsesAddToTheData() throws Exception {
        Configurator conf = new Configurator();
        parse(conf, "<r><a>1</a></r>", "");
        // A second parse adds b without clearing a.
        parse(conf, "<r><b>2</b></r>", "");
        assertEquals(1, conf.getInt("a"));
        assertEquals(2, conf.getInt("b"));
        // The test expects 1 from parsing the classpath resource system.prefs with no prefix.
        assertEquals(1, conf.parse("system.prefs", null));
    }

    @Test
    public void malformedDocumentNamesItsSource() throws Exception {
        try {
            // The a element is never closed, so the document is malformed.
            parse(new Configurator(), "<r><a></r>", "");
            fail();
        } catch (SAXException se) {
            assertTrue(se.getMessage(), se.getMessage().startsWith("test.prefs: "));
        }
    }
}
