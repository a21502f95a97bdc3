/*
 * An HSQLDB in-memory table is created once, then each dialog is opened through a static call on a
 * background FutureTask thread. Meanwhile the test thread finds the shown window with
 * UiTests.shown and drives its components on the Swing event thread through invokeAndWait. The
 * dialog's result is collected with a ten-second timeout. The calls run off the test thread
 * because they have not returned while the test is still operating their windows.
 */
package com.belridex.modules.integration.ui;

import static com.belridex.modules.integration.ui.UiTests.*;
import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belridex.kodo.impl.jdbc.JDBCSimpleConfiguration;

/**
 * The connection dialog and the table/column chooser against an HSQLDB
 * database of this JVM. Both are windows, so they need a display (.ci/run
 * starts Xvfb); without one they are skipped.
 */
public class JDBCDialogTest {

    /**
     * A mem: URL names a database held inside this JVM, so the connections the dialogs make here
     * see the ITEMS table created below.
     */
    private static final String URL = "jdbc:hsqldb:mem:jdbcdialog";

    @BeforeClass
    public static void database() throws Exception {
        Connection c = DriverManager.getConnection(URL, "SA", "");
        c.createStatement().execute("CREATE TABLE ITEMS (ID INT, NAME VARCHAR(20))");
        c.close();
    }

    /**
     * get on the returned task waits for the call's result and rethrows any exception from it
     * wrapped in ExecutionException.
     */
    private static FutureTask start(Callable call) {
        FutureTask task = new FutureTask(call);
        new Thread(task).start();
        return task;
    }

    /**
     * Runs r on the event thread and waits until it ends, so reads made afterwards see the state r
     * left.
     */
    private static void onScreen(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    // Test, then Close, below the inputs
    private static JButton button(JDBCDialog d, String text) {
        // Depends on layout: the content pane's second component is the button row, with Test at
        // index 0 and Close at index 1; any text other than "Test" picks Close.
        Container buttons = (Container) d.getContentPane().getComponent(1);
        return (JButton) buttons.getComponent("Test".equals(text) ? 0 : 1);
    }

    @Test
    public void extractsDriverClassFromDescription() {
        // The class name is taken from between angle brackets when present, otherwise the whole
        // text is used; null gives the empty string.
        assertEquals("org.postgresql.Driver",
            JDBCDialog.extractDriverClass("PostgreSQL <org.postgresql.Driver>"));
        assertEquals("org.postgresql.Driver",
            JDBCDialog.extractDriverClass("org.postgresql.Driver"));
        assertEquals("", JDBCDialog.extractDriverClass(null));
    }

    @Test
    public void dialogTestsAndGivesConnection() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        FutureTask conn = start(new Callable() {
            public Connection call() {
                return JDBCDialog.getConnection(null, "test",
                    new JDBCSimpleConfiguration());
            }
        });
        final JDBCDialog d = shown(JDBCDialog.class);
        final JComboBox driver = find(d.getContentPane(), JComboBox.class);
        // The URL combo and user field are found by position among the driver combo's siblings, at
        // indices 3 and 5.
        final JComboBox url = (JComboBox) driver.getParent().getComponent(3);
        final JTextField user = (JTextField) driver.getParent().getComponent(5);
        final JTextArea status = find(d, JTextArea.class);
        final JButton test = button(d, "Test");
        // Carries status texts out of the event-thread runnable so the asserts run on the test
        // thread.
        final String[] seen = new String[4];
        onScreen(new Runnable() {
            public void run() {
                driver.setSelectedItem("None <no.such.Driver>");
                test.doClick();
                seen[0] = status.getText();
                // Picking the third entry of DriverInfo's list fills the URL combo with a
                // template, checked below as "jdbc:hsqldb:<DATABASE>".
                driver.setSelectedItem(DriverInfo.getDriverList()[2]);
                seen[1] = (String) url.getSelectedItem();
                url.setSelectedItem("jdbc:nosuch:db");
                test.doClick();
                seen[2] = status.getText();
                url.setSelectedItem(URL);
                user.setText("SA");
                test.doClick();
                seen[3] = status.getText();
            }
        });
        assertEquals("The driver \"None <no.such.Driver>\" could not be loaded.",
            seen[0]);
        assertEquals("jdbc:hsqldb:<DATABASE>", seen[1]);
        // A URL no driver accepts shows the SQLException's text; the right URL with user SA shows
        // "Connected.".
        assertTrue(seen[2], seen[2].startsWith("java.sql.SQLException"));
        assertEquals("Connected.", seen[3]);
        // After a successful test the Test button is disabled; editing the user name enables it
        // again, as seen[0] shows.
        assertFalse(test.isEnabled());
        onScreen(new Runnable() {
            public void run() {
                user.setText("sa");
                seen[0] = String.valueOf(test.isEnabled());
                button(d, "Close").doClick();
            }
        });
        assertEquals("true", seen[0]);
        // Close after a successful test makes getConnection return a connection to this URL; get
        // gives up after ten seconds if the call never returns.
        Connection c = (Connection) conn.get(10, TimeUnit.SECONDS);
        assertEquals(URL, c.getMetaData().getURL());
        c.close();
    }

    @Test
    public void chooserGivesColumnOnOkAndNothingOnCancel() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final JDBCSimpleConfiguration conf = new JDBCSimpleConfiguration();
        conf.setConnectionDriverName("org.hsqldb.jdbcDriver");
        conf.setConnectionURL(URL);
        conf.setConnectionUserName("SA");
        Callable choose = new Callable() {
            public String call() throws Exception {
                return JDBCFieldTree.getField(null, conf);
            }
        };
        // getField first shows the connection dialog, prefilled from conf; pressing Close lets it
        // go on to the table tree.
        FutureTask chosen = start(choose);
        final JDBCDialog d = shown(JDBCDialog.class);
        onScreen(new Runnable() {
            public void run() {
                button(d, "Close").doClick();
            }
        });
        final JTree tree = shown(JTree.class);
        onScreen(new Runnable() {
            public void run() {
                TreeModel m = tree.getModel();
                Object root = m.getRoot();
                // Selects root, then table ITEMS, then its child at index 1, which is NAME since
                // the columns follow the CREATE TABLE order ID, NAME.
                for (int i = 0; i < m.getChildCount(root); i++) {
                    Object table = m.getChild(root, i);
                    if ("ITEMS".equals(table.toString()))
                        tree.setSelectionPath(new TreePath(new Object[]{
                            root, table, m.getChild(table, 1) }));
                }
                // Setting the option pane's value to OK_OPTION ends the chooser as if OK were
                // pressed, and getField returns the selected column's name.
                find(SwingUtilities.getWindowAncestor(tree), JOptionPane.class)
                    .setValue(new Integer(JOptionPane.OK_OPTION));
            }
        });
        assertEquals("NAME", chosen.get(10, TimeUnit.SECONDS));

        chosen = start(choose);
        final JTree again = shown(JTree.class);
        // The second call shows the same tree instance without the connection dialog appearing
        // first; CANCEL_OPTION makes getField return null.
        assertSame(tree, again);
        onScreen(new Runnable() {
            public void run() {
                find(SwingUtilities.getWindowAncestor(again), JOptionPane.class)
                    .setValue(new Integer(JOptionPane.CANCEL_OPTION));
            }
        });
        assertNull(chosen.get(10, TimeUnit.SECONDS));
    }
}
