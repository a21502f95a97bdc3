package com.belridex.kodo.ee;

import static org.junit.Assert.*;

import com.belridex.kodo.conf.Configurations;
import com.belridex.kodo.runtime.MemoryStore;
import com.belridex.kodo.runtime.PersistenceManagerFactoryImpl;
import com.belridex.kodo.runtime.PersistenceManagerImpl;
import com.belridex.kodo.runtime.StoreManager;
import com.belridex.kodo.test.Person;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;

import javax.jdo.JDOFatalUserException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import bitronix.tm.TransactionManagerServices;
import bitronix.tm.jndi.BitronixInitialContextFactory;

/**
 * The binding of EE persistence managers to JTA transactions, over the
 * runtime's in-memory store, with Bitronix serving the transaction manager
 * through JNDI as an application server would.
 */
public class EEPersistenceManagerTest {

    /** The JNDI name the transaction manager is served under. */
    public static final String TM_NAME = "java:/TransactionManager";

    private static TransactionManager tm;
    private MemoryStore.Factory db;
    private EEFactoryHelper helper;

    /**
     * Test helper: serve a JTA transaction manager through JNDI under
     * {@link #TM_NAME}, once a JVM.
     */
    public static TransactionManager startJTA() {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY,
            BitronixInitialContextFactory.class.getName());
        if (!TransactionManagerServices.isTransactionManagerRunning())
            TransactionManagerServices.getConfiguration().setServerId("kodo")
                .setJournal("null").setJndiUserTransactionName(TM_NAME);
        return TransactionManagerServices.getTransactionManager();
    }

    @BeforeClass
    public static void start() {
        tm = startJTA();
    }

    @Before
    public void setUp() {
        db = new MemoryStore.Factory();
        helper = new EEFactoryHelper(conf(new AutomaticManagedRuntime()));
    }

    /**
     * An EE configuration that gives the given runtime.
     */
    private static EEConfiguration conf(final ManagedRuntime runtime) {
        return (EEConfiguration) Proxy.newProxyInstance(
            EEConfiguration.class.getClassLoader(),
            new Class[]{ EEConfiguration.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method,
                    Object[] args) {
                    return runtime;
                }
            });
    }

    /**
     * Test helper: an EE persistence manager initialized past the licence
     * check; name it as the PersistenceManagerClass of a factory.
     */
    public static class Unchecked extends EEPersistenceManager {
        public void initialize(PersistenceManagerFactoryImpl factory,
            StoreManager sm, String user, String pass, EEFactoryHelper ee) {
            MemoryStore.initialize(this, factory, sm);
            try {
                Field field = EEPersistenceManager.class.getDeclaredField("_ee");
                field.setAccessible(true);
                field.set(this, ee);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Get a manager as EEPersistenceManagerFactory does: the one bound to
     * the JTA transaction, else a new one that takes part in it.
     */
    private PersistenceManagerImpl get() {
        PersistenceManagerImpl pm = helper.findPersistenceManager(null, null);
        if (pm == null) {
            Unchecked ee = new Unchecked();
            ee.initialize(db, db.newStoreManager(), null, null, helper);
            ee.synchronizeGlobalTransaction();
            pm = ee;
        }
        return pm;
    }

    private String names() {
        StringBuilder buf = new StringBuilder();
        for (Iterator itr = db.rows.keySet().iterator(); itr.hasNext();) {
            PersistenceManagerImpl pm = MemoryStore.open(db);
            pm.setNontransactionalRead(true);
            buf.append(((Person) pm.getObjectById(itr.next(), true)).getName());
        }
        return buf.toString();
    }

    @Test
    public void managerIsWrittenWithTheJTATransaction() throws Exception {
        tm.begin();
        PersistenceManagerImpl pm = get();
        assertSame(pm, get());
        assertTrue(pm.isActive());
        pm.makePersistent(new Person("Ann"));
        pm.close();
        assertFalse(pm.isClosed());
        assertEquals("", names());
        // a later synchronization no longer finds the manager
        final Object[] found = new Object[]{ pm };
        tm.getTransaction().registerSynchronization(new Synchronization() {
            public void beforeCompletion() {
            }

            public void afterCompletion(int status) {
                found[0] = helper.findPersistenceManager(null, null);
            }
        });
        tm.commit();
        assertNull(found[0]);
        assertEquals("Ann", names());
        assertTrue(pm.isClosed());

        tm.begin();
        PersistenceManagerImpl pm2 = get();
        assertNotSame(pm, pm2);
        pm2.makePersistent(new Person("Bob"));
        pm2.close();
        tm.rollback();
        assertEquals("Ann", names());
        assertTrue(pm2.isClosed());
    }

    @Test
    public void twoTransactionsGetTwoManagers() throws Exception {
        tm.begin();
        PersistenceManagerImpl pm = get();
        Transaction first = tm.suspend();
        tm.begin();
        PersistenceManagerImpl pm2 = get();
        assertNotSame(pm, pm2);
        tm.commit();
        tm.resume(first);
        assertSame(pm, get());
        tm.rollback();

        // outside a JTA transaction a manager takes part in none
        pm = get();
        assertNotSame(pm, get());
        assertFalse(pm.isActive());
        pm.close();
        assertTrue(pm.isClosed());
    }

    @Test
    public void failedFlushRollsBackTheJTATransaction() throws Exception {
        tm.begin();
        get().makePersistent(new Person("Ann"));
        tm.commit();

        tm.begin();
        PersistenceManagerImpl pm = get();
        Object oid = db.rows.keySet().iterator().next();
        ((Person) pm.getObjectById(oid, true)).setName("Bea");
        PersistenceManagerImpl other = MemoryStore.open(db);
        other.currentTransaction().begin();
        ((Person) other.getObjectById(oid, true)).setName("Cid");
        other.currentTransaction().commit();
        try {
            tm.commit();
            fail();
        } catch (RollbackException e) {
        }
        assertFalse(pm.isActive());
        assertNull(helper.findPersistenceManager(null, null));
        assertFalse(names().equals("Bea"));
    }

    @Test
    public void runtimeFindsTheServersTransactionManager() throws Exception {
        assertSame(tm, new AutomaticManagedRuntime().getTransactionManager());
        ManagedRuntime named = (ManagedRuntime) Configurations.createInstance(
            AutomaticManagedRuntime.class.getName(),
            "transactionManagerName=java:comp/env/tm");
        try {
            named.getTransactionManager();
            fail();
        } catch (NamingException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(
                "[java:comp/env/tm]"));
        }
        try {
            new EEFactoryHelper(conf(named)).findPersistenceManager(null, null);
            fail();
        } catch (JDOFatalUserException e) {
            assertTrue(e.getCause() instanceof NamingException);
        }
    }
}
