/*
 * Round-trips one row of every type code through a real database for each of three dictionaries.
 * The dictionary names and creates the table, Insert, Select, Update and Delete run on it through
 * Mapping.execute, and fromSQL must read back exactly the values written. A second row of nulls
 * checks that every type reads null back as null. The default time zone is moved for the whole
 * class and restored after it, and each test's millis argument sets how much sub-second precision
 * the date column must keep.
 */
package com.belridex.kodo.impl.jdbc.schema.dict;

import com.belridex.kodo.impl.jdbc.JDBCSimpleConfiguration;
import com.belridex.kodo.impl.jdbc.TestDatabases;
import com.belridex.kodo.impl.jdbc.datasource.ConnectionImpl;
import com.belridex.kodo.impl.jdbc.ormapping.Mapping;
import com.belridex.kodo.impl.jdbc.schema.Column;
import com.belridex.kodo.impl.jdbc.schema.DBMetaData;
import com.belridex.kodo.impl.jdbc.schema.Table;
import com.belridex.kodo.impl.jdbc.sql.Delete;
import com.belridex.kodo.impl.jdbc.sql.Insert;
import com.belridex.kodo.impl.jdbc.sql.SQLStatement;
import com.belridex.kodo.impl.jdbc.sql.Select;
import com.belridex.kodo.impl.jdbc.sql.Update;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The HSQL, Postgres and MySQL dictionaries against their databases: a
 * table with a column of every type code is created, and a row inserted,
 * selected, updated and deleted through Table, Column and the SQL
 * statements, as the store uses them. The servers are named by the system
 * properties kodo.test.postgres.* and kodo.test.mariadb.* (url, user,
 * password). The clock runs in a zone east of UTC.
 */
public class DictionaryServerTest
{
    /**
     * Index i of this array, of cols and of vals in roundTrip describes one column, so a change
     * here must be matched in vals and in the fixed indexes used there.
     */
    private static final int[] TYPES =
        { 0, 1, 2, 3, 4, 5, 7, 8, 9, 11, 12, 13, 14, 15, 16 };

    /**
     * Holds the default zone from before the class ran, so restoreZone can put it back for later
     * tests in the same JVM.
     */
    private static TimeZone _zone;

    @BeforeClass
    public static void eastOfUTC()
    {
        _zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
    }

    @AfterClass
    public static void restoreZone()
    {
        TimeZone.setDefault(_zone);
    }

    private static Connection connect(String db)
        throws SQLException
    {
        // Builds a configuration from the named server's properties only to open a connection with
        // it.
        return TestDatabases.connect(new JDBCSimpleConfiguration
            (TestDatabases.server(db)));
    }

    @Test
    public void testHSQL()
        throws Exception
    {
        // HSQLDB runs in memory through ConnectionImpl, so no server is needed; 123 checks that
        // milliseconds survive.
        roundTrip(new HSQLDictionary(), new ConnectionImpl
            ("jdbc:hsqldb:mem:dict", "SA", ""), 123);
    }

    @Test
    public void testPostgres()
        throws Exception
    {
        roundTrip(new PostgresDictionary(), connect("postgres"), 500);
    }

    /**
     * MariaDB's DATETIME keeps no milliseconds.
     */
    @Test
    public void testMySQL()
        throws Exception
    {
        MySQLDictionary dict = new MySQLDictionary();
        dict.setTableType("InnoDB");
        roundTrip(dict, connect("mariadb"), 0);
    }

