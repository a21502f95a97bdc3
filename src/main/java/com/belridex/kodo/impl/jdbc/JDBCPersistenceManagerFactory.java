/*
 * Builds JDBC-backed persistence manager factories and prepares them for use. The static
 * getPersistenceManagerFactory methods keep one frozen factory per distinct Properties content in
 * a shared map, and close removes the factory from it again. On setup a factory pushes its log
 * writer to its DataSource. Once per configuration across all factories, it also lists persistent
 * class names through SchemaTool, loads them, checks each for enhanced metadata and creates their
 * mappings. Connection factories are DataSourceImpl pools filled from the configuration's
 * connection, pool and timeout settings.
 */
package com.belridex.kodo.impl.jdbc;

import com.belridex.kodo.impl.jdbc.datasource.DataSourceImpl;
import com.belridex.kodo.impl.jdbc.ormapping.Mapping;
import com.belridex.kodo.impl.jdbc.runtime.JDBCStoreManager;
import com.belridex.kodo.impl.jdbc.runtime.SQLExceptions;
import com.belridex.kodo.impl.jdbc.schema.SchemaTool;
import com.belridex.kodo.meta.ClassMetaData;
import com.belridex.kodo.runtime.PersistenceManagerFactoryImpl;
import com.belridex.kodo.runtime.StoreManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.PersistenceManagerFactory;
import javax.sql.DataSource;

import serp.util.Localizer;

