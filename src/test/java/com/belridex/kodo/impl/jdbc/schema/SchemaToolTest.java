/*
 * Runs SchemaTool's actions in a fixed order against one database and checks each one by reading
 * the database back. The order is: drop to clear leftovers, add to a file, add, refresh,
 * unregister, register, then drop a subclass and then its base class. columns reads a table's
 * metadata, and listed runs the list action to a file and counts class names. Whether a dropped
 * column really disappears depends on whether the dictionary can drop columns at all, so the test
 * asks the dictionary first. A separate test drives the sequence table through DBSequenceFactory's
 * command line and captures what it prints.
 */
package com.belridex.kodo.impl.jdbc.schema;

import com.belridex.kodo.enhance.TestEnhancer;
import com.belridex.kodo.impl.jdbc.JDBCConfiguration;
import com.belridex.kodo.impl.jdbc.JDBCSimpleConfiguration;
import com.belridex.kodo.impl.jdbc.TestDatabases;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.jdo.JDOFatalInternalException;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.belridex.kodo.impl.jdbc.TestDatabases.MODEL;
import static org.junit.Assert.*;

/**
 * SchemaTool's actions on the test model and DBSequenceFactory's on the
 * sequence table, begun behind the licence check (TestDatabases), against
 * HSQLDB, PostgreSQL and MariaDB; and the command line, which refuses
 * without a licence key.
 */
public class SchemaToolTest
{
    /**
     * Package prefix of the test model classes, joined to simple names for the tool's class
     * arguments and for matching the listed output.
     */
    private static final String PKG = "com.belridex.kodo.test.";

