package com.belridex.kodo.impl.jdbc.schema;

import com.belridex.kodo.conf.Configurations;
import com.belridex.kodo.impl.jdbc.JDBCConfiguration;
import com.belridex.kodo.impl.jdbc.JDBCSimpleConfiguration;
import com.belridex.kodo.impl.jdbc.SequenceFactory;
import com.belridex.kodo.impl.jdbc.datasource.ConnectionImpl;
import com.belridex.kodo.impl.jdbc.sql.Insert;
import com.belridex.kodo.impl.jdbc.sql.Select;
import com.belridex.kodo.impl.jdbc.sql.Update;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import serp.util.Localizer;
import serp.util.Options;
import serp.util.TypedProperties;

/**
 * Returns sequential longs, reserving blocks of <code>increment</code>
 * values (default 50) at a time. This implementation uses a
 * sequence table in the database to store the sequences. If reading the
 * sequence table fails when a new block is needed, the system will
 * attempt once to create the sequence table. If that fails, the normal
 * JDBC SQLException will be thrown.
 *
 */
public class DBSequenceFactory
    implements SequenceFactory
{
    private static Localizer _loc = Localizer.forPackage(
        DBSequenceFactory.dbSequenceFactoryClass == null ?
        (DBSequenceFactory.dbSequenceFactoryClass = loadClass("com.belridex.kodo.impl.jdbc.schema.DBSequenceFactory"))
            : DBSequenceFactory.dbSequenceFactoryClass);

    private JDBCConfiguration _conf = null;
    private int _inc = 50;
    private long _seq = 0;
    private long _max = 0;
    private transient Column _pkColumn = null;
    private transient Column _seqColumn = null;
    private transient PrintWriter _out = null;

	// create a flag to determine whether or not  an attempt has
	// already been made to create this sequence table
    private static boolean _refreshInvoked = false;
    
    public int getIncrement ()
    {
        return _inc;
    }

    public void setIncrement (int inc)
    {
        _inc = inc;
    }

    public void setConfiguration (JDBCConfiguration conf)
    {
        _conf = conf;
        buildTable ();
    }

    /**
     * Return the next sequence value.
     */
    public synchronized long getNext (Class cls) throws SQLException
    {
        if (_seq == _max) {
            try {
                updateSequence ();
            }
            catch (SQLException se) {
                // do this in case the table does not exist
				synchronized(DBSequenceFactory.dbSequenceFactoryClass == null ?
					(DBSequenceFactory.dbSequenceFactoryClass = loadClass("com.belridex.kodo.impl.jdbc.schema.DBSequenceFactory"))
					: DBSequenceFactory.dbSequenceFactoryClass)
				{
					if (!_refreshInvoked) {
						refreshTable ();
						_refreshInvoked = true;        

						try {
							updateSequence ();
						}
						catch (Exception e) {
							// the refresh didn't help, so output the
							// original exception
							throw se;
						}                                       
					}
					else
						throw se;
				}
            }
        }                
        return _seq++;
    }

    /**
     * Refresh the sequence table. This will sync the table in the database
     * schema with the {@link JDBCConfiguration} used to configure this
     * sequence factory, and insert the initial sequence row.
     */
    private void refreshTable ()
        throws SQLException
    {
        refreshTable (new SchemaTool (_conf));
    }

    /**
     * Refresh the sequence table with the given tool, which is closed.
     */
    private void refreshTable (SchemaTool tool)
        throws SQLException
    {
        tool.setIgnoreErrors (true);
        try {
            tool.refreshTable (_pkColumn.getTable ());
        } finally {
            tool.close ();
        }

        ConnectionImpl conn = new ConnectionImpl (_conf.getConnectionURL (),
            _conf.getConnectionUserName (), _conf.getConnectionPassword ());
        conn.setLogWriter (_conf.getLogWriter ());

        Statement stmnt = null;
        try {
            stmnt = conn.createStatement ();
            Insert insert = new Insert (_conf.getDictionary ());
            insert.set (_pkColumn, 0);
            insert.set (_seqColumn, 0);
            insert.execute (stmnt);

            stmnt.close ();
            stmnt = null;
        } finally {
            if (stmnt != null)
                stmnt.close ();
            conn.close ();
        }
    }

    /**
     * Drop the sequence table.
     */
    public void dropTable ()
        throws SQLException
    {
        dropTable (new SchemaTool (_conf));
    }

    /**
     * Drop the sequence table with the given tool, which is closed.
     */
    private void dropTable (SchemaTool tool)
        throws SQLException
    {
        tool.setIgnoreErrors (false);
        try {
            tool.dropTable (_pkColumn.getTable ());
        } finally {
            tool.close ();
        }
    }

    /**
     * Rebuild table columns after unserializing the factory.
     */
    private void readObject (ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        in.defaultReadObject ();
        buildTable ();
    }

    private void buildTable ()
    {
        DBDictionary dict = _conf.getDictionary ();
        Table table = new Table (dict.getValidTableName ("JDO_SEQUENCE"));
        _seqColumn = table.addColumn (dict.getValidColumnName ("SEQUENCE"));
        _seqColumn.setType (6);
        _pkColumn = table.addColumn (dict.getValidColumnName ("PK"));
        _pkColumn.setType (7);
        _pkColumn.addPrimaryKey ();
    }

    /**
     * Grab a new set of sequence values.
     */
    private void updateSequence ()
        throws SQLException
    {
        // create a new connection and use a transaction
        ConnectionImpl conn = new ConnectionImpl (_conf.getConnectionURL (),
            _conf.getConnectionUserName (), _conf.getConnectionPassword ());
        conn.setLogWriter (_conf.getLogWriter ());

        // disable auto-commit and isolate the changes
        if (conn.getAutoCommit ())
            conn.setAutoCommit (false);

        Statement stmnt = null;
        try {
            stmnt = conn.createStatement ();

            // grab for update, to force a db level lock until committed
            Select sel = new Select (_conf.getDictionary ());
            sel.select (_seqColumn);
            sel.where (_pkColumn, 0);
            sel.setUpdate (true);
            ResultSet rs = sel.execute (stmnt);
            rs.next ();
            long current = rs.getLong (1);
            rs.close ();

            Update update = new Update (_conf.getDictionary ());
            update.set (_seqColumn, current + _inc);
            update.where (_pkColumn, 0);
            update.execute (stmnt);

            stmnt.close ();
            stmnt = null;

            conn.commit ();
            _seq = current;
            _max = current + _inc;
        } finally {
            if (stmnt != null)
                stmnt.close ();
            conn.close ();
        }
    }

    public static void main (String[] args)
        throws SQLException
    {
        Options opts = new Options ();
        args = opts.setFromCmdLine (args);
        String action = ((Properties) opts).getProperty ("action");
        boolean increment = "increment".equals (action);
        boolean drop = "drop".equals (action);
        boolean add = "add".equals (action);

        if (!add && !increment && !drop)
            throw new IllegalArgumentException (_loc.get ("sequence-usage"));

        JDBCConfiguration conf = new JDBCSimpleConfiguration
            (((Properties) opts).getProperty ("db"));
        Configurations.populateConfiguration (conf, opts);
        conf.setLogWriter (new PrintWriter (System.out, true));
        DBSequenceFactory seq = new DBSequenceFactory ();
        seq.setConfiguration (conf);

        try {
            if (increment)
                System.out.println (seq.getNext (null));
            else if (drop)
                seq.dropTable ();
            else if (add)
                seq.refreshTable ();
        } catch (SQLException se) {
            if (((TypedProperties) opts).getBooleanProperty ("ignoreErrors"))
                System.out.println (se.getMessage ());
            else
                throw se;
        }
    }

    static Class dbSequenceFactoryClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
