/*
 * Holds the settings of a persistence runtime as plain fields with defaults. Values are set one by
 * one, from a Properties object through the inherited fromProperties, or through the inherited
 * loadDefaults. Most setters call the inherited checkFrozen before assigning, so changes pass
 * through that check. The data cache and proxy manager are built from a class name plus a
 * properties string through Configurations.createInstance, and the two connection factories are
 * looked up by name through Configurations.lookup. Each of these is built on first request under
 * the object's lock and kept once non-null. These objects and the log writer are transient, so a
 * deserialized copy rebuilds them on next access, except the log writer, which stays null until
 * set again.
 */
package com.belridex.kodo.conf;

import com.belridex.kodo.runtime.datacache.DataCache;
import com.belridex.kodo.util.ProxyManager;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

public class SimpleConfiguration
    extends DefaultConfiguration
{
    ///////////
    // Fields
    ///////////

    // these are transient to avoid serialization

    private transient Object _connectionFactory = null;
    /**
     * Second factory, resolved from connectionFactoryName2 by getConnectionFactory2 in the same
     * way as the first; like the other transient fields it is null after deserialization, which
     * makes the lazy getter look it up again on next access.
     */
    private transient Object _connectionFactory2 = null;
    private transient DataCache _dataCache = null;
    private transient ProxyManager _proxyManager = null;
    /**
     * Filled by setLogger or setLogWriter; unlike the other transient objects no getter recreates
     * it, so after deserialization getLogWriter returns null even though the logger name survives.
     */
    private transient PrintWriter _logWriter = null;

    private String  licenseKey                  = null;
    private String  logger                      = null;
    private String  persistenceManagerClass     = null;
    private String  persistenceManagerProperties = null;
    private String  dataCacheClass              = null;
    private String  dataCacheProperties         = null;
    private int     defaultFetchThreshold       = 30;
    private int     defaultFetchBatchSize       = 10;
    private String filterListeners;
	private boolean enableExtensions = false;
    /**
     * Default is the name of the class loaded by classForName, cached in the static
     * simpleProxyManagerClass so only the first instance constructed loads it; if that class
     * cannot be found, the NoClassDefFoundError from classForName aborts construction.
     * getProxyManager later passes this name to Configurations.createInstance.
     */
    private String  proxyManagerClass =
        ((simpleProxyManagerClass == null) ? (simpleProxyManagerClass =  classForName("com.belridex.kodo.util.SimpleProxyManager"))
                : simpleProxyManagerClass).getName();
    private String  proxyManagerProperties;
    private int     cacheReferenceSize          = 1000;
    private boolean useSoftTransactionCache     = false;
    private boolean optimistic                  = true;
    private boolean retainValues                = true;
    private boolean restoreValues               = true;
    private boolean ignoreCache                 = false;
    private boolean nontransactionalRead        = true;
    private boolean nontransactionalWrite       = false;
    private boolean multithreaded               = false;
    private String  connectionUserName          = null;
    private String  connectionPassword          = null;
    private String  connectionURL               = null;
    private String  connectionDriverName        = null;
    private String  connectionFactoryName       = null;
    private String  connectionFactoryName2      = null;
    private String  pmfName                     = null;
    /**
     * Pool bounds are copied as they are into the DataSourceImpl built by
     * JDBCPersistenceManagerFactory.createConnectionFactory.
     */
    private int     maxPool                     = 10;
    private int     minPool                     = 0;
    /**
     * Milliseconds; createConnectionFactory divides by 1000 with integer division to get the login
     * timeout in seconds, so the default 30000 gives 30 and any value under 1000 gives 0.
     */
    private int     msWait                      = 30000;



    /////////////
    // Accessors
    /////////////

    public SimpleConfiguration ()
    {
        // Delegates with true, so a default-constructed configuration starts from whatever the
        // inherited loadDefaults supplies.
        this (true);
    }

    public SimpleConfiguration (boolean loadDefaults)
    {
        if (loadDefaults) loadDefaults ();
    }

    public SimpleConfiguration (Properties props)
    {
        // Passes false so loadDefaults is skipped and only the given properties, applied by the
        // inherited fromProperties, change the field initial values.
        this (false);
        fromProperties (props);
    }

    /**
     * Sets the unique key for this Kodo license.
     */
    public void setLicenseKey (String licenseKey)
    {
        // Like most setters here, the inherited checkFrozen is called before the field changes, so
        // the assignment only happens if that check returns normally.
        checkFrozen();
        this.licenseKey = licenseKey;
    }

    public String getLicenseKey ()
    {
        return licenseKey;
    }

    /**
     * Set the manner in which to log information to a file. The value of this
     * configuration property can be one of the following: stdout, stderr,
     * (empty), or valid file name. If no logfile or a zero-length string are
     * specified, no logging occurs. If a valid file name is specified, that
     * file is used. If stderr or stdout is specified, standard error or
     * standard out are used.
     */
    public void setLogger (String logger)
    {
        checkFrozen();
        // The name is stored before the checks, so getLogger returns even an empty or unusable
        // value; for null or empty the current log writer is left untouched.
        this.logger = logger;
        if (logger == null || logger.length () == 0)
            return;

        // Console streams are wrapped with autoflush on, so each println reaches the stream at
        // once; for example "stderr" routes all log output to System.err.
        if ("stdout".equals (logger))
            setLogWriter (new PrintWriter (System.out, true));
        else if ("stderr".equals (logger))
            setLogWriter (new PrintWriter (System.err, true));
        else if (logger.length () > 0) {
            try {
                // Any other non-empty value is a file path opened in append mode, so earlier log
                // contents are kept; this writer has no autoflush, so output may sit in its buffer
                // until flushed.
                setLogWriter (new PrintWriter (new FileWriter (logger, true)));
            } catch (IOException ioe) {
            }
        }
    }

    public String getLogger ()
    {
        return logger;
    }

    /**
     * Returns the default fetch size threshold.
     */
    public int getDefaultFetchThreshold ()
    {
        return defaultFetchThreshold;
    }

    /**
     * Sets the default fetch size threshold.
     */
    public void setDefaultFetchThreshold (int threshold)
    {
        // No checkFrozen call here, so this value can still change after the configuration is
        // frozen; the same holds for the fetch batch size, cache reference size and soft
        // transaction cache setters.
        this.defaultFetchThreshold = threshold;
    }

    /**
     * Returns the default fetch batch size.
     */
    public int getDefaultFetchBatchSize ()
    {
        return defaultFetchBatchSize;
    }

    /**
     * Sets the default fetch batch size.
     */
    public void setDefaultFetchBatchSize (int size)
    {
        this.defaultFetchBatchSize = size;
    }


    /**
     * Set the list of QueryFilterListener classes.
     */
    public void setQueryFilterListeners (String list)
    {
        checkFrozen();
        filterListeners = list;
    }

    public String getQueryFilterListeners ()
    {
        return filterListeners;
    }

    /**
     * Set the EnableQueryExtensions property.
     */
    public void setEnableQueryExtensions (boolean allow)
    {
        checkFrozen();
        enableExtensions = allow;
    }

    public boolean getEnableQueryExtensions ()
    {
        return enableExtensions;
    }

    public void setPersistenceManagerClass (String persistenceManagerClass)
    {
        checkFrozen();
        this.persistenceManagerClass = persistenceManagerClass;
    }

    public String getPersistenceManagerClass ()
    {
        return persistenceManagerClass;
    }

    public void setPersistenceManagerProperties (String props)
    {
        checkFrozen();
        persistenceManagerProperties = props;
    }

    public String getPersistenceManagerProperties ()
    {
        return persistenceManagerProperties;
    }

    public void setDataCacheClass (String clsName)
    {
        checkFrozen();
        dataCacheClass = clsName;
    }

    public String getDataCacheClass ()
    {
        return dataCacheClass;
    }

    public void setDataCacheProperties (String props)
    {
        checkFrozen();
        dataCacheProperties = props;
    }

    public String getDataCacheProperties ()
    {
        return dataCacheProperties;
    }

    public void setDataCache (DataCache dataCache)
    {
        checkFrozen();
        _dataCache = dataCache;
    }

    public synchronized DataCache getDataCache ()
    {
        // Built on first request from the class name and properties string, then reused; an
        // instance given to setDataCache bypasses creation. The method is synchronized so
        // concurrent first calls create a single cache.
        if (_dataCache == null)
            _dataCache = (DataCache) Configurations.createInstance (
                getDataCacheClass (), getDataCacheProperties ());

        return _dataCache;
    }

    public void setProxyManagerClass (String clsName)
    {
        checkFrozen();
        proxyManagerClass = clsName;
    }

    public String getProxyManagerClass ()
    {
        return proxyManagerClass;
    }

    public void setProxyManagerProperties (String props)
    {
        checkFrozen();
        proxyManagerProperties = props;
    }

    public String getProxyManagerProperties ()
    {
        return proxyManagerProperties;
    }

    public void setProxyManager (ProxyManager manager)
    {
        checkFrozen();
        _proxyManager = manager;
    }

    public synchronized ProxyManager getProxyManager ()
    {
        // Same lazy pattern as getDataCache; when no proxy manager properties were set, a null
        // properties string is passed to Configurations.createInstance along with the class name.
        if (_proxyManager == null)
            _proxyManager = (ProxyManager) Configurations.createInstance (
                getProxyManagerClass (), getProxyManagerProperties ());

        return _proxyManager;
    }

    public void setCacheReferenceSize (int cacheReferenceSize)
    {
        this.cacheReferenceSize = cacheReferenceSize;
    }

    public int getCacheReferenceSize ()
    {
        return cacheReferenceSize;
    }

    public void setUseSoftTransactionCache (boolean val)
    {
        useSoftTransactionCache = val;
    }

    public boolean getUseSoftTransactionCache ()
    {
        return useSoftTransactionCache;
    }

    public void setOptimistic (boolean optimistic)
    {
        checkFrozen();
        this.optimistic = optimistic;
    }

    public boolean getOptimistic ()
    {
        return optimistic;
    }

    public void setRetainValues (boolean retainValues)
    {
        checkFrozen();
        this.retainValues = retainValues;
    }

    public boolean getRetainValues ()
    {
        return retainValues;
    }

    public void setRestoreValues (boolean restoreValues)
    {
        checkFrozen();
        this.restoreValues = restoreValues;
    }

    public boolean getRestoreValues ()
    {
        return restoreValues;
    }

    public void setIgnoreCache (boolean ignoreCache)
    {
        checkFrozen();
        this.ignoreCache = ignoreCache;
    }

    public boolean getIgnoreCache ()
    {
        return ignoreCache;
    }

    public void setNontransactionalRead (boolean nontransactionalRead)
    {
        checkFrozen();
        this.nontransactionalRead = nontransactionalRead;
    }

    public boolean getNontransactionalRead ()
    {
        return nontransactionalRead;
    }

    public void setNontransactionalWrite (boolean nontransactionalWrite)
    {
        checkFrozen();
        this.nontransactionalWrite = nontransactionalWrite;
    }

    public boolean getNontransactionalWrite ()
    {
        return nontransactionalWrite;
    }

    public void setMultithreaded (boolean multithreaded)
    {
        checkFrozen();
        this.multithreaded = multithreaded;
    }

    public boolean getMultithreaded ()
    {
        return multithreaded;
    }

    public void setConnectionUserName (String connectionUserName)
    {
        checkFrozen();
        this.connectionUserName = connectionUserName;
    }

    public String getConnectionUserName ()
    {
        return connectionUserName;
    }

    public void setConnectionPassword (String connectionPassword)
    {
        checkFrozen();
        this.connectionPassword = connectionPassword;
    }

    public String getConnectionPassword ()
    {
        return connectionPassword;
    }

    public void setConnectionURL (String connectionURL)
    {
        checkFrozen();
        this.connectionURL = connectionURL;
    }

    public String getConnectionURL ()
    {
        return connectionURL;
    }

    /**
     * Set the PersistenceManagerFactory class name.
     */
    public void setPersistenceManagerFactoryClass (String pmfName)
    {
        checkFrozen();
        this.pmfName = pmfName;
    }

    public String getPersistenceManagerFactoryClass ()
    {
        return pmfName;
    }

    public void setConnectionDriverName (String driverName)
    {
        checkFrozen();
        connectionDriverName = driverName;
    }

    public String getConnectionDriverName ()
    {
        return connectionDriverName;
    }

    public void setMaxPool (int maxPool)
    {
        checkFrozen();
        this.maxPool = maxPool;
    }

    public int getMaxPool ()
    {
        return maxPool;
    }

    public void setMinPool (int minPool)
    {
        checkFrozen();
        this.minPool = minPool;
    }

    public int getMinPool ()
    {
        return minPool;
    }

    public void setMsWait (int msWait)
    {
        checkFrozen();
        this.msWait = msWait;
    }

    public int getMsWait ()
    {
        return msWait;
    }

    public void setConnectionFactoryName (String connectionFactoryName)
    {
        checkFrozen ();
        this.connectionFactoryName = connectionFactoryName;
    }

    public String getConnectionFactoryName ()
    {
        return connectionFactoryName;
    }

    public void setConnectionFactory (Object factory)
    {
        // No checkFrozen call, so a factory can be installed after freezing; setting null makes
        // the next getConnectionFactory look the name up again.
        _connectionFactory = factory;
    }

    public synchronized Object getConnectionFactory ()
    {
        // Looked up by name only while no factory is held; if the lookup yields null, nothing is
        // cached and each later call repeats the lookup.
        if (_connectionFactory == null) {
            _connectionFactory = Configurations.lookup (
                getConnectionFactoryName ());
        }

        return _connectionFactory;
    }

    public void setConnectionFactory2Name (String connectionFactoryName2)
    {
        checkFrozen ();
        this.connectionFactoryName2 = connectionFactoryName2;
    }

    public String getConnectionFactory2Name ()
    {
        return connectionFactoryName2;
    }

    public void setConnectionFactory2 (Object factory)
    {
        _connectionFactory2 = factory;
    }

    public synchronized Object getConnectionFactory2 ()
    {
        if (_connectionFactory2 == null) {
            _connectionFactory2 = Configurations.lookup (
                getConnectionFactory2Name ());
        }

        return _connectionFactory2;
    }

    public void setLogWriter (PrintWriter logWriter)
    {
        // Also called by setLogger; with no checkFrozen call, the writer can be replaced at any
        // time.
        _logWriter = logWriter;
    }

    public PrintWriter getLogWriter ()
    {
        return _logWriter;
    }





    /**
     * Package-private and unsynchronized; filled by the proxyManagerClass initializer of the first
     * instance and read by later ones.
     */
    static Class simpleProxyManagerClass; // cached default proxy manager class

    /**
     * Loads the named class, rethrowing a missing class as a
     * NoClassDefFoundError.
     */
    static Class classForName (String className)
    {
        // Converting the checked ClassNotFoundException into an Error lets field initializers such
        // as proxyManagerClass call this method, since initializers cannot throw checked
        // exceptions.
        try {
            return Class.forName (className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError (e.getMessage ());
        }
    }
}
