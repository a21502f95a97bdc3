package com.belridex.kodo.runtime;

import com.belridex.kodo.conf.Configuration;
import com.belridex.kodo.conf.Configurations;
import com.belridex.kodo.conf.JDOVersion;
import com.belridex.kodo.runtime.datacache.DataCache;
import com.belridex.kodo.runtime.datacache.DataCacheStoreManager;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;

import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.datastore.DataStoreCache;
import javax.jdo.listener.InstanceLifecycleListener;

import serp.util.Localizer;

/**
 * Base of the persistence manager factories of the back ends. Its
 * settings are those of its {@link Configuration}, which freezes on the
 * first {@link #getPersistenceManager}.
 *
 * <p>A back end extends it with:</p>
 * <ul>
 * <li>{@link #newStoreManager}: a new {@link StoreManager} for each
 * persistence manager; when the configuration has a data cache, it is
 * wrapped in a {@link DataCacheStoreManager};</li>
 * <li>{@link #newConnectionFactory}: the connection factory used when
 * the configuration holds none;</li>
 * <li>{@link #getVersionInformation}: the edition, in the VersionNumber
 * property;</li>
 * <li>and may override {@link #setup} (called once, before the first
 * persistence manager), {@link #removeUnsupportedOptions},
 * {@link #findPersistenceManager} and {@link #newPersistenceManager}.</li>
 * </ul>
 * <p>A subclass with its own <code>readObject(ObjectInputStream)</code>
 * calls the no-argument {@link #readObject} after reading its fields.</p>
 */
