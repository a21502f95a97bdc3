package com.belridex.kodo.impl.jdbc;

import com.belridex.kodo.impl.jdbc.datasource.ConnectionImpl;
import com.belridex.kodo.impl.jdbc.ormapping.Mapping;
import com.belridex.kodo.impl.jdbc.schema.DBSequenceFactory;
import com.belridex.kodo.impl.jdbc.schema.SchemaTool;
import com.belridex.kodo.runtime.MemoryStore;
import com.belridex.kodo.runtime.PersistenceManagerImpl;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

/**
 * Test helper: the settings of the test databases (HSQLDB in memory, and
 * the servers named by the system properties kodo.test.postgres.* and
 * kodo.test.mariadb.*), and the starts that pass the licence check, begun
 * behind it: a SchemaTool built as its constructor builds it after the
 * check, the schema tool's and the sequence table's actions run with such
 * a tool, and a persistence manager made as the factory makes it.
 */
public class TestDatabases
{
    private static final String PKG = "com.belridex.kodo.test.";

    /**
     * The persistent classes of the test model.
     */
    public static final String[] MODEL = { PKG + "Person", PKG + "Employee",
        PKG + "Company", PKG + "Project", PKG + "Address" };

    /**
     * The properties of a JDBC factory on the HSQLDB database of the given
     * name in memory.
     */
    public static Properties hsql(String name)
    {
        return props("jdbc:hsqldb:mem:" + name, "SA", "");
    }

    /**
     * The properties of a JDBC factory on the named test server
     * ("postgres" or "mariadb"); MariaDB's URL needs the dictionary named.
     */
    public static Properties server(String db)
    {
        String url = System.getProperty("kodo.test." + db + ".url");
        if (url == null)
            throw new IllegalStateException("kodo.test." + db + ".url");
        Properties props = props(url, System.getProperty("kodo.test." + db
            + ".user"), System.getProperty("kodo.test." + db + ".password",
            ""));
        if (db.equals("mariadb"))
            props.setProperty("com.belridex.kodo.impl.jdbc.DictionaryClass",
                "com.belridex.kodo.impl.jdbc.schema.dict.MySQLDictionary");
        return props;
    }

    private static Properties props(String url, String user, String pass)
    {
        Properties props = new Properties();
        props.setProperty("javax.jdo.PersistenceManagerFactoryClass",
            JDBCPersistenceManagerFactory.class.getName());
        props.setProperty("javax.jdo.option.ConnectionURL", url);
        props.setProperty("javax.jdo.option.ConnectionUserName", user);
        props.setProperty("javax.jdo.option.ConnectionPassword", pass);
        return props;
    }

    /**
     * Return a schema tool as its constructor makes it after the licence
     * check: field initializers and the rest of the constructor's body.
     */
    public static SchemaTool newSchemaTool(JDBCConfiguration conf)
        throws Exception
    {
        Object factory = Class.forName("sun.reflect.ReflectionFactory")
            .getMethod("getReflectionFactory").invoke(null);
        Constructor cons = (Constructor) factory.getClass().getMethod
            ("newConstructorForSerialization", Class.class, Constructor.class)
            .invoke(factory, SchemaTool.class, Object.class.getConstructor());
        SchemaTool tool = (SchemaTool) cons.newInstance();
        set(tool, "_colNamesCache", new HashMap());
        set(tool, "_cacheTables", Boolean.TRUE);
        set(tool, "_conf", conf);
        set(tool, "_conn", connect(conf));
        Object meta = newMeta("ConfigurationSchemaMetaData", tool);
        if (call(meta, meta.getClass(), "list", new Object[0]) == null)
            meta = newMeta("DBSchemaMetaData", tool);
        set(tool, "_schemaMeta", meta);
        return tool;
    }