    /**
     * A fresh folder for each test, holding the files written by the file-output and list actions.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @BeforeClass
    public static void enhance()
    {
        TestEnhancer.enhanceTestModel();
    }

    @Test
    public void testCommandLineRefusesWithoutKey()
        throws Exception
    {
        try
        {
            // With an action but no class names, the tool stops at its argument check with a usage
            // message.
            SchemaTool.main(new String[]{ "-action", "create" });
            fail();
        }
        catch (IllegalArgumentException iae)
        {
            assertTrue(iae.getMessage(), iae.getMessage().startsWith("Usage"));
        }
        try
        {
            // With a URL and a class, the arguments pass, and the tool then fails for want of a
            // licence key.
            SchemaTool.main(new String[]{ "-action", "add", "-ConnectionURL",
                "jdbc:hsqldb:mem:refused", PKG + "Person" });
            fail();
        }
        catch (JDOFatalInternalException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains
                ("No license key found"));
        }
    }

    @Test
    public void testHSQL()
        throws Exception
    {
        actions(TestDatabases.hsql("schematool"));
    }

    @Test
    public void testPostgres()
        throws Exception
    {
        actions(TestDatabases.server("postgres"));
    }

    @Test
    public void testMariaDB()
        throws Exception
    {
        actions(TestDatabases.server("mariadb"));
    }

    private void actions(Properties props)
        throws Exception
    {
        JDBCConfiguration conf = new JDBCSimpleConfiguration(props);
        // Dropping the model first keeps tables from an earlier run from affecting the checks
        // below.
        TestDatabases.schemaTool(conf, SchemaTool.DROP, null, MODEL);

        // -outfile: the SQL is written, not run
        File sql = dir.newFile();
        TestDatabases.schemaTool(conf, SchemaTool.ADD, sql.getPath(), MODEL);
        String text = new String(Files.readAllBytes(sql.toPath()));
        assertTrue(text, text.contains("CREATE TABLE PERSONX"));
        assertTrue(text, text.contains("PERSON_NICKNAMESX"));
        // The Employee class name as a quoted literal shows that the script also holds the class
        // registration, not only tables.
        assertTrue(text, text.contains("'" + PKG + "Employee'"));
        // There is still no PERSONX table, so writing to the file ran none of the SQL.
        assertNull(columns(conf, "PERSONX"));

        // add: the tables, subclass columns in the base table, registered
        TestDatabases.schemaTool(conf, SchemaTool.ADD, null, MODEL);
        // SALARYX belongs to the subclass Employee yet lives in PERSONX, and five model classes
        // are now listed as registered.
        assertTrue(columns(conf, "PERSONX").contains("SALARYX"));
        assertNotNull(columns(conf, "EMPLOYEE_PROJECTSX"));
        assertEquals(5, listed(conf, MODEL));

        // refresh: the columns of the metadata are added, others dropped
        TestDatabases.execute(conf, "ALTER TABLE PERSONX ADD EXTRAX INTEGER");
        TestDatabases.execute(conf, "ALTER TABLE PERSONX DROP COLUMN AGEX");
        TestDatabases.schemaTool(conf, SchemaTool.REFRESH, null,
            new String[]{ PKG + "Person" });
        Set cols = columns(conf, "PERSONX");
        assertTrue(cols.toString(), cols.contains("AGEX"));
        // An empty drop-column script for a throwaway column means the dictionary can't drop
        // columns, and then EXTRAX must still be there; otherwise refresh must have dropped it.
        assertEquals(conf.getDictionary().getDropColumnSQL(new Table("T")
            .addColumn("C", 5)).length == 0, cols.contains("EXTRAX"));

        // unregister and register names only
        TestDatabases.schemaTool(conf, SchemaTool.UNREGISTER, null,
            new String[]{ PKG + "Project" });
        // Only Project's name leaves the list, giving 4; registering it again gives 5.
        assertEquals(4, listed(conf, MODEL));
        TestDatabases.schemaTool(conf, SchemaTool.REGISTER, null,
            new String[]{ PKG + "Project" });
        assertEquals(5, listed(conf, MODEL));

        // drop: a subclass's columns, then the base class's tables
        TestDatabases.schemaTool(conf, SchemaTool.DROP, null,
            new String[]{ PKG + "Employee" });
        cols = columns(conf, "PERSONX");
        // Dropping Employee keeps the base table with its own columns; SALARYX goes only where the
        // dictionary can drop columns, checked the same way as for EXTRAX, and Employee leaves the
        // list.
        assertTrue(cols.toString(), cols.contains("NAMEX"));
        assertEquals(conf.getDictionary().getDropColumnSQL(new Table("T")
            .addColumn("C", 5)).length == 0, cols.contains("SALARYX"));
        assertEquals(4, listed(conf, MODEL));
        TestDatabases.schemaTool(conf, SchemaTool.DROP, null,
            new String[]{ PKG + "Person" });
        // Dropping Person removes its table, its collection table and its registration, leaving 3
        // model classes listed.
        assertNull(columns(conf, "PERSONX"));
        assertNull(columns(conf, "PERSON_NICKNAMESX"));
        assertEquals(3, listed(conf, MODEL));
    }

    @Test
    public void testSequenceTable()
        throws Exception
    {
        Properties props = TestDatabases.hsql("sequence");
        JDBCConfiguration conf = new JDBCSimpleConfiguration(props);
        TestDatabases.sequenceTable(conf, "add");
        String[] args = { "-action", "increment", "-ConnectionURL",
            conf.getConnectionURL(), "-ConnectionUserName", "SA" };
        // Each run of the increment action prints a sequence value as its last line; the first run
        // gives 0 and the second 50.
        assertEquals("0", lastLine(args));
        assertEquals("50", lastLine(args));
        TestDatabases.sequenceTable(conf, "drop");
        assertNull(columns(conf, "JDO_SEQUENCEX"));
    }

    private static String lastLine(String[] args)
        throws Exception
    {
        // System.out is swapped for a buffer while the tool runs and put back in finally, so a
        // failing run doesn't leave later output captured.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try
        {
            DBSequenceFactory.main(args);
        }
        finally
        {
            System.setOut(out);
        }
        // Trailing whitespace is trimmed, and each split also swallows spaces or a carriage return
        // before a newline, so the last element is the final printed line on any platform.
        String[] lines = buf.toString().trim().split("\\s*\n");
        return lines[lines.length - 1];
    }

    /**
     * Return how many of the given classes the list action prints.
     */
    private int listed(JDBCConfiguration conf, String[] classes)
        throws Exception
    {
        File out = dir.newFile();
        TestDatabases.schemaTool(conf, SchemaTool.LIST, out.getPath(),
            new String[0]);
        String text = new String(Files.readAllBytes(out.toPath()));
        // A name counts only when it ends a line, so a class name that is the start of a longer
        // listed name isn't counted.
        int n = 0;
        for (int i = 0; i < classes.length; i++)
            if (text.contains(classes[i] + System.getProperty
                ("line.separator")))
                n++;
        return n;
    }

    /**
     * Return the names of the table's columns, or null if there is no
     * such table.
     */
    private static Set columns(JDBCConfiguration conf, String table)
        throws SQLException
    {
        Connection conn = TestDatabases.connect(conf);
        try
        {
            // WHERE 1 = 0 returns no rows but still gives the column metadata; a missing table
            // makes the query throw, which becomes null.
            ResultSetMetaData meta = conn.createStatement().executeQuery
                ("SELECT * FROM " + table + " WHERE 1 = 0").getMetaData();
            TreeSet cols = new TreeSet();
            // Names are upper-cased because some databases, PostgreSQL among them, report unquoted
            // names in lower case.
            for (int i = 1; i <= meta.getColumnCount(); i++)
                cols.add(meta.getColumnName(i).toUpperCase());
            return cols;
        }
        catch (SQLException se)
        {
            return null;
        }
        finally
        {
            // The connection is closed whether the table exists or not.
            conn.close();
        }
    }
}