public abstract class PersistenceManagerFactoryImpl
    implements PersistenceManagerFactory
{
    private static Localizer _loc = Localizer.forPackage
        (PersistenceManagerFactoryImpl.class);

    private static final String[] OPTIONS = new String[]{
        "javax.jdo.option.TransientTransactional",
        "javax.jdo.option.NontransactionalRead",
        "javax.jdo.option.NontransactionalWrite",
        "javax.jdo.option.RetainValues",
        "javax.jdo.option.Optimistic",
        "javax.jdo.option.ApplicationIdentity",
        "javax.jdo.option.DatastoreIdentity",
        "javax.jdo.option.ArrayList",
        "javax.jdo.option.HashMap",
        "javax.jdo.option.Hashtable",
        "javax.jdo.option.LinkedList",
        "javax.jdo.option.TreeMap",
        "javax.jdo.option.TreeSet",
        "javax.jdo.option.Vector",
        "javax.jdo.option.Map",
        "javax.jdo.option.List",
        "javax.jdo.option.Array",
        "javax.jdo.option.NullCollection",
        "javax.jdo.query.JDOQL",
    };

    private final Configuration _conf;
    private boolean _closed = false;
    private transient boolean _setup = false;

    protected PersistenceManagerFactoryImpl(Configuration conf)
    {
        _conf = conf;
    }

    /**
     * Return the configuration of this factory.
     */
    public Configuration getConfiguration()
    {
        return _conf;
    }

    /**
     * Freeze the configuration: its settings can no longer change.
     */
    public void freeze()
    {
        _conf.freeze();
    }

    ////////////////////////
    // Back end hooks
    ////////////////////////

    /**
     * Return a new store manager for a persistence manager.
     */
    public abstract StoreManager newStoreManager();

    /**
     * Return the connection factory to use when the configuration names
     * none.
     */
    protected abstract Object newConnectionFactory();

    /**
     * Return the edition of the back end.
     */
    public abstract String getVersionInformation();

    /**
     * Called once, before the first persistence manager is made.
     */
    protected void setup()
    {
    }

    /**
     * Remove the options the back end does not support from the given
     * collection of option names.
     */
    protected void removeUnsupportedOptions(Collection options)
    {
    }

    /**
     * Return a persistence manager to reuse for the given user, or null
     * to make a new one.
     */
    protected PersistenceManagerImpl findPersistenceManager(String user,
        String pass)
    {
        return null;
    }

    /**
     * Make the persistence manager: an instance of the configuration's
     * PersistenceManagerClass (default {@link PersistenceManagerImpl})
     * with its PersistenceManagerProperties, initialized with the given
     * store manager and configured with this factory's settings.
     */
    protected PersistenceManagerImpl newPersistenceManager(String user,
        String pass, StoreManager sm)
    {
        String cls = _conf.getPersistenceManagerClass();
        if (cls == null)
            cls = PersistenceManagerImpl.class.getName();
        PersistenceManagerImpl pm = (PersistenceManagerImpl) Configurations.
            createInstance(cls, _conf.getPersistenceManagerProperties());

        pm.initialize(this, sm, user, pass);
        configurePersistenceManager(pm);
        return pm;
    }

    /**
     * Set this factory's transaction settings on the persistence manager.
     */
    protected void configurePersistenceManager(PersistenceManagerImpl pm)
    {
        pm.setOptimistic(_conf.getOptimistic());
        pm.setRetainValues(_conf.getRetainValues());
        pm.setRestoreValues(_conf.getRestoreValues());
        pm.setIgnoreCache(_conf.getIgnoreCache());
        pm.setNontransactionalRead(_conf.getNontransactionalRead());
        pm.setNontransactionalWrite(_conf.getNontransactionalWrite());
        pm.setMultithreaded(_conf.getMultithreaded());
    }

    /**
     * Return a new store manager, wrapped in a
     * {@link DataCacheStoreManager} when the configuration has a data
     * cache.
     */
    StoreManager newCachingStoreManager()
    {
        StoreManager sm = newStoreManager();
        DataCache cache = _conf.getDataCache();
        if (cache != null)
            sm = new DataCacheStoreManager(sm, cache);
        return sm;
    }

    /**
     * Called after deserialization.
     */
    protected void readObject()
    {
        _setup = false;
    }

    ////////////////////////////////////////
    // PersistenceManagerFactory implementation
    ////////////////////////////////////////

    public PersistenceManager getPersistenceManager()
    {
        return getPersistenceManager(_conf.getConnectionUserName(),
            _conf.getConnectionPassword());
    }

    /**
     * Return a persistence manager for the given user. The first call
     * freezes this factory's settings.
     */
    public PersistenceManager getPersistenceManager(String user, String pass)
    {
        if (_closed)
            throw new JDOUserException(_loc.get("factory-closed"));

        PersistenceManagerImpl pm = findPersistenceManager(user, pass);
        if (pm != null)
            return pm;

        synchronized (this)
        {
            freeze();
            if (!_setup)
            {
                setup();
                _setup = true;
            }
        }
        return newPersistenceManager(user, pass, newCachingStoreManager());
    }

    /**
     * Return the JDO options this factory supports.
     */
    public Collection supportedOptions()
    {
        Collection options = new HashSet(Arrays.asList(OPTIONS));
        removeUnsupportedOptions(options);
        return options;
    }

    /**
     * Return the VendorName and VersionNumber properties.
     */
    public Properties getProperties()
    {
        Properties props = new Properties();
        props.setProperty("VendorName", "Belridex");
        props.setProperty("VersionNumber", new JDOVersion() + " "
            + getVersionInformation());
        return props;
    }

    /**
     * Return the configuration's connection factory, else the back end's
     * {@link #newConnectionFactory}, which the configuration then keeps.
     */
    public Object getConnectionFactory()
    {
        Object factory = _conf.getConnectionFactory();
        if (factory == null)
        {
            factory = newConnectionFactory();
            _conf.setConnectionFactory(factory);
        }
        return factory;
    }

    public void setConnectionFactory(Object factory)
    {
        _conf.setConnectionFactory(factory);
    }

    public PrintWriter getLogWriter()
    {
        return _conf.getLogWriter();
    }

    public void setLogWriter(PrintWriter out)
    {
        _conf.setLogWriter(out);
    }

    public void close()
    {
        _closed = true;
    }

    public boolean isClosed()
    {
        return _closed;
    }

    public String getConnectionUserName()
    {
        return _conf.getConnectionUserName();
    }

    public void setConnectionUserName(String userName)
    {
        _conf.setConnectionUserName(userName);
    }

    public void setConnectionPassword(String password)
    {
        _conf.setConnectionPassword(password);
    }

    public String getConnectionURL()
    {
        return _conf.getConnectionURL();
    }

    public void setConnectionURL(String url)
    {
        _conf.setConnectionURL(url);
    }

    public String getConnectionDriverName()
    {
        return _conf.getConnectionDriverName();
    }

    public void setConnectionDriverName(String driverName)
    {
        _conf.setConnectionDriverName(driverName);
    }

    public String getConnectionFactoryName()
    {
        return _conf.getConnectionFactoryName();
    }

    public void setConnectionFactoryName(String name)
    {
        _conf.setConnectionFactoryName(name);
    }

    public String getConnectionFactory2Name()
    {
        return _conf.getConnectionFactory2Name();
    }

    public void setConnectionFactory2Name(String name)
    {
        _conf.setConnectionFactory2Name(name);
    }

    public Object getConnectionFactory2()
    {
        return _conf.getConnectionFactory2();
    }

    public void setConnectionFactory2(Object factory)
    {
        _conf.setConnectionFactory2(factory);
    }

    public boolean getMultithreaded()
    {
        return _conf.getMultithreaded();
    }

    public void setMultithreaded(boolean multithreaded)
    {
        _conf.setMultithreaded(multithreaded);
    }

    public boolean getOptimistic()
    {
        return _conf.getOptimistic();
    }

    public void setOptimistic(boolean optimistic)
    {
        _conf.setOptimistic(optimistic);
    }

    public boolean getRetainValues()
    {
        return _conf.getRetainValues();
    }

    public void setRetainValues(boolean retainValues)
    {
        _conf.setRetainValues(retainValues);
    }

    public boolean getRestoreValues()
    {
        return _conf.getRestoreValues();
    }

    public void setRestoreValues(boolean restoreValues)
    {
        _conf.setRestoreValues(restoreValues);
    }

    public boolean getNontransactionalRead()
    {
        return _conf.getNontransactionalRead();
    }

    public void setNontransactionalRead(boolean read)
    {
        _conf.setNontransactionalRead(read);
    }

    public boolean getNontransactionalWrite()
    {
        return _conf.getNontransactionalWrite();
    }

    public void setNontransactionalWrite(boolean write)
    {
        _conf.setNontransactionalWrite(write);
    }

    public boolean getIgnoreCache()
    {
        return _conf.getIgnoreCache();
    }

    public void setIgnoreCache(boolean ignoreCache)
    {
        _conf.setIgnoreCache(ignoreCache);
    }

    //////////////////////////////////
    // JDO 2 members, not supported
    //////////////////////////////////

    public String getMapping()
    {
        throw new JDOUnsupportedOptionException();
    }

    public void setMapping(String mapping)
    {
        throw new JDOUnsupportedOptionException();
    }

    public boolean getDetachAllOnCommit()
    {
        throw new JDOUnsupportedOptionException();
    }

    public void setDetachAllOnCommit(boolean detach)
    {
        throw new JDOUnsupportedOptionException();
    }

    public DataStoreCache getDataStoreCache()
    {
        throw new JDOUnsupportedOptionException();
    }

    public void addInstanceLifecycleListener(
        InstanceLifecycleListener listener, Class[] classes)
    {
        throw new JDOUnsupportedOptionException();
    }

    public void removeInstanceLifecycleListener(
        InstanceLifecycleListener listener)
    {
        throw new JDOUnsupportedOptionException();
    }
}