    private void roundTrip(GenericDictionary dict, Connection conn,
        int millis)
        throws Exception
    {
        // Gives the dictionary the live connection's metadata before it writes any SQL.
        dict.setDBMetaData(new DBMetaData(conn.getMetaData()));
        Table table = new Table(dict.getValidTableName("KODO_TYPES"));
        Column pk = table.addColumn(dict.getValidColumnName("ID"), 6);
        pk.addPrimaryKey();
        Column[] cols = new Column[TYPES.length];
        for (int i = 0; i < TYPES.length; i++)
            cols[i] = table.addColumn(dict.getValidColumnName("C" + TYPES[i]),
                TYPES[i]);
        // cols[11] is the code-13 column and gets length 40; cols[10], code 12, holds the date and
        // is indexed.
        cols[11].setLength(40);
        cols[10].addIndex(dict.getValidIndexName("KODO_TYPES_C12"));

        // The fixed instant plus millis: 123 for HSQLDB and 500 for PostgreSQL test sub-second
        // precision, and 0 for MariaDB.
        Date born = new Date(1700000000000L + millis);
        Object[] vals = { Boolean.TRUE, new Byte((byte) -7),
            new Character('q'), new Double(2.5), new Float(-1.25f),
            new Integer(42), new Short((short) 12),
            new ArrayList(Arrays.asList(new Object[]{ "a", new Integer(1) })),
            "clob 'text' \\", "O'Brien \\ \"q\" ''", born, "it's",
            new BigDecimal("12345"),
            new BigInteger("123456789012345678901234567890"),
            new Locale("fr", "CA") };

        try
        {
            try
            {
                // Dropping first means a table left by a failed run can't block the create.
                exec(conn, dict.getDropTableSQL(table));
            }
            catch (SQLException se)
            {
                // not there
            }
            exec(conn, dict.getCreateTableSQL(table));

            // a row of values (the blob and clob as parameters), and a row
            // of nulls
            Insert insert = new Insert(dict);
            insert.set(pk, new Long(1));
            // The code-8 and code-9 columns, cols[7] and cols[8], get a parameter marker, and
            // their values go in the list passed to Mapping.execute, in the same order as the
            // markers.
            for (int i = 0; i < cols.length; i++)
                insert.set(cols[i], (TYPES[i] == 8 || TYPES[i] == 9)
                    ? SQLStatement.QMARK : vals[i]);
            // Mapping.execute returns the update count: one row for each insert.
            assertEquals(1, Mapping.execute(conn, insert, Arrays.asList
                (new Object[]{ new Object[]{ cols[7], vals[7] },
                new Object[]{ cols[8], vals[8] } })));
            insert = new Insert(dict);
            // Only the key is set, so every other column of row 2 is null, and assertRow expects
            // an array of nulls.
            insert.set(pk, 2L);
            assertEquals(1, Mapping.execute(conn, insert, null));

            assertRow(dict, conn, cols, pk, 1, vals);
            assertRow(dict, conn, cols, pk, 2, new Object[cols.length]);

            // Three columns change: the code-11 string, to a new quoted value; the date, by one
            // second; and the integer, to 43. vals is updated to match before the row is checked
            // again.
            Update update = new Update(dict);
            update.set(cols[9], "x'y");
            update.set(cols[10], new Date(born.getTime() + 1000));
            update.set(cols[5], 43);
            update.where(pk, 1L);
            assertEquals(1, Mapping.execute(conn, update, null));
            vals[9] = "x'y";
            vals[10] = new Date(born.getTime() + 1000);
            vals[5] = new Integer(43);
            assertRow(dict, conn, cols, pk, 1, vals);

            // EXTRAX is added and dropped again so that both scripts run on the server; exec does
            // nothing when the drop script is empty.
            Column extra = table.addColumn("EXTRAX", 13);
            extra.setLength(10);
            exec(conn, dict.getAddColumnSQL(extra));
            exec(conn, dict.getDropColumnSQL(extra));

            Delete delete = new Delete(dict);
            delete.where(pk, 1L);
            assertEquals(1, Mapping.execute(conn, delete, null));
            // The same delete run a second time finds no row and returns 0.
            assertEquals(0, Mapping.execute(conn, delete, null));
        }
        finally
        {
            // The table is dropped and the connection closed however the test ends.
            exec(conn, dict.getDropTableSQL(table));
            conn.close();
        }
    }

    private void assertRow(GenericDictionary dict, Connection conn,
        Column[] cols, Column pk, long id, Object[] vals)
        throws SQLException
    {
        // Selecting for update makes each dictionary's locking SQL run on its server too.
        Select select = new Select(dict);
        select.select(cols);
        select.where(pk, id);
        select.setUpdate(true);
        Statement stmnt = conn.createStatement();
        try
        {
            ResultSet rs = select.execute(stmnt);
            assertTrue(rs.next());
            for (int i = 0; i < cols.length; i++)
            {
                // Columns are read by position, i + 1 because JDBC counts from 1, in the order
                // they were passed to select.
                Object val = dict.fromSQL(cols[i].getType(), rs, i + 1);
                // BigDecimal is compared with compareTo because the column may return 12345 with a
                // different scale.
                if (vals[i] instanceof BigDecimal)
                    assertEquals(0, ((BigDecimal) vals[i]).compareTo
                        ((BigDecimal) val));
                else
                    assertEquals(cols[i].getName(), vals[i], val);
            }
            // Exactly one row must match the key.
            assertFalse(rs.next());
        }
        finally
        {
            stmnt.close();
        }
    }

    private static void exec(Connection conn, String[] sql)
        throws SQLException
    {
        Statement stmnt = conn.createStatement();
        try
        {
            // Runs each statement in order on one Statement; an empty array runs nothing, and the
            // statement is closed even if one fails.
            for (int i = 0; i < sql.length; i++)
                stmnt.executeUpdate(sql[i]);
        }
        finally
        {
            stmnt.close();
        }
    }
}
