/*
 * Acts as both the EE configuration and the connector managed connection factory, so every
 * connection factory and managed connection it creates refers back to this object as its
 * configuration. Each entry point first runs checkConfig, which turns a failed load of the JDO
 * exception class into a ResourceException. Matching returns the first candidate created by this
 * same instance. Writing the configuration to a stream is not supported.
 */
package com.belridex.kodo.impl.jdbc.ee;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.Set;

import javax.jdo.JDOException;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

import serp.util.Localizer;

/**
 * A JDBC version of {@link javax.resource.spi.ManagedConnectionFactory}.
 *
 */
public class ManagedConnectionFactoryImpl
    extends EESimpleConfiguration 
    implements ManagedConnectionFactory
{
    /**
     * Supplies the "no-libraries" message used by checkConfig.
     */
    private static Localizer _loc = Localizer.forPackage
        (ManagedConnectionFactoryImpl.class);

    public Object createConnectionFactory(ConnectionManager cxManager)
        throws ResourceException
    {
        checkConfig();
        return new JDOConnectionFactory(this, cxManager);
    }

    public Object createConnectionFactory()
        throws ResourceException
    {
        checkConfig();
        // Same as the other overload but passes no ConnectionManager.
        return new JDOConnectionFactory(this, null);
    }

    public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo cri)
        throws NotSupportedException, ResourceException
    {
        checkConfig();
        // Each managed connection gets its own new JDOConnectionFactory with no ConnectionManager.
        return new ManagedConnectionImpl(new JDOConnectionFactory(this, null),
            this, subject, cri);
    }

    public ManagedConnection matchManagedConnections(Set connections, Subject subject, ConnectionRequestInfo cri)
        throws NotSupportedException, ResourceException
    {
        checkConfig();
        Object mc;
        // Ignores subject and request info; returns the first candidate whose owning factory is
        // this instance, or null when none is, e.g. for an empty set.
        for (Iterator itr = connections.iterator(); itr.hasNext();)
        {
            mc = itr.next();
            if (mc instanceof ManagedConnectionImpl
                && ((ManagedConnectionImpl) mc).getManagedConnectionFactory()
                == this)
                return (ManagedConnection) mc;
        }
        return null;
    }

    /**
     * Make sure we have everything to do our job.
     */
    private void checkConfig()
        throws ResourceException
    {
        // test class availability
        String className = "";
        // className is set before the load attempt so the error message names the class that
        // failed.
        try
        {
            className = "javax.jdo.JDOException";
            // If resolving JDOException throws an Exception, loading is retried through the
            // thread's context class loader; a ClassNotFoundException there becomes a
            // ResourceException.
            try
            {
                JDOException.class.getName();
            }
            catch (Exception e)
            {
                Class.forName(className, true,
                    Thread.currentThread().getContextClassLoader());
            }
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new ResourceException(_loc.get("no-libraries", className));
        }
    }

    public void write(PrintStream out)
    {
        throw new UnsupportedOperationException();
    }
}
