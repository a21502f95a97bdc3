/*
 * Tests for JDODocument: each test reads XML into one, or builds one, changes or queries it, then
 * writes it with toString. The output is parsed again with the platform DOM parser, so the checks
 * cover the text that is actually written and not only the object's own model. One test captures
 * what main prints. Another uses reflection on every Attr-returning method to check that its
 * public name is unique and has a label in the package's Localizer bundle.
 */
package com.belridex.modules.integration.ui;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import serp.util.Localizer;

/**
 * The .jdo document the metadata tools edit: reading, writing, the
 * attribute paths their labels are found by, fields and extensions.
 */
public class JDODocumentTest {

    // the form the XDoclet jdotags subtask writes, with a DOCTYPE that
    // cannot be fetched
    private static final String DOCLET_OUTPUT =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<!DOCTYPE jdo SYSTEM \"http://jdo.invalid/dtd/jdo_1_0.dtd\">\n"
        + "<jdo>\n  <package name=\"shop\">\n    <class name=\"Item\">\n"
        + "      <field name=\"_seen\"/>\n      <field name=\"_name\"/>\n"
        + "      <field name=\"_price\"/>\n    </class>\n  </package>\n</jdo>\n";

    /**
     * Gives the JDODocument constructor the string's UTF-8 bytes as a stream, the only input it
     * gets in these tests.
     */
    private static JDODocument read(String xml) throws Exception {
        return new JDODocument(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    /**
     * Parses the written output with a separate DOM parser, so assertions judge the text
     * JDODocument produces.
     */
    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    @Test
    public void mainPrintsWellFormedDocument() throws Exception {
        // Keeps the real stream so the finally block can restore it even if main throws; otherwise
        // later output would go on into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes sure what main prints is in buf before it is read.
        System.setOut(new PrintStream(buf, true));
        try {
            JDODocument.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Parsing the captured text makes malformed output fail the test with a parser exception.
        Document doc = parse(buf.toString());
        Element cls = (Element) doc.getElementsByTagName("class").item(0);
        assertEquals("Foo", cls.getAttribute("name"));
        assertEquals("Bar", cls.getAttribute("persistence-capable-superclass"));
        // the pk-column extension was only read, so it is not written
        NodeList exts = doc.getElementsByTagName("extension");
        // Three extensions are written; the third must sit under the field testField and carry the
        // data-column key.
        assertEquals(3, exts.getLength());
        Element data = (Element) exts.item(2);
        assertEquals("testField", ((Element) data.getParentNode()).getAttribute("name"));
        assertEquals("data-column", data.getAttribute("key"));
        assertEquals("MyFieldTable", data.getAttribute("value"));
    }

    @Test
    public void readsDocletOutputWithoutNetworkOrWhitespace() throws Exception {
        // The read has to succeed even though the declared DTD cannot be reached.
        JDODocument doc = read(DOCLET_OUTPUT);
        assertEquals("shop", doc.getPackageName());
        assertEquals("Item", doc.getClassName());
        assertEquals(Arrays.asList("_seen", "_name", "_price"),
            Arrays.asList(doc.getFieldNames()));
        String xml = doc.toString();
        // Whitespace between elements must not show up as "#text" in the written form; on failure
        // the message shows the whole text.
        assertFalse(xml, xml.contains("#text"));
        assertEquals(3, parse(xml).getElementsByTagName("field").getLength());
    }

    @Test
    public void attrPathsAreDistinctAndLabelled() throws Exception {
        JDODocument doc = new JDODocument();
        Localizer loc = Localizer.forPackage(JDODocument.class);
        Set paths = new HashSet();
        Method[] ms = JDODocument.class.getDeclaredMethods();
        for (int i = 0; i < ms.length; i++) {
            String name = ms[i].getName();
            // Only Attr-returning methods are checked. Getters, packageName and className are
            // skipped. Because && binds tighter than ||, the length test applies only to
            // fieldExtKey names, so fieldExtKeyColumn is kept and longer fieldExtKey names are
            // skipped.
            if (ms[i].getReturnType() != Attr.class
                || name.startsWith("get") || name.equals("packageName")
                || name.equals("className") || name.startsWith("fieldExtKey")
                && name.length() > "fieldExtKeyColumn".length())
                continue;
            // Methods with no parameters are called as they are; the rest are given the field name
            // "f".
            Attr attr = (Attr) (ms[i].getParameterTypes().length == 0
                ? ms[i].invoke(doc) : ms[i].invoke(doc, "f"));
            String path = doc.getPublicName(attr);
            // Set.add returns false on a repeat, so two methods sharing a public name fail with
            // that path as the message.
            assertTrue(path, paths.add(path));
            assertNotNull(loc.get(path + "-label"));
        }
        // The number of methods that pass the filter; adding or removing an Attr method means
        // updating it.
        assertEquals(31, paths.size());
        assertTrue(paths.contains("class/field/extension/table/"));
    }

    @Test
    public void fieldsComeWithTheirSettingsOnly() throws Exception {
        JDODocument doc = read(DOCLET_OUTPUT);
        // reading every child attribute of a field adds no element
        doc.getFieldCollectionElementType("_name");
        doc.getFieldMapKeyType("_name");
        doc.getFieldArrayEmbeddedElement("_name");
        // Setting a map attribute creates the map element under _price. Setting a field attribute
        // on the unknown _id appends a new field.
        doc.setFieldMapValueType("_price", "Double");
        doc.setFieldPrimaryKey("_id", true);
        assertEquals(Arrays.asList("_seen", "_name", "_price", "_id"),
            Arrays.asList(doc.getFieldNames()));

        Document xml = parse(doc.toString());
        // The getters called on _name created no collection or array element, and only the one map
        // exists.
        assertEquals(0, xml.getElementsByTagName("collection").getLength());
        assertEquals(0, xml.getElementsByTagName("array").getLength());
        NodeList maps = xml.getElementsByTagName("map");
        assertEquals(1, maps.getLength());
        assertEquals("Double", ((Element) maps.item(0)).getAttribute("value-type"));
        assertEquals("_price", ((Element) maps.item(0).getParentNode())
            .getAttribute("name"));
        // Index 3 is _id, because new fields are appended after the three that were read.
        Element id = (Element) xml.getElementsByTagName("field").item(3);
        assertEquals("true", id.getAttribute("primary-key"));

        // a document without the field no longer has it
        assertEquals(Arrays.asList("_seen", "_name", "_price"),
            Arrays.asList(read(DOCLET_OUTPUT).getFieldNames()));
    }

    @Test
    public void extensionsAreKodosAndWrittenWhenSet() throws Exception {
        // Two class extensions share the key table; only the one with vendor kodo belongs to the
        // getters and setters.
        JDODocument doc = read("<jdo><package name=\"p\"><class name=\"C\">"
            + "<extension vendor-name=\"kodo\" key=\"table\" value=\"T1\"/>"
            + "<extension vendor-name=\"other\" key=\"table\" value=\"X\"/>"
            + "<field name=\"f\"/></class></package></jdo>");
        assertEquals("T1", doc.getClassExtTableName());
        // An absent extension reads as an empty string, not null.
        assertEquals("", doc.getClassExtPkColumn());
        doc.setClassExtTableName("T2");
        doc.setFieldExtColumnLength("f", 40);
        assertEquals(40, doc.getFieldExtColumnLength("f"));

        NodeList exts = parse(doc.toString()).getElementsByTagName("extension");
        // The kodo extension is updated where it stands, the other vendor's is written back
        // unchanged, and the new field extension comes after them in document order.
        assertEquals(3, exts.getLength());
        String[] expect = { "kodo table T2", "other table X",
            "kodo column-length 40" };
        // Each extension is compared as vendor, key and value joined by spaces.
        for (int i = 0; i < expect.length; i++) {
            Element e = (Element) exts.item(i);
            assertEquals(expect[i], e.getAttribute("vendor-name") + " "
                + e.getAttribute("key") + " " + e.getAttribute("value"));
        }
    }
}