public class JDBCPersistenceManagerFactory
    extends PersistenceManagerFactoryImpl
{
    /**
     * The class passed to Localizer.forPackage is loaded through classForName and cached in
     * jdbcPersistenceManagerFactoryClass; since that field has no initializer of its own, the
     * value assigned here during static initialization is not overwritten.
     */
    private static Localizer _loc = Localizer.forPackage 
        ((JDBCPersistenceManagerFactory.jdbcPersistenceManagerFactoryClass == null) ? (JDBCPersistenceManagerFactory.jdbcPersistenceManagerFactoryClass =  classForName("com.belridex.kodo.impl.jdbc.JDBCPersistenceManagerFactory")) : JDBCPersistenceManagerFactory.jdbcPersistenceManagerFactoryClass);
	/**
	 * Configurations whose persistent types setup has already loaded; it is static and never
	 * cleared, so closing a factory does not make a later one with the same configuration reload
	 * them.
	 */
	private static final Set _dbMappings = new HashSet (5);

    /**
     * Keys are Properties objects, which compare by content, so equal property sets share one
     * factory; a key changed after insertion may no longer be found by get or removed by close.
     */
    private static final Map _propFactoryMap = new HashMap ();

    public static PersistenceManagerFactory getPersistenceManagerFactory 
        (Properties props)
    {
        JDBCPersistenceManagerFactory factory = (JDBCPersistenceManagerFactory)
            _propFactoryMap.get (props);
        // On a miss the factory is frozen before being stored, so every factory handed out from
        // the map is already frozen.
        if (factory == null)
        {
            JDBCConfiguration config = new JDBCSimpleConfiguration ();
            config.fromProperties (props);
            factory = new JDBCPersistenceManagerFactory (config);
            factory.freeze();
            _propFactoryMap.put (props, factory);
        }
        return factory;
    }

    /**
     * Return the factory for the given properties, as the
     * <code>(Properties)</code> form does; the JDO 2 JDOHelper looks for
     * this form.
     */
    public static PersistenceManagerFactory getPersistenceManagerFactory
        (Map props)
    {
        // The copy is a new object, but lookups compare content, so repeated calls with equal maps
        // return the same factory; Properties rejects null keys and values with a
        // NullPointerException.
        Properties copy = new Properties ();
        copy.putAll (props);
        return getPersistenceManagerFactory (copy);
    }

    /**
    * Constructs a PersistenceManagerFactory with a default configuration.
    */
    public JDBCPersistenceManagerFactory()
    {
        super (new JDBCSimpleConfiguration ());
    }

    /**
    * Constructs a PersistenceManagerFactory with a configuration for the
    * given name.
    */
    public JDBCPersistenceManagerFactory(String dbName)
    {
        super(new JDBCSimpleConfiguration(dbName));
    }

    /**
     * Creates a factory with the given configuration.
     */
    public JDBCPersistenceManagerFactory (JDBCConfiguration conf)
    {
        super(conf);
    }

    /**
     * Constructs a PersistenceManagerFactory from the given properties.
     */
    public JDBCPersistenceManagerFactory (Properties props)
        throws IOException
    {
        // Unlike the static getPersistenceManagerFactory, this path neither caches nor freezes the
        // factory.
        super (new JDBCSimpleConfiguration (props));
    }

    /**
     * Constructor that loads properties from input stream.
     */
    public JDBCPersistenceManagerFactory (InputStream propertyStream)
        throws IOException
    {
        this (createProperties (propertyStream));
    }

    private static Properties createProperties (InputStream propertyStream)
        throws IOException
    {
        Properties props = new Properties ();
        // Properties.load leaves the stream open, so the caller still owns and must close it.
        props.load (propertyStream);
        return props;
    }

    /**
     * Reads the persistent class names through the schema tool, loads and
     * checks those classes, and creates their mappings. Called from setup
     * the first time for each configuration.
     *
     * @param loader The class loader to use to load persistent classes, or
     * null for the context class loader.
     */
    public void loadPersistentTypes (ClassLoader loader)
    {
		JDBCConfiguration conf = (JDBCConfiguration) getConfiguration ();
		String[] classNames = new String[0];
		try
		{
			SchemaTool tool = new SchemaTool (conf);
			classNames = tool.list ();
			tool.close ();
		}
		catch (SQLException se)
		{
			throw new JDOFatalDataStoreException (_loc.get ("list-error"),
				SQLExceptions.exceptions (se));
		}

        if (loader == null)
			loader = Thread.currentThread ().getContextClassLoader ();

        // load classes
		boolean warn = conf.getWarnOnPersistentTypeFailure ();
		// With warn set, classes that fail to load are logged and skipped; without it the first
		// failure throws, so persTypes may hold fewer entries than classNames.
		List typeList = new ArrayList (classNames.length);
		for (int i = 0; i < classNames.length; i++)
		{
			try
			{
				// Loading initializes the class, and catching Throwable means errors from static
				// initializers or linking are handled like a missing class.
				typeList.add (Class.forName (classNames[i], true, loader));
			}
			catch (Throwable t)
			{
				String msg = _loc.get ("bad-class", classNames[i]);
				if (!warn)
					throw new JDOFatalDataStoreException (msg,
						SQLExceptions.exceptions (t));
				log (msg);
			}
		}
		Class[] persTypes = (Class[]) typeList.toArray (
			new Class[typeList.size ()]);

		// test to make sure persistent classes have been enhanced
		List notEnhanced = new LinkedList ();
		// Every class lacking metadata or enhancement is collected first, so the single message or
		// exception names all of them at once.
		for (int i = 0; i < persTypes.length; i++)
			if (!addPersistentType (persTypes[i]))
				notEnhanced.add (persTypes[i]);
		if (!notEnhanced.isEmpty ())
		{
			String neMsg = _loc.get ("not-enhanced", notEnhanced);
			if (!warn)
				throw new JDOFatalUserException (neMsg);
			log (neMsg);
		}

		// With warn set, this also receives classes that failed the enhancement check; only
		// classes that failed to load are left out.
		Mapping.createMappings (persTypes, conf);
    }
	
	private void log (String msg)
	{
		PrintWriter log = getLogWriter ();
		if (log == null)
			System.err.println (msg);
		else
			log.println (msg);
	}
	
    /**
     * Returns true if the class has metadata and is enhanced.
     */
    private boolean addPersistentType (Class type)
    {
        ClassMetaData meta = ClassMetaData.getInstance (type);
        return meta != null && meta.isEnhanced ();
    }

    public void setLogWriter (PrintWriter out)
    {
        super.setLogWriter(out);
        DataSource dataSource = (DataSource) getConnectionFactory();
        if (dataSource != null)
            try { dataSource.setLogWriter(out); } catch (Exception e) { }
    }

    public String getVersionInformation()
    {
        return "JDBC Standard Edition";
    }

    public StoreManager newStoreManager()
    {
        return new JDBCStoreManager();
    }

    protected Object newConnectionFactory ()
    {
        JDBCConfiguration conf = (JDBCConfiguration) getConfiguration ();
		return createConnectionFactory (conf);
	}

	public static Object createConnectionFactory (JDBCConfiguration conf)
	{
        try
        {
            DataSourceImpl ds = new DataSourceImpl();
            ds.setConnectionURL(conf.getConnectionURL());
            ds.setConnectionUserName(conf.getConnectionUserName());
            ds.setConnectionPassword(conf.getConnectionPassword());
            ds.setConnectionDriverName(conf.getConnectionDriverName());
            ds.setMinPool(conf.getMinPool());
            ds.setMaxPool(conf.getMaxPool());
            // Integer division of milliseconds into seconds: the default 30000 gives 30, while
            // 1500 gives 1 and anything below 1000 gives 0.
            ds.setLoginTimeout(conf.getMsWait() / 1000);
            ds.setAutoReturnTimeout (conf.getAutoReturnTimeout ());

            PrintWriter logWriter = conf.getLogWriter();

            if (logWriter != null) {
                ds.setLogWriter(logWriter);
            }

            return ds;
        }
        catch (SQLException se)
        {
            throw SQLExceptions.throwFatal (se);
        }
    }
	
    protected void setup ()
    {
        PrintWriter out = getLogWriter ();
        if (out != null)
        {
            DataSource ds = (DataSource) getConnectionFactory();
            try {
                ds.setLogWriter(out);
            } catch (Exception except) { }
        }
		// Types load with this factory class's own class loader rather than the thread context
		// loader, and the configuration is recorded only after loading succeeds, so a failed load
		// is tried again by the next setup.
		if (!_dbMappings.contains (getConfiguration ()))
		{
			loadPersistentTypes (getClass ().getClassLoader ());
			_dbMappings.add (getConfiguration ());
		}
    }

    protected void removeUnsupportedOptions (Collection options)
    {
        // don't support null collections
        options.remove ("javax.jdo.option.NullCollection");
    }

    public void close ()
    {
        Map.Entry e;
        // Removes only the first entry holding this factory, and breaking right away avoids
        // continuing an iterator after the map was changed through remove, which HashMap reports
        // with ConcurrentModificationException.
        for (Iterator i = _propFactoryMap.entrySet ().iterator (); i.hasNext ();)
        {
            e = (Map.Entry) i.next ();
            if (e.getValue () == this)
            {
                _propFactoryMap.remove (e.getKey ());
                break;
            }
        }
        super.close ();
    }

    private void readObject(ObjectInputStream in)
        throws ClassNotFoundException, IOException
    {
        // Restores the serialized fields first, then calls the superclass's no-argument readObject
        // so it runs on the restored state.
        in.defaultReadObject();
        super.readObject();
    }



    static Class jdbcPersistenceManagerFactoryClass; // cached class for the localizer

    /**
     * Loads the named class, rethrowing a missing class as a
     * NoClassDefFoundError.
     */
    static Class classForName (String className)
    {
        // Throwing an Error instead of ClassNotFoundException lets the static _loc initializer
        // call this without a checked-exception handler.
        try {
            return Class.forName (className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError (e.getMessage ());
        }
    }
}
