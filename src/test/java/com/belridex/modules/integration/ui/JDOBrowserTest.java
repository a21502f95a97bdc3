/*
 * Writes .jdo files into a temporary folder, loads them into a JDOBrowser, and finds its file
 * list, text area and JDOClassProperties editor by type. The first test checks that edits flow
 * both ways between editor and text, and that choosing another file replaces both. The second
 * builds the editor over a nested class's fields through a ReflectiveClassFieldProvider and a
 * fresh JDODocument. Components are read and set directly, with no window shown.
 */
package com.belridex.modules.integration.ui;

import static com.belridex.modules.integration.ui.UiTests.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.belridex.kodo.impl.jdbc.JDBCSimpleConfiguration;

/**
 * The metadata editor, in the browser over .jdo files and on its own over
 * a class's fields; headless, as the components allow.
 */
public class JDOBrowserTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Writes xml as UTF-8 to a new file in the temporary folder; newFile fails when the name
     * already exists, so each name is used once per test.
     */
    private File write(String name, String xml) throws Exception {
        File f = dir.newFile(name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(xml.getBytes("UTF-8"));
        out.close();
        return f;
    }

    /**
     * Returns the field tab titles in tab order, one per field, titled by field name.
     */
    private static List tabs(JDOClassProperties props) {
        JTabbedPane tabs = find(props, JTabbedPane.class);
        List titles = new ArrayList();
        for (int i = 0; i < tabs.getTabCount(); i++)
            titles.add(tabs.getTitleAt(i));
        return titles;
    }

    /**
     * Selects tab i, so the returned pane's getSelectedComponent is that field's panel.
     */
    private static JTabbedPane fieldTab(JDOClassProperties props, int i) {
        JTabbedPane tabs = find(props, JTabbedPane.class);
        tabs.setSelectedIndex(i);
        return tabs;
    }

    @Test
    public void browserKeepsEditorAndTextInStep() throws Exception {
        // Item carries a table extension and two fields, giving the editor a class value, a
        // null-value setting and a collection to show.
        File item = write("Item.jdo", "<?xml version=\"1.0\"?>\n"
            + "<!DOCTYPE jdo SYSTEM \"http://jdo.invalid/jdo_1_0.dtd\">\n"
            + "<jdo>\n <package name=\"shop\">\n  <class name=\"Item\">\n"
            + "   <extension vendor-name=\"kodo\" key=\"table\" value=\"ITEMS\"/>\n"
            + "   <field name=\"name\" null-value=\"exception\"/>\n"
            + "   <field name=\"tags\"><collection element-type=\"String\"/>"
            + "</field>\n  </class>\n </package>\n</jdo>\n");
        File customer = write("Customer.jdo", "<jdo><package name=\"crm\">"
            + "<class name=\"Customer\"><field name=\"email\" primary-key=\"true\"/>"
            + "</class></package></jdo>");
        JDOBrowser browser = new JDOBrowser();
        browser.setFiles(new File[]{ item, customer });
        JList files = find(browser, JList.class);
        JTextArea text = find(browser, JTextArea.class);
        JDOClassProperties props = find(browser, JDOClassProperties.class);

        // Selecting Item.jdo fills the editor: tabs name and tags, and Table shows ITEMS.
        files.setSelectedIndex(0);
        assertEquals(Arrays.asList("name", "tags"), tabs(props));
        assertEquals("ITEMS", ((JTextField) input(props, "Table")).getText());
        JTabbedPane tab = fieldTab(props, 0);
        assertEquals("exception", ((JComboBox) input(tab.getSelectedComponent(),
            "Null value")).getSelectedItem());

        // the editor writes into the text
        ((JTextField) input(tab.getSelectedComponent(), "Column length"))
            .setText("40");
        // Setting Column length on field name adds a kodo extension to the text, with attributes
        // written as key, value, vendor-name; no map element is added.
        assertTrue(text.getText(), text.getText().contains
            ("<extension key=\"column-length\" value=\"40\" vendor-name=\"kodo\"/>"));
        assertFalse(text.getText(), text.getText().contains("<map"));

        // the text writes into the editor
        text.setText("<jdo><package name=\"shop\"><class name=\"Item\">"
            + "<extension vendor-name=\"kodo\" key=\"table\" value=\"GOODS\"/>"
            + "<field name=\"sku\"/></class></package></jdo>");
        // Replacing the text re-reads it into the editor: only sku remains as a tab and Table now
        // shows GOODS.
        assertEquals(Arrays.asList("sku"), tabs(props));
        assertEquals("GOODS", ((JTextField) input(props, "Table")).getText());

        // Switching to Customer.jdo replaces editor, document and text alike; none of the sku text
        // remains.
        files.setSelectedIndex(1);
        assertEquals(Arrays.asList("email"), tabs(props));
        assertEquals(Arrays.asList("email"),
            Arrays.asList(props.getJDODocument().getFieldNames()));
        assertFalse(text.getText(), text.getText().contains("sku"));
    }

    /**
     * Five fields of different kinds; the editor keeps only name and count, leaving out static
     * instances, final id and transient cache.
     */
    static class Sample {
        private String name;
        int count;
        static int instances;
        final int id = 0;
        transient Object cache;
    }

    @Test
    public void editorOverClassFieldsWritesOnlyWhatIsSet() throws Exception {
        JDODocument doc = new JDODocument();
        JDOClassProperties props = new JDOClassProperties(doc,
            new ReflectiveClassFieldProvider(Sample.class),
            new JDBCSimpleConfiguration());
        // Tabs and document fields follow the declaration order of the kept fields.
        assertEquals(Arrays.asList("name", "count"), tabs(props));
        assertEquals(Arrays.asList("name", "count"),
            Arrays.asList(doc.getFieldNames()));

        JTabbedPane tab = fieldTab(props, 1);
        JComboBox pk = (JComboBox) input(tab.getSelectedComponent(), "Primary key");
        // An empty choice means the attribute is unset; choosing "true" marks count as primary key
        // but writes no identity-type.
        assertEquals("", pk.getSelectedItem());
        pk.setSelectedItem("true");
        assertTrue(doc.getFieldPrimaryKey("count"));
        assertFalse(doc.toString().contains("identity-type"));

        // another document brings its own fields only
        JDODocument other = new JDODocument(new ByteArrayInputStream(
            "<jdo><package name=\"p\"><class name=\"C\"><field name=\"beta\"/>"
            .concat("</class></package></jdo>").getBytes()));
        // setJDODocument replaces the fields entirely: only beta shows, none of Sample's fields,
        // and the new document gains no fields from the class.
        props.setJDODocument(other);
        assertEquals(Arrays.asList("beta"), tabs(props));
        assertEquals(Arrays.asList("beta"), Arrays.asList(other.getFieldNames()));
    }
}
