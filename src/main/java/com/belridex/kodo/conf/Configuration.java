package com.belridex.kodo.conf;

import com.belridex.kodo.runtime.datacache.DataCache;
import com.belridex.kodo.util.ProxyManager;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Properties;

/**
 * This is a collector interface for all the various configurations
 * for the product.
 */
public interface Configuration
    extends Serializable, Cloneable
{
    /**
     * Return license key.
     */
    public String getLicenseKey ();

    /**
     * Set license key.
     */
    public void setLicenseKey (String licenseKey);

    /**
     * Return name of persistence manager class to instantiate.
     */
    public String getPersistenceManagerClass ();

    /**
     * Set name of persistence manager class to instantiate.
     */
    public void setPersistenceManagerClass (String persistenceManagerClass);

    /**
     * Return space-delimited list of property strings to set on all
     * persistence manager instances.
     */
    public String getPersistenceManagerProperties ();

    /**
     * Set space-delimited list of property strings to set on all
     * persistence manager instances.
     */
    public void setPersistenceManagerProperties(String pmProperties);

    /**
     * Return name of data cache class to instantiate.
     */
    public String getDataCacheClass();

    /**
     * Set name of data cache class to instantiate.
     */
    public void setDataCacheClass (String dataCacheClass);

    /**
     * Return space-delimited list of property strings to set on all
     * cache instances.
     */
    public String getDataCacheProperties ();

    /**
     * Set space-delimited list of property strings to set on all
     * cache instances.
     */
    public void setDataCacheProperties(String dataCacheProperties);

    /**
     * Return the prototype data cache to use.
     */
    public DataCache getDataCache();

    /**
     * Set the prototype data cache to use.
     */
    public void setDataCache(DataCache cache);

    /**
     * Return name of proxy manager class to instantiate.
     */
    public String getProxyManagerClass ();

    /**
     * Set name of proxy manager class to instantiate.
     */
    public void setProxyManagerClass (String proxyManagerClass);

    /**
     * Return space-delimited list of property strings to set on all
     * proxy manager instances.
     */
    public String getProxyManagerProperties ();

    /**
     * Set space-delimited list of property strings to set on all
     * proxy manager instances.
     */
    public void setProxyManagerProperties(String proxyManagerProperties);

    /**
     * Return the prototype proxy manager.
     */
    public ProxyManager getProxyManager();

    /**
     * Set the prototype proxy manager.
     */
    public void setProxyManager(ProxyManager proxyManager);

    /**
     * Return whether optimistic behavior is set.
     */
    public boolean getOptimistic();

    /**
     * Set to true for optimistic behavior.
     */
    public void setOptimistic (boolean optimistic);

    /**
     * Return whether 'retain values' is to be set.
     */
    public boolean getRetainValues ();

    /**
     * True for 'retain values' behavior.
     */
    public void setRetainValues (boolean retainValues);

    /**
     * Return whether 'restore values' is to be set.
     */
    public boolean getRestoreValues ();

    /**
     * Set to true for 'restore values' behavior.
     */
    public void setRestoreValues (boolean restoreValues);

    /**
     * Return whether 'ignore cache' is to be set.
     */
    public boolean getIgnoreCache ();

    /**
     * Set to true for 'ignore cache' behavior.
     */
    public void setIgnoreCache (boolean ignoreCache);

    /**
     * Return whether 'nontransactional reads' are to be set.
     */
    public boolean getNontransactionalRead ();

    /**
     * Set to true for 'nontransactional reads' behavior.
     */
    public void setNontransactionalRead (boolean nontransactionalRead);

    /**
     * Return whether 'nontransactional writes' are to be set.
     */
    public boolean getNontransactionalWrite ();

    /**
     * Set to true for 'nontransactional writes' behavior.
     */
    public void setNontransactionalWrite (boolean nontransactionalWrite);

    /**
     * Return whether multithreaded behavior is set.
     */
    public boolean getMultithreaded ();

    /**
     * Set to true for multithreaded behavior.
     */
    public void setMultithreaded (boolean multithreaded);

    /**
     * Return the user name to use to obtain connections.
     */
    public String getConnectionUserName ();

    /**
     * Set  the user name to use to obtain connections.
     */
    public void setConnectionUserName (String userName);

    /**
     * Return the password to use to obtain connections.
     */
    public String getConnectionPassword ();

    /**
     * Set the password to use to obtain connections.
     */
    public void setConnectionPassword (String password);

    /**
     * Return the url to use to obtain connections.
     */
    public String getConnectionURL ();

    /**
     * Set the url to use to obtain connections.
     */
    public void setConnectionURL (String url);

    /**
     * Return the connection driver name to use to obtain connections.
     */
    public String getConnectionDriverName ();

    /**
     * Set the connection driver name to use to obtain connections.
     */
    public void setConnectionDriverName (String driverName);

    /**
     * Return the class name of the persistence manager factory.
     */
    public String getPersistenceManagerFactoryClass ();

    /**
     * Set the class name of the persistence manager factory.
     */
    public void setPersistenceManagerFactoryClass (String className);

    /**
     * Return the datastore connection factory name to use to obtain connections.
     */
    public String getConnectionFactoryName ();

    /**
     * Set the datastore connection factory name to use to obtain connections.
     */
    public void setConnectionFactoryName (String factoryName);

    /**
     * Return the datastore connection factory to use to obtain connections.
     */
    public Object getConnectionFactory ();

    /**
     * Set the datastore connection factory to use to obtain connections.
     */
    public void setConnectionFactory (Object factory);

    /**
     * Return the datastore connection factory name to use to obtain
     * non-transactional connections.
     */
    public String getConnectionFactory2Name ();

    /**
     * Set the datastore connection factory name to use to obtain
     * non-transactional connections.
     */
    public void setConnectionFactory2Name(String factoryName);

    /**
     * Return the datastore connection factory to use to obtain
     * non-transactional connections.
     */
    public Object getConnectionFactory2 ();

    /**
     * Set the datastore connection factory to use to obtain
     * non-transactional connections.
     */
    public void setConnectionFactory2(Object factory);

    /**
     * Get maximum number of active connections in pool.
     */
    public int getMaxPool ();

    /**
     * Set maximum number of active connections in pool.
     */
    public void setMaxPool (int maxPool);

    /**
     * Return the number of milliseconds to wait for a connection to
     * become available before throwing an exception.
     */
    public int getMsWait ();

    /**
     * Set the number of milliseconds to wait for a connection to
     * become available before throwing an exception.
     */
    public void setMsWait (int msWait);

    /**
     * Return the minimum number of idle connections in the pool.
     */
    public int getMinPool ();

    /**
     * Set the minimum number of idle connections in the pool.
     */
    public void setMinPool (int minPool);

    /**
     * Get the PrintWriter for logging from the factory.
     */
    public PrintWriter getLogWriter ();

    /**
     * Set the PrintWriter for logging from the factory.
     */
    public void setLogWriter (PrintWriter logWriter);

    /**
     * Return the name of the class implementing the log factory.
     */
    public String getLogger ();

    /**
     * Set the name of the class implementing the log factory.
     */
    public void setLogger (String logger);

    /**
     * Return the size of an internal reference cache.
     */
    public int getCacheReferenceSize ();

    /**
     * Set the size of an internal reference cache.
     */
    public void setCacheReferenceSize (int size);

    /**
     * Set to true to use soft cache references, false to disable use of
     * soft cache references.
     */
    public void setUseSoftTransactionCache (boolean useSoftTransactionCache);

    /**
     * Return whether to use soft cache references.
     */
    public boolean getUseSoftTransactionCache ();

    /**
     * Return the number of generic relationship pages to fetch before
     * using batched queries.
     */
    public int getDefaultFetchThreshold ();

    /**
     * Set the number of generic relationship pages to fetch before
     * using batched queries.
     */
    public void setDefaultFetchThreshold (int threshold);

    /**
     * Return the length of generic relationship pages to retrieve.
     */
    public int getDefaultFetchBatchSize ();

    /**
     * Set the length of generic relationship pages to retrieve.
     */
    public void setDefaultFetchBatchSize (int size);

    /**
     * Return a comma-separated list of classes implementing the {@link QueryFilterListener}
     * interface, to be used to enhance and intercept queries.
     */
    public String getQueryFilterListeners ();

    /**
     * Set a comma-separated list of classes implementing the {@link QueryFilterListener}
     * interface, to be used to enhance and intercept queries.
     */
    public void setQueryFilterListeners (String listenerClasses);

    /**
     * Return whether query extensions are enabled.
     */
    public boolean getEnableQueryExtensions ();

    /**
     * Set to true to enable query extensions.
     */
    public void setEnableQueryExtensions (boolean enable);

    /**
     * Freeze the configuration. After this call, the configuration may not
     * be modified.
     */
    public void freeze ();

    /**
     * True if modifications to the configuration are not allowed.
     */
    public boolean isFrozen ();

    /**
     * Load the current configuration as properties.
     */
    public Properties toProperties ();

    /**
     * Load this configuration from the given properties.
     */
    public void fromProperties (Properties props);

    /**
     * Create a clone of this configuration. The result will not be
     * frozen, even if this configuration was.
     */
    public Configuration configurationClone ();

    /**
     * Public clone, so that implementations can override it.
     */
    public Object clone ();
}
