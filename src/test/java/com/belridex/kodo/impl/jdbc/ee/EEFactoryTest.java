/*
 * Runs persistence managers against in-memory HSQLDB inside JTA transactions and checks that rows
 * reach the database only when the JTA transaction commits. The class setup enhances the model and
 * starts the transaction manager held in tm, which both tests share. Each test builds a
 * configuration, prepares the Person schema and mapping through setUp, then drives begin, commit
 * and rollback on tm. The second test goes through the connector instead, with the nested Pool
 * acting as the server's connection manager and recording how many managed connections were made
 * and which are free.
 */
package com.belridex.kodo.impl.jdbc.ee;

import static org.junit.Assert.*;

import com.belridex.kodo.ee.EEPersistenceManagerTest;
import com.belridex.kodo.enhance.TestEnhancer;
import com.belridex.kodo.impl.jdbc.JDBCConfiguration;
import com.belridex.kodo.impl.jdbc.JDBCPersistenceManagerFactory;
import com.belridex.kodo.impl.jdbc.TestDatabases;
import com.belridex.kodo.impl.jdbc.ormapping.Mapping;
import com.belridex.kodo.test.Person;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.transaction.TransactionManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The J2EE jobs on HSQLDB through the JDBC store, with Bitronix serving the
 * JTA transaction manager: the EE factory binding managers to the JTA
 * transaction, and the JCA path through a plain connection manager.
 */
public class EEFactoryTest {

    /**
     * Set once in start and shared by both tests, so a test that leaves a transaction open leaves
     * it bound to the thread for the next begin.
     */
    private static TransactionManager tm;

    @BeforeClass
    public static void start() {
        // Enhancement must come before any Person is made persistent, so it runs once before
        // either test.
        TestEnhancer.enhanceTestModel();
        tm = EEPersistenceManagerTest.startJTA();
    }

    /**
     * The EE factory properties on the HSQLDB database of the given name,
     * its managers made past the licence check.
     */
    private static Properties props(String db) {
        // Starts from the HSQLDB settings for db, so each test gets its own database; the two
        // settings pick the factory class JDOHelper builds and the manager class it hands out.
        Properties props = TestDatabases.hsql(db);
        props.setProperty("javax.jdo.PersistenceManagerFactoryClass",
            EEPersistenceManagerFactory.class.getName());
        props.setProperty("com.belridex.kodo.PersistenceManagerClass",
            EEPersistenceManagerTest.Unchecked.class.getName());
        return props;
    }

    /**
     * Make the Person table and do what the factories' setup does for the
     * configuration after the schema tool's licence check: map the class.
     */
    private static void setUp(JDBCConfiguration conf) throws Exception {
        String[] types = { Person.class.getName() };
        // Order matters: the schema is made first, then the mapping, and only then is conf
        // registered.
        TestDatabases.newSchema(conf, types);
        Mapping.createMappings(new Class[]{ Person.class }, conf);
        // field.get(null) reads _dbMappings as a static Set; adding conf to it by reflection does
        // the registration the factories' setup would do.
        Field field = JDBCPersistenceManagerFactory.class.getDeclaredField(
            "_dbMappings");
        field.setAccessible(true);
        ((Set) field.get(null)).add(conf);
    }

    @Test
    public void factoryBindsManagersToTheJTATransaction() throws Exception {
        // JDOHelper instantiates the class named in javax.jdo.PersistenceManagerFactoryClass, so
        // the cast to EEPersistenceManagerFactory below holds.
        PersistenceManagerFactory pmf = JDOHelper.getPersistenceManagerFactory(
            props("ee"));
        JDBCConfiguration conf = (JDBCConfiguration)
            ((EEPersistenceManagerFactory) pmf).getConfiguration();
        setUp(conf);

        tm.begin();
        PersistenceManager pm = pmf.getPersistenceManager();
        // Within one JTA transaction the factory hands back the same manager rather than a new
        // one.
        assertSame(pm, pmf.getPersistenceManager());
        pm.makePersistent(new Person("Ann"));
        // Closing the manager writes nothing: the count stays 0 until tm commits, then becomes 1.
        pm.close();
        assertEquals(0, TestDatabases.count(conf, "PERSONX"));
        tm.commit();
        assertEquals(1, TestDatabases.count(conf, "PERSONX"));

        tm.begin();
        pm = pmf.getPersistenceManager();
        pm.makePersistent(new Person("Bob"));
        pm.close();
        // The rollback discards Bob, so the count stays at Ann's 1.
        tm.rollback();
        assertEquals(1, TestDatabases.count(conf, "PERSONX"));
    }

