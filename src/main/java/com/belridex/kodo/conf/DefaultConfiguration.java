/*
 * Holds the Kodo and JDO settings behind abstract getters and setters, and converts them to and
 * from a flat Properties map keyed by com.belridex.kodo.* and javax.jdo.* names. loadDefaults
 * reads a properties resource overlaid with system properties and passes it to fromProperties,
 * falling back to system preferences only when no resource was found. toProperties and
 * fromProperties each call their subclass hook last, so subclasses can add their own keys. A
 * frozen flag is cleared on every clone, and equality and hash code are both computed from the
 * full toProperties map.
 */
package com.belridex.kodo.conf;

import com.belridex.kodo.runtime.datacache.DataCache;
import com.belridex.kodo.util.ProxyManager;
import com.belridex.util.app.Prefs;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;

import javax.jdo.JDOException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOUserException;

import serp.util.Localizer;
import serp.util.TypedProperties;

/**
 * Default implementation of the {@link Configuration}. Subclasses define
 * different possible JDO configurations.
 */
public abstract class DefaultConfiguration
    implements Configuration, Cloneable
{
    /**
     * Shared message source; checkFrozen looks up its "frozen" text here.
     */
    static Localizer _loc =
        Localizer.forPackage(DefaultConfiguration.class);

    /**
     * One-way flag for this instance: freeze sets it and nothing here clears it, but
     * configurationClone gives each copy its own cleared value.
     */
    private boolean _frozen = false;

    /**
     * Load default property values. If a kodo.properties resource is in
     * the classpath, use that, otherwise, use system preferences.
     */
    protected void loadDefaults () {
        // Because of the short-circuit, preferences are consulted only when loadProperties found
        // no resource and system preferences exist. loadProperties always runs first, so system
        // properties are applied even when preferences are then used.
        if (!loadProperties() && Prefs.hasSystem()) {
            setPreferences();
        }
    }

    /**
     * Load the resource named by the com.belridex.kodo.properties
     * system property, defaulting to "kodo.properties", overlaid with
     * the system properties.
     *
     * @return true if the resource was found
     */
    private boolean loadProperties () {
        // The resource name can be redirected, e.g. starting with
        // -Dcom.belridex.kodo.properties=test.properties makes the lookup below search the
        // classpath for test.properties instead.
        String rsrc = System.getProperty("com.belridex.kodo.properties",
            "kodo.properties");
        // The thread context class loader is searched first, and the class's own loader only when
        // that returns null.
        InputStream in = Thread.currentThread().getContextClassLoader().
            getResourceAsStream(rsrc);
        if (in == null)
            in = getClass().getClassLoader().getResourceAsStream(rsrc);

        // Stays empty when no resource was found, so only system properties feed fromProperties in
        // that case.
        Properties props = new Properties();
        if (in != null) {
            try {
                // An I/O failure while reading is rethrown as a JDOException, and the finally
                // block still closes the stream.
                props.load(in);
            } catch (IOException ioe) {
                throw new JDOException(ioe.toString(), ioe);
            } finally {
                try {
                    // A failure on close is swallowed so it cannot replace the load result or an
                    // exception already in flight.
                    in.close();
                } catch (Exception e) {
                }
            }
        }

        // system properties may be inaccessible under a security manager
        try {
            // putAll runs after load, so a system property overrides a resource entry with the
            // same key: a resource MinPool of 5 plus -Djavax.jdo.option.MinPool=2 ends as 2.
            // Unrelated system keys come along too, but fromProperties reads only the keys it
            // names and whatever the subclass hook reads.
            props.putAll(System.getProperties());
        } catch (SecurityException se) {
        }

        // Applied whether or not the resource existed.
        fromProperties(props);
        // Reports only whether the resource was found, not whether any setting changed;
        // loadDefaults uses it to decide on the preferences fallback.
        return in != null;
    }

    /**
     * Load system preferences to configuration.
     */
    private void setPreferences () {
        // The license key comes from the system preferences with a null default, and the subclass
        // then reads its own preferences through setFromPreferences.
        setLicenseKey(Prefs.getString(null, "kodo-license-key", null));
        setFromPreferences();
    }

    public void freeze () {
        _frozen = true;
    }

    public boolean isFrozen () {
        return _frozen;
    }

    /**
     * Delegates to configurationClone, so both clone paths return an unfrozen copy.
     */
    public Object clone () {
        return configurationClone();
    }

    public Configuration configurationClone () {
        try {
            // Object.clone makes a field-by-field copy, so object-valued fields in subclasses are
            // shared with the original. The class implements Cloneable, so the catch is treated as
            // an internal fatal error.
            DefaultConfiguration conf = (DefaultConfiguration) super.clone();
            // The copy is unfrozen so a caller can change it while the original stays frozen.
            conf._frozen = false;
            return conf;
        } catch (CloneNotSupportedException cnse) {
            throw new JDOFatalInternalException(cnse.toString(), cnse);
        }
    }

    public Properties toProperties () {
        // TypedProperties lets the int and boolean getter results be stored directly without
        // formatting them by hand.
        TypedProperties props = new TypedProperties();

        // Kodo properties
        String str = getLicenseKey();
        // String settings are written only when non-null, since a Properties table rejects null
        // values; int and boolean settings are always written, so every export carries them.
        if (str != null)
            props.setProperty("com.belridex.kodo.LicenseKey", str);
        props.setProperty("com.belridex.kodo.DefaultFetchThreshold",
            getDefaultFetchThreshold());
        props.setProperty("com.belridex.kodo.DefaultFetchBatchSize",
            getDefaultFetchBatchSize());
        str = getLogger();
        if (str != null)
            props.setProperty("com.belridex.kodo.Logger", str);
        str = getPersistenceManagerClass();
        if (str != null)
            props.setProperty("com.belridex.kodo.PersistenceManagerClass", str);
        str = getPersistenceManagerProperties();
        if (str != null)
            props.setProperty("com.belridex.kodo.PersistenceManagerProperties", str);
        str = getDataCacheClass();
        if (str != null)
            props.setProperty("com.belridex.kodo.DataCacheClass", str);
        str = getDataCacheProperties();
        if (str != null)
            props.setProperty("com.belridex.kodo.DataCacheProperties", str);
        str = getProxyManagerClass();
        if (str != null)
            props.setProperty("com.belridex.kodo.ProxyManagerClass", str);
        str = getProxyManagerProperties();
        if (str != null)
            props.setProperty("com.belridex.kodo.ProxyManagerProperties", str);
        props.setProperty("com.belridex.kodo.CacheReferenceSize",
            getCacheReferenceSize());
        props.setProperty("com.belridex.kodo.UseSoftTransactionCache",
            getUseSoftTransactionCache());
        str = getQueryFilterListeners();
        if (str != null)
            props.setProperty("com.belridex.kodo.QueryFilterListeners", str);
        props.setProperty("com.belridex.kodo.EnableQueryExtensions",
            getEnableQueryExtensions());

        // JDO properties
        props.setProperty("javax.jdo.option.Optimistic", getOptimistic());
        props.setProperty("javax.jdo.option.RetainValues", getRetainValues());
        props.setProperty("javax.jdo.option.RestoreValues", getRestoreValues());
        props.setProperty("javax.jdo.option.IgnoreCache", getIgnoreCache());
        props.setProperty("javax.jdo.option.NontransactionalRead",
            getNontransactionalRead());
        props.setProperty("javax.jdo.option.NontransactionalWrite",
            getNontransactionalWrite());
        props.setProperty("javax.jdo.option.Multithreaded", getMultithreaded());
        str = getConnectionUserName();
        if (str != null)
            props.setProperty("javax.jdo.option.ConnectionUserName", str);
        str = getConnectionPassword();
        if (str != null)
            props.setProperty("javax.jdo.option.ConnectionPassword", str);
        str = getConnectionURL();
        if (str != null)
            props.setProperty("javax.jdo.option.ConnectionURL", str);
        str = getConnectionDriverName();
        if (str != null)
            props.setProperty("javax.jdo.option.ConnectionDriverName", str);
        str = getConnectionFactoryName();
        if (str != null)
            props.setProperty("javax.jdo.option.ConnectionFactoryName", str);
        str = getConnectionFactory2Name();
        if (str != null)
            props.setProperty("javax.jdo.option.ConnectionFactory2Name", str);
        str = getPersistenceManagerFactoryClass();
        if (str != null)
            props.setProperty("javax.jdo.PersistenceManagerFactoryClass", str);
        props.setProperty("javax.jdo.option.MinPool", getMinPool());
        props.setProperty("javax.jdo.option.MaxPool", getMaxPool());
        props.setProperty("javax.jdo.option.MsWait", getMsWait());
        // The subclass hook runs last, so its keys are added on top of, and can replace, the ones
        // above.
        setToProperties(props);

        return props;
    }

    /**
     * A null argument changes nothing.
     */
    public void fromProperties (Properties properties) {
        if (properties == null)
            return;

        TypedProperties props;
        // An existing TypedProperties is reused as is; any other Properties is wrapped so the
        // typed getters are available.
        if (properties instanceof TypedProperties)
            props = (TypedProperties) properties;
        else
            props = new TypedProperties(properties);

        // Kodo properties
        setLicenseKey(props.getProperty("com.belridex.kodo.LicenseKey"));
        // Int and boolean keys default to the current getter value, so a missing key leaves that
        // setting unchanged; a missing MinPool, for example, keeps the current pool size.
        setDefaultFetchThreshold(props.getIntProperty(
            "com.belridex.kodo.DefaultFetchThreshold",
            getDefaultFetchThreshold()));
        setDefaultFetchBatchSize(props.getIntProperty(
            "com.belridex.kodo.DefaultFetchBatchSize",
            getDefaultFetchBatchSize()));
        // String keys are read without a default, so a key missing from the input passes null to
        // the setter and replaces any earlier value.
        setLogger(props.getProperty("com.belridex.kodo.Logger"));
        setPersistenceManagerClass(props.getProperty(
            "com.belridex.kodo.PersistenceManagerClass"));
        setPersistenceManagerProperties(props.getProperty(
            "com.belridex.kodo.PersistenceManagerProperties"));
        setDataCacheClass(props.getProperty("com.belridex.kodo.DataCacheClass"));
        setDataCacheProperties(props.getProperty
            ("com.belridex.kodo.DataCacheProperties"));
        // Unlike the other string settings, the proxy manager class defaults to its current value,
        // so a missing key keeps it rather than setting it to null.
        setProxyManagerClass(props.getProperty(
            "com.belridex.kodo.ProxyManagerClass", getProxyManagerClass()));
        setProxyManagerProperties(props.getProperty(
            "com.belridex.kodo.ProxyManagerProperties"));
        setCacheReferenceSize(props.getIntProperty(
            "com.belridex.kodo.CacheReferenceSize", getCacheReferenceSize()));
        setUseSoftTransactionCache(props.getBooleanProperty(
            "com.belridex.kodo.UseSoftTransactionCache",
            getUseSoftTransactionCache()));
        setQueryFilterListeners(props.getProperty(
            "com.belridex.kodo.QueryFilterListeners"));
        setEnableQueryExtensions(props.getBooleanProperty(
            "com.belridex.kodo.EnableQueryExtensions", getEnableQueryExtensions()));

        // JDO properties
        setOptimistic(props.getBooleanProperty("javax.jdo.option.Optimistic",
            getOptimistic()));
        setRetainValues(props.getBooleanProperty("javax.jdo.option.RetainValues",
            getRetainValues()));
        setRestoreValues(props.getBooleanProperty("javax.jdo.option.RestoreValues",
            getRestoreValues()));
        setIgnoreCache(props.getBooleanProperty("javax.jdo.option.IgnoreCache",
            getIgnoreCache()));
        setNontransactionalRead(props.getBooleanProperty(
            "javax.jdo.option.NontransactionalRead", getNontransactionalRead()));
        setNontransactionalWrite(props.getBooleanProperty(
            "javax.jdo.option.NontransactionalWrite",
            getNontransactionalWrite()));
        setMultithreaded(props.getBooleanProperty("javax.jdo.option.Multithreaded",
            getMultithreaded()));
        setConnectionUserName(props.getProperty(
            "javax.jdo.option.ConnectionUserName"));
        setConnectionPassword(props.getProperty(
            "javax.jdo.option.ConnectionPassword"));
        setConnectionURL(props.getProperty("javax.jdo.option.ConnectionURL"));
        setConnectionDriverName(props.getProperty(
            "javax.jdo.option.ConnectionDriverName"));
        setConnectionFactoryName(props.getProperty(
            "javax.jdo.option.ConnectionFactoryName"));
        setConnectionFactory2Name(props.getProperty(
            "javax.jdo.option.ConnectionFactory2Name"));
        setPersistenceManagerFactoryClass(props.getProperty(
            "javax.jdo.PersistenceManagerFactoryClass"));
        setMinPool(props.getIntProperty("javax.jdo.option.MinPool", getMinPool()));
        setMaxPool(props.getIntProperty("javax.jdo.option.MaxPool", getMaxPool()));
        setMsWait(props.getIntProperty("javax.jdo.option.MsWait",
            getMsWait()));

        // Subclass keys are read after the base settings, from the same typed view.
        setFromProperties(props);
    }

    /**
     * Set properties from preferences that subclasses use. If no preferences
     * are relevant to the subclass, just return.
     */
    protected void setFromPreferences () {
    }

    /**
     * Add subclass properties to the given properties. If no properties
     * are relevant to the subclass, just return.
     */
    protected void setToProperties (TypedProperties props) {
    }

    /**
     * Set subclass properties from given properties. If no properties
     * are relevant to the subclass, just return.
     */
    protected void setFromProperties (TypedProperties props) {
    }

    /**
     * Throw an exception if frozen.
     *
     * @exception JDOUserException if the configuration is frozen
     */
    protected void checkFrozen () {
        // Raises a JDOUserException with the localized "frozen" message once freeze has been
        // called on this instance.
        if (isFrozen()) {
            throw new JDOUserException(_loc.get("frozen"));
        }
    }

    /**
     * Any Configuration implementation can compare equal; the comparison uses only exported
     * properties, so object-valued settings such as the log writer, connection factories, data
     * cache and proxy manager are not compared.
     */
    public boolean equals (Object other) {
        if (other == this)
            return true;
        if (!(other instanceof Configuration))
            return false;

        Configuration conf = (Configuration) other;
        // The map is rebuilt on each call, and so are subclass entries through setToProperties, so
        // the two sides match only when every exported key and value matches.
        return toProperties().equals(conf.toProperties());
    }

    /**
     * Derived from the same map as equals, so equal configurations hash alike; the whole map is
     * rebuilt on every call.
     */
    public int hashCode () {
        return toProperties().hashCode();
    }

    /** ABSTRACT METHODS:
     * All abstract methods of the Configuration interface.
     */

    public abstract boolean getUseSoftTransactionCache ();
    /**
     * Accessor pairs whose values have property keys in toProperties and fromProperties round-trip
     * through a Properties map; the object-valued pairs below do not appear in either conversion.
     */
    public abstract void setUseSoftTransactionCache (boolean useSoftTransactionCache);
    public abstract void setCacheReferenceSize (int cacheReferenceSize);
    public abstract int getCacheReferenceSize ();
    public abstract void setEnableQueryExtensions (boolean enableQueryExtensions);
    public abstract boolean getEnableQueryExtensions ();
    public abstract void setQueryFilterListeners (String queryFilterListeners);
    public abstract String getQueryFilterListeners ();
    public abstract void setDefaultFetchBatchSize (int defaultFetchBatchSize);
    public abstract int getDefaultFetchBatchSize ();
    public abstract void setDefaultFetchThreshold (int defaultFetchThreshold);
    public abstract int getDefaultFetchThreshold ();
    public abstract void setLogger (String logger);
    public abstract String getLogger ();
    /**
     * The log writer is an object setting with no property key, so it is not exported, loaded, or
     * compared by equals.
     */
    public abstract void setLogWriter (PrintWriter logWriter);
    public abstract PrintWriter getLogWriter ();
    public abstract void setMsWait (int msWait);
    public abstract int getMsWait ();
    public abstract void setMinPool (int minPool);
    public abstract int getMinPool ();
    public abstract void setMaxPool (int maxPool);
    public abstract int getMaxPool ();
    /**
     * Connection factory objects are separate from their name settings; only the names are
     * exported as properties.
     */
    public abstract void setConnectionFactory2 (Object connectionFactory);
    public abstract Object getConnectionFactory2 ();
    public abstract void setConnectionFactory2Name (String connectionFactoryName);
    public abstract String getConnectionFactory2Name ();
    public abstract void setConnectionFactory (Object connectionFactory);
    public abstract Object getConnectionFactory ();
    public abstract void setConnectionFactoryName (String connectionFactoryName);
    public abstract String getConnectionFactoryName ();
    public abstract void setPersistenceManagerFactoryClass (String persistenceManagerFactoryClass);
    public abstract String getPersistenceManagerFactoryClass ();
    public abstract void setConnectionDriverName (String connectionDriverName);
    public abstract String getConnectionDriverName ();
    public abstract void setConnectionURL (String url);
    public abstract String getConnectionURL ();
    public abstract void setConnectionPassword (String password);
    public abstract String getConnectionPassword ();
    public abstract void setConnectionUserName (String userName);
    public abstract String getConnectionUserName ();
    public abstract void setMultithreaded (boolean multithreaded);
    public abstract boolean getMultithreaded ();
    public abstract void setNontransactionalWrite (boolean nontransactionalWrite);
    public abstract boolean getNontransactionalWrite ();
    public abstract void setNontransactionalRead (boolean nontransactionalRead);
    public abstract boolean getNontransactionalRead ();
    public abstract void setIgnoreCache (boolean ignoreCache);
    public abstract boolean getIgnoreCache ();
    public abstract void setRestoreValues (boolean restoreValues);
    public abstract boolean getRestoreValues ();
    public abstract void setRetainValues (boolean retainValues);
    public abstract boolean getRetainValues ();
    public abstract void setOptimistic (boolean optimistic);
    public abstract boolean getOptimistic ();
    /**
     * The proxy manager instance is not exported; only its class and properties strings are.
     */
    public abstract void setProxyManager (ProxyManager proxyManager);
    public abstract ProxyManager getProxyManager ();
    public abstract void setProxyManagerProperties (String proxyProperties);
    public abstract String getProxyManagerProperties ();
    public abstract void setProxyManagerClass (String proxyClass);
    public abstract String getProxyManagerClass ();
    /**
     * The data cache instance, like the proxy manager, is kept out of the property map; only its
     * class and properties strings are exported.
     */
    public abstract void setDataCache (DataCache dataCache);
    public abstract DataCache getDataCache ();
    public abstract void setDataCacheProperties (String properties);
    public abstract String getDataCacheProperties ();
    public abstract void setDataCacheClass (String classes);
    public abstract String getDataCacheClass ();
    public abstract void setPersistenceManagerProperties (String properties);
    public abstract String getPersistenceManagerProperties ();
    public abstract void setPersistenceManagerClass (String persistenceManagerClass);
    public abstract String getPersistenceManagerClass ();
    public abstract void setLicenseKey (String licenseKey);
    public abstract String getLicenseKey ();
}
