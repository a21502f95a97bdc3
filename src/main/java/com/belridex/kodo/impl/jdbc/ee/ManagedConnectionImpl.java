package com.belridex.kodo.impl.jdbc.ee;

import com.belridex.kodo.conf.JDOVersion;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

import serp.util.Localizer;

/**
 * A managed connection of the JDO connector: its connections are
 * PersistenceManagers of its own factory, which take part in the server's
 * JTA transactions themselves, so it offers no transaction of its own.
 * Each connection is a handle on a persistence manager; closing it closes
 * the manager and tells the connection event listeners.
 */
public class ManagedConnectionImpl
    implements ManagedConnection, ManagedConnectionMetaData
{
    private static Localizer _loc = Localizer.forPackage
        (ManagedConnectionImpl.class);

    private final JDOConnectionFactory _factory;
    private final ManagedConnectionFactoryImpl _mcf;
    private final List _listeners = new ArrayList();
    // the open handles
    private final Collection _handles = new LinkedList();
    private PrintWriter _log = null;

    public ManagedConnectionImpl(JDOConnectionFactory factory,
        ManagedConnectionFactoryImpl mcf, Subject subject,
        ConnectionRequestInfo cri)
    {
        _factory = factory;
        _mcf = mcf;
        _log = mcf.getLogWriter();
    }

    /**
     * Return the factory that made this connection.
     */
    ManagedConnectionFactoryImpl getManagedConnectionFactory()
    {
        return _mcf;
    }

    /**
     * Return a handle on a persistence manager of this connection's
     * factory: a new one, or within a JTA transaction the one bound to it.
     */
    public Object getConnection(Subject subject, ConnectionRequestInfo cri)
        throws ResourceException
    {
        Handle handle = new Handle(_factory.getPersistenceManager());
        synchronized (_handles)
        {
            _handles.add(handle);
        }
        return Proxy.newProxyInstance(PersistenceManager.class.
            getClassLoader(), new Class[]{ PersistenceManager.class },
            handle);
    }

    /**
     * Move the given handle to this connection.
     */
    public void associateConnection(Object connection)
        throws ResourceException
    {
        Handle handle = (Handle) Proxy.getInvocationHandler(connection);
        synchronized (handle.owner._handles)
        {
            handle.owner._handles.remove(handle);
        }
        handle.owner = this;
        synchronized (_handles)
        {
            _handles.add(handle);
        }
    }

    /**
     * Close the persistence managers of the handles still open.
     */
    public void cleanup()
        throws ResourceException
    {
        Handle[] handles;
        synchronized (_handles)
        {
            handles = (Handle[]) _handles.toArray(new Handle[0]);
            _handles.clear();
        }
        for (int i = 0; i < handles.length; i++)
            if (!handles[i].pm.isClosed())
                handles[i].pm.close();
    }

    /**
     * Close the persistence managers and the factory.
     */
    public void destroy()
        throws ResourceException
    {
        cleanup();
        _factory.close();
    }

    public void addConnectionEventListener(ConnectionEventListener listener)
    {
        synchronized (_listeners)
        {
            _listeners.add(listener);
        }
    }

    public void removeConnectionEventListener(
        ConnectionEventListener listener)
    {
        synchronized (_listeners)
        {
            _listeners.remove(listener);
        }
    }

    public XAResource getXAResource()
        throws ResourceException
    {
        throw new NotSupportedException(_loc.get("no-trans"));
    }

    public LocalTransaction getLocalTransaction()
        throws ResourceException
    {
        throw new NotSupportedException(_loc.get("no-trans"));
    }

    public ManagedConnectionMetaData getMetaData()
    {
        return this;
    }

    public void setLogWriter(PrintWriter out)
    {
        _log = out;
    }

    public PrintWriter getLogWriter()
    {
        return _log;
    }

    ////////////////////////////////////////
    // ManagedConnectionMetaData implementation
    ////////////////////////////////////////

    public String getEISProductName()
    {
        return JDOVersion.PRODUCT_NAME;
    }

    public String getEISProductVersion()
    {
        return JDOVersion.MAJOR_RELEASE + "." + JDOVersion.MINOR_RELEASE;
    }

    /**
     * @return 0: the connections are not limited
     */
    public int getMaxConnections()
    {
        return 0;
    }

    public String getUserName()
    {
        return _mcf.getConnectionUserName();
    }

    /**
     * A connection: forwards to its persistence manager, and on close
     * tells the listeners of the connection that owns it.
     */
    private class Handle
        implements InvocationHandler
    {
        final PersistenceManager pm;
        ManagedConnectionImpl owner = ManagedConnectionImpl.this;

        Handle(PersistenceManager pm)
        {
            this.pm = pm;
        }

        public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable
        {
            Object result;
            try
            {
                result = method.invoke(pm, args);
            }
            catch (InvocationTargetException ite)
            {
                throw ite.getTargetException();
            }
            if (method.getName().equals("close")
                && method.getParameterTypes().length == 0)
                owner.closed(this, proxy);
            return result;
        }
    }

    /**
     * Drop the closed handle and tell the listeners.
     */
    private void closed(Handle handle, Object connection)
    {
        synchronized (_handles)
        {
            _handles.remove(handle);
        }
        ConnectionEvent event = new ConnectionEvent(this,
            ConnectionEvent.CONNECTION_CLOSED);
        event.setConnectionHandle(connection);
        Object[] listeners;
        synchronized (_listeners)
        {
            listeners = _listeners.toArray();
        }
        for (int i = 0; i < listeners.length; i++)
            ((ConnectionEventListener) listeners[i]).connectionClosed(event);
    }
}