    /**
     * The server's part of the JCA path: managed connections reused once
     * their manager closes.
     */
    static class Pool implements ConnectionManager, ConnectionEventListener {
        /**
         * Managed connections whose handle has been closed and which can be matched again; made
         * counts the ones created.
         */
        final Set free = new HashSet();
        int made = 0;

        public Object allocateConnection(ManagedConnectionFactory mcf,
            ConnectionRequestInfo cri) throws ResourceException {
            // The factory first tries to match one from free; only on null is a new one created
            // and this pool registered as its listener, so its close events reach
            // connectionClosed.
            ManagedConnection mc = mcf.matchManagedConnections(free, null, cri);
            if (mc == null) {
                mc = mcf.createManagedConnection(null, cri);
                mc.addConnectionEventListener(this);
                made++;
            }
            // Works both ways: a matched connection leaves the free set, a new one was never in
            // it.
            free.remove(mc);
            return mc.getConnection(null, cri);
        }

        public void connectionClosed(ConnectionEvent event) {
            // The event source is the managed connection, which goes back to free for the next
            // allocateConnection.
            free.add(event.getSource());
        }

        /**
         * The other events are ignored; reuse depends only on close.
         */
        public void connectionErrorOccurred(ConnectionEvent event) {
        }

        public void localTransactionStarted(ConnectionEvent event) {
        }

        public void localTransactionCommitted(ConnectionEvent event) {
        }

        public void localTransactionRolledback(ConnectionEvent event) {
        }
    }

    @Test
    public void connectorGivesManagersThroughTheConnectionManager()
        throws Exception {
        ManagedConnectionFactoryImpl mcf = new ManagedConnectionFactoryImpl();
        mcf.setConnectionURL("jdbc:hsqldb:mem:jca");
        mcf.setConnectionUserName("SA");
        mcf.setConnectionPassword("");
        mcf.setPersistenceManagerClass(
            EEPersistenceManagerTest.Unchecked.class.getName());
        // The managed connection factory is itself the JDBCConfiguration, so it carries the schema
        // and mapping.
        setUp(mcf);
        Pool pool = new Pool();
        // The connection factory it returns serves as a PersistenceManagerFactory whose managers
        // come through pool.allocateConnection.
        PersistenceManagerFactory pmf = (PersistenceManagerFactory)
            mcf.createConnectionFactory(pool);

        tm.begin();
        PersistenceManager pm = pmf.getPersistenceManager();
        pm.makePersistent(new Person("Ann"));
        pm.close();
        // Closing the manager fires connectionClosed at once, so the managed connection is free
        // even before the commit.
        assertEquals(1, pool.free.size());
        tm.commit();
        assertEquals(1, TestDatabases.count(mcf, "PERSONX"));

        // Outside a transaction the next manager reuses the one free managed connection: made
        // stays 1 and free is emptied.
        pm = pmf.getPersistenceManager();
        assertEquals(1, pool.made);
        assertTrue(pool.free.isEmpty());
        pm.close();
        ManagedConnection mc = (ManagedConnection) pool.free.iterator().next();
        // After the second close the connection is free again, and with an empty candidate set
        // there is nothing to match, so null comes back.
        assertNull(mcf.matchManagedConnections(new HashSet(), null, null));
        assertEquals("Kodo JDO", mc.getMetaData().getEISProductName());
        // Ends the managed connection so it does not outlive the test.
        mc.destroy();
    }
}