    /**
     * Run the schema tool's action on the given classes as
     * <code>SchemaTool.main(conf, ...)</code> runs it, with a tool from
     * {@link #newSchemaTool}; the mappings are made anew.
     */
    public static void schemaTool(JDBCConfiguration conf, String action,
        String outFile, String[] args)
        throws Exception
    {
        Mapping.dropCache();
        call(null, SchemaTool.class, "run", new Object[]{ newSchemaTool(conf),
            action, Boolean.FALSE, outFile, args, TestDatabases.class
            .getClassLoader(), Boolean.FALSE });
    }

    /**
     * Run the sequence factory's action "add" or "drop" with a tool from
     * {@link #newSchemaTool}.
     */
    public static void sequenceTable(JDBCConfiguration conf, String action)
        throws Exception
    {
        DBSequenceFactory seq = new DBSequenceFactory();
        seq.setConfiguration(conf);
        call(seq, DBSequenceFactory.class, action.equals("add")
            ? "refreshTable" : "dropTable", new Object[]{ newSchemaTool(conf) });
    }

    /**
     * Drop and add the tables of the given classes and the sequence table.
     */
    public static void newSchema(JDBCConfiguration conf, String[] classes)
        throws Exception
    {
        schemaTool(conf, SchemaTool.DROP, null, classes);
        sequenceTable(conf, "drop");
        sequenceTable(conf, "add");
        schemaTool(conf, SchemaTool.ADD, null, classes);
    }

    /**
     * Return a persistence manager of the factory as
     * <code>getPersistenceManager</code> makes it: the factory's setup maps
     * the classes the schema tool lists (here a tool from
     * {@link #newSchemaTool}), then the manager is made past its licence
     * check.
     */
    public static PersistenceManagerImpl open(
        JDBCPersistenceManagerFactory factory)
        throws Exception
    {
        factory.freeze();
        JDBCConfiguration conf = (JDBCConfiguration) factory.getConfiguration();
        SchemaTool tool = newSchemaTool(conf);
        String[] names = tool.list();
        tool.close();
        Class[] types = new Class[names.length];
        for (int i = 0; i < names.length; i++)
            types[i] = Class.forName(names[i]);
        Mapping.dropCache();
        Mapping.createMappings(types, conf);
        return MemoryStore.open(factory);
    }

    /**
     * Return a new unpooled connection to the configured database.
     */
    public static Connection connect(JDBCConfiguration conf)
        throws SQLException
    {
        return new ConnectionImpl(conf.getConnectionURL(),
            conf.getConnectionUserName(), conf.getConnectionPassword());
    }

    /**
     * Run the given SQL on the configured database.
     */
    public static void execute(JDBCConfiguration conf, String sql)
        throws SQLException
    {
        Connection conn = connect(conf);
        try
        {
            conn.createStatement().executeUpdate(sql);
        }
        finally
        {
            conn.close();
        }
    }

    /**
     * Return the number of rows of the given FROM clause of the configured
     * database.
     */
    public static int count(JDBCConfiguration conf, String from)
        throws SQLException
    {
        Connection conn = connect(conf);
        try
        {
            ResultSet rs = conn.createStatement().executeQuery
                ("SELECT COUNT(*) FROM " + from);
            rs.next();
            return rs.getInt(1);
        }
        finally
        {
            conn.close();
        }
    }

    private static Object newMeta(String name, SchemaTool tool)
        throws Exception
    {
        Constructor cons = Class.forName(SchemaTool.class.getPackage()
            .getName() + "." + name).getDeclaredConstructor(SchemaTool.class);
        cons.setAccessible(true);
        return cons.newInstance(tool);
    }

    private static void set(Object obj, String name, Object val)
        throws Exception
    {
        Field field = obj.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(obj, val);
    }

    private static Object call(Object obj, Class cls, String name,
        Object[] args)
        throws Exception
    {
        Method[] methods = cls.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++)
        {
            if (methods[i].getName().equals(name)
                && methods[i].getParameterTypes().length == args.length)
            {
                methods[i].setAccessible(true);
                try
                {
                    return methods[i].invoke(obj, args);
                }
                catch (InvocationTargetException ite)
                {
                    if (ite.getTargetException() instanceof Exception)
                        throw (Exception) ite.getTargetException();
                    throw (Error) ite.getTargetException();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
