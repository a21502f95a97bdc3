package com.belridex.kodo.impl.jdbc.ee;

import javax.jdo.JDODataStoreException;
import javax.jdo.PersistenceManager;
import javax.naming.Reference;
import javax.resource.Referenceable;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;

import serp.util.Localizer;

/**
 * The connection factory a JCA client gets from the connector: a
 * PersistenceManagerFactory over the configuration of its
 * {@link ManagedConnectionFactoryImpl}. With a ConnectionManager (the
 * server's), its persistence managers are the connections of the managed
 * connections the manager hands out; without one, it makes them itself,
 * as the EE factory does.
 */
public class JDOConnectionFactory
    extends EEPersistenceManagerFactory
    implements Referenceable
{
    private static Localizer _loc = Localizer.forPackage
        (JDOConnectionFactory.class);

    private final ManagedConnectionFactoryImpl _mcf;
    private final ConnectionManager _cm;
    private Reference _ref = null;

    public JDOConnectionFactory(ManagedConnectionFactoryImpl mcf,
        ConnectionManager cm)
    {
        super(mcf);
        _mcf = mcf;
        _cm = cm;
    }

    /**
     * Return a persistence manager: through the ConnectionManager when
     * there is one.
     */
    public PersistenceManager getPersistenceManager(String user, String pass)
    {
        if (_cm == null)
            return super.getPersistenceManager(user, pass);
        try
        {
            return (PersistenceManager) _cm.allocateConnection(_mcf, null);
        }
        catch (ResourceException re)
        {
            throw new JDODataStoreException(_loc.get("no-connection"), re);
        }
    }

    public void setReference(Reference ref)
    {
        _ref = ref;
    }

    public Reference getReference()
    {
        return _ref;
    }
}
