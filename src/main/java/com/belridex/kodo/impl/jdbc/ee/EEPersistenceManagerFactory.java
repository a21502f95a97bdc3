/*
 * Caches one frozen factory per distinct property set in a static map, building each from an EE
 * configuration filled from those properties, and drops a factory from that cache when it is
 * closed. The Map overload copies its entries into a Properties object and goes through the same
 * cache. Persistence managers are created from the configured class name, then initialized with
 * the store manager and the EE helper, configured, and synchronized with the global transaction,
 * in that order. Lookup of existing managers is delegated to the helper built from the same
 * configuration.
 */
package com.belridex.kodo.impl.jdbc.ee;

import com.belridex.kodo.conf.Configuration;
import com.belridex.kodo.conf.Configurations;
import com.belridex.kodo.ee.EEFactoryHelper;
import com.belridex.kodo.ee.EEPersistenceManager;
import com.belridex.kodo.impl.jdbc.JDBCPersistenceManagerFactory;
import com.belridex.kodo.runtime.PersistenceManagerFactoryImpl;
import com.belridex.kodo.runtime.PersistenceManagerImpl;
import com.belridex.kodo.runtime.StoreManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.jdo.PersistenceManagerFactory;

/**
 * JDBC factory implementation for the EE edition.
 */
public class EEPersistenceManagerFactory
    extends JDBCPersistenceManagerFactory
{
    /**
     * Built from the same configuration as the factory; lookups go through it and every new
     * persistence manager is initialized with it.
     */
    private EEFactoryHelper _ee = null;

    /**
     * Keyed by Properties, whose Hashtable equals compares contents, so two distinct objects with
     * the same entries share one factory.
     */
    private static final Map _propFactoryMap = new HashMap();

    /**
     * Return a factory using the given properties.
     */
    public static PersistenceManagerFactory getPersistenceManagerFactory(Properties props)
    {
        EEPersistenceManagerFactory factory = (EEPersistenceManagerFactory)
            _propFactoryMap.get(props);
        if (factory == null)
        {
            EEConfiguration config = new EESimpleConfiguration();
            ((Configuration) config).fromProperties(props);
            factory = new EEPersistenceManagerFactory(config);

            // The factory is frozen before it is cached, so every caller gets the same
            // already-frozen instance.
            factory.freeze();
            _propFactoryMap.put(props, factory);
        }
        return factory;
    }

    /**
     * Return the factory for the given properties, as the
     * <code>(Properties)</code> form does; the JDO 2 JDOHelper looks for
     * this form.
     */
    public static PersistenceManagerFactory getPersistenceManagerFactory(
        Map props)
    {
        // Copying into Properties makes a Map with the same entries as an earlier call hit the
        // same cache entry.
        Properties copy = new Properties();
        copy.putAll(props);
        return getPersistenceManagerFactory(copy);
    }

    public EEPersistenceManagerFactory()
    {
        this(new EESimpleConfiguration());
    }

    public EEPersistenceManagerFactory(EEConfiguration conf)
    {
        super(conf);
        _ee = new EEFactoryHelper(conf);
    }

    public String getVersionInformation()
    {
        return "JDBC Enterprise Edition";
    }

    protected PersistenceManagerImpl findPersistenceManager(String user,
        String pass)
    {
        return _ee.findPersistenceManager(user, pass);
    }

    protected PersistenceManagerImpl newPersistenceManager(String user,
        String pass, StoreManager sm)
    {
        EEConfiguration conf = (EEConfiguration)
            ((PersistenceManagerFactoryImpl) this).getConfiguration();
        String clsName = ((Configuration) conf).getPersistenceManagerClass();
        // With no configured class, the base EEPersistenceManager is used.
        if (clsName == null)
            clsName = EEPersistenceManager.class.getName();
        EEPersistenceManager pm = (EEPersistenceManager) Configurations.
            createInstance(clsName,
                ((Configuration) conf).getPersistenceManagerProperties());

        // Initialization must precede configuration and the global transaction synchronization,
        // which act on the initialized manager.
        pm.initialize(this, sm, user, pass, _ee);
        configurePersistenceManager(pm);
        pm.synchronizeGlobalTransaction();
        return pm;
    }

    /**
     * Removes the entry from the property PMF cache that maps to this
     * factory, then closes it.
     */
    public void close()
    {
        // Linear scan matching by identity; breaking right after the removal means the iterator is
        // never advanced over the modified map.
        for (Iterator iter = _propFactoryMap.entrySet().iterator();
            iter.hasNext();)
        {
            Map.Entry e = (Map.Entry) iter.next();
            if (e.getValue() == this)
            {
                _propFactoryMap.remove(e.getKey());
                break;
            }
        }
        super.close();
    }

    /**
     * Restore state after deserialization.
     */
    private void readObject(ObjectInputStream in)
        throws ClassNotFoundException, IOException
    {
        // Default fields are restored first, then the superclass rebuilds its own state.
        in.defaultReadObject();
        super.readObject();
    }
}
