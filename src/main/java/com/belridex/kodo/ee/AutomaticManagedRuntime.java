package com.belridex.kodo.ee;

import java.util.Arrays;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.TransactionManager;

import serp.util.Localizer;

/**
 * The default {@link ManagedRuntime}: finds the server's transaction
 * manager through JNDI, under the name set as the
 * <code>transactionManagerName</code> property (the <code>tm-location</code>
 * preference), else under the names the usual servers bind it to.
 */
public class AutomaticManagedRuntime
    implements ManagedRuntime
{
    private static Localizer _loc = Localizer.forPackage
        (AutomaticManagedRuntime.class);

    /**
     * JNDI names of the transaction manager in the usual servers, in the
     * order they are tried.
     */
    private static final String[] JNDI_NAMES = new String[]{
        "java:/TransactionManager",             // JBoss, JRun
        "java:comp/TransactionManager",         // Resin
        "java:appserver/TransactionManager",    // Sun ONE
        "javax.transaction.TransactionManager", // WebLogic
        "java:pm/TransactionManager",           // Orion
        "java:comp/UserTransaction",            // servers whose user
                                                // transaction is the manager
    };

    private String _tmName = null;
    private TransactionManager _tm = null;

    /**
     * Set the JNDI name of the transaction manager.
     */
    public void setTransactionManagerName (String name)
    {
        _tmName = name;
        _tm = null;
    }

    /**
     * Return the first transaction manager bound under the configured
     * name, or the usual names.
     *
     * @exception NamingException if none of them names one
     */
    public synchronized TransactionManager getTransactionManager ()
        throws Exception
    {
        if (_tm != null)
            return _tm;

        String[] names = (_tmName == null) ? JNDI_NAMES
            : new String[]{ _tmName };
        Context ctx = new InitialContext();
        try
        {
            Object found;
            for (int i = 0; i < names.length; i++)
            {
                try
                {
                    found = ctx.lookup(names[i]);
                }
                catch (NamingException ne)
                {
                    continue;
                }
                if (found instanceof TransactionManager)
                {
                    _tm = (TransactionManager) found;
                    return _tm;
                }
            }
        }
        finally
        {
            ctx.close();
        }
        throw new NamingException(_loc.get("no-tm", Arrays.asList(names)));
    }
}
