/*
 * Walks Person instances through JDOState values by reads, writes, deletes, commits and rollbacks,
 * under one manager per test whose settings (retain values, optimistic, nontransactional read and
 * write) change along the way and stay changed. state reports TRANSIENT for an instance with no
 * manager and otherwise asks the manager for the state kept under its object id. refused runs an
 * action that must throw JDOUserException, and compares the message with the localized text for a
 * key and the instance's id. persisted commits a new person in a transaction of its own.
 */
package com.belridex.kodo.runtime;

import static org.junit.Assert.*;

import com.belridex.kodo.test.Person;

import javax.jdo.JDOHelper;
import javax.jdo.JDOUserException;

import org.junit.Before;
import org.junit.Test;

import serp.util.Localizer;

/**
 * The life cycle states' answers to reads, writes, deletes, commits and
 * roll-backs, in datastore and optimistic transactions and outside them.
 */
public class StateTransitionTest {

    private MemoryStore.Factory db;
    private PersistenceManagerImpl pm;

    @Before
    public void setUp() {
        db = new MemoryStore.Factory();
        pm = db.open();
    }

    private JDOState state(Object pc) {
        if (JDOHelper.getPersistenceManager(pc) == null)
            return JDOState.TRANSIENT;
        return pm.getState(JDOHelper.getObjectId(pc)).getJDOState();
    }

    private void begin() {
        pm.currentTransaction().begin();
    }

    private void commit() {
        pm.currentTransaction().commit();
    }

    private void rollback() {
        pm.currentTransaction().rollback();
    }

    /**
     * The expected message comes from the JDOState package's localizer, with key such as "new" or
     * "dirty" and the instance's object id.
     */
    private void refused(Runnable r, String key, Object pc) {
        try {
            r.run();
            fail();
        } catch (JDOUserException jue) {
            assertEquals(Localizer.forPackage(JDOState.class).get(key,
                JDOHelper.getObjectId(pc)), jue.getMessage());
        }
    }

    private Object persisted(String name) {
        begin();
        Person p = new Person(name);
        pm.makePersistent(p);
        commit();
        return p;
    }

    @Test
    public void datastoreTransaction() {
        begin();
        final Person p = new Person("A");
        pm.makePersistent(p);
        p.setAge(1);
        // A new instance written before commit stays PNEW, and making it transient is refused with
        // "new".
        assertSame(JDOState.PNEW, state(p));
        refused(new Runnable() {
            public void run() { pm.makeTransient(p); }
        }, "new", p);
        commit();
        // The manager retains values by default, so the committed instance becomes PNONTRANS
        // rather than hollow.
        assertSame(JDOState.PNONTRANS, state(p));

        begin();
        assertEquals(1, p.getAge());
        // A read inside the transaction makes it PCLEAN and a write PDIRTY; a dirty instance
        // cannot be made nontransactional.
        assertSame(JDOState.PCLEAN, state(p));
        p.setAge(2);
        assertSame(JDOState.PDIRTY, state(p));
        refused(new Runnable() {
            public void run() { pm.makeNontransactional(p); }
        }, "dirty", p);
        // Refresh drops the unflushed write, giving back the stored 1 and PCLEAN.
        pm.refresh(p);
        assertSame(JDOState.PCLEAN, state(p));
        assertEquals(1, p.getAge());
        p.setAge(2);
        rollback();
        assertSame(JDOState.PNONTRANS, state(p));
        assertEquals(1, p.getAge());

        // a write outside of a loaded state is flushed
        pm.setRetainValues(false);
        begin();
        p.setAge(3);
        assertSame(JDOState.PDIRTY, state(p));
        commit();
        // With retain values off, the committed instance ends HOLLOW.
        assertSame(JDOState.HOLLOW, state(p));

        begin();
        pm.deletePersistent(p);
        assertSame(JDOState.PDELETED, state(p));
        // Reading a deleted instance is refused with "deleted"; the rollback returns it to
        // PNONTRANS, and the value 3 stored earlier can be read again.
        refused(new Runnable() {
            public void run() { p.getAge(); }
        }, "deleted", p);
        rollback();
        assertSame(JDOState.PNONTRANS, state(p));
        assertEquals(3, p.getAge());

        Object oid = pm.getObjectId(p);
        begin();
        pm.deletePersistent(p);
        Person q = new Person("B");
        pm.makePersistent(q);
        pm.deletePersistent(q);
        // Deleting an instance made persistent in the same transaction gives PNEWDELETED.
        assertSame(JDOState.PNEWDELETED, state(q));
        Object qid = pm.getObjectId(q);
        commit();
        assertSame(JDOState.TRANSIENT, state(p));
        assertSame(JDOState.TRANSIENT, state(q));
        // After commit both are transient; p's row is gone with a delete logged, and q was never
        // inserted.
        assertFalse(db.rows.containsKey(oid));
        assertTrue(db.log.contains("delete " + oid));
        assertFalse(db.log.contains("insert " + qid));

        begin();
        Person r = new Person("R");
        pm.makePersistent(r);
        r.setName("S");
        rollback();
        assertSame(JDOState.TRANSIENT, state(r));
        // Rolling back a new instance makes it transient and also undoes the rename to "S".
        assertEquals("R", r.getName());
    }

    @Test
    public void optimisticTransaction() {
        // Set before persisted, so that commit is optimistic too; evict then leaves the instance
        // HOLLOW.
        pm.setOptimistic(true);
        Person p = (Person) persisted("C");
        pm.evict(p);
        assertSame(JDOState.HOLLOW, state(p));

        begin();
        assertEquals("C", p.getName());
        // In an optimistic transaction a read loads into PNONTRANS, not PCLEAN; a write still
        // makes it PDIRTY.
        assertSame(JDOState.PNONTRANS, state(p));
        p.setAge(5);
        assertSame(JDOState.PDIRTY, state(p));
        // Refresh discards the write: back to PNONTRANS with the stored age 0.
        pm.refresh(p);
        assertSame(JDOState.PNONTRANS, state(p));
        assertEquals(0, p.getAge());

        pm.makeTransactional(p);
        assertSame(JDOState.PCLEAN, state(p));
        p.setAge(6);
        assertSame(JDOState.PDIRTY, state(p));
        commit();
        assertSame(JDOState.PNONTRANS, state(p));
        // After the insert and this update the stored version is 2.
        assertEquals(new Integer(2), pm.getState(pm.getObjectId(p)).
            getVersion());
    }

    @Test
    public void outsideTransaction() {
        final Person p = (Person) persisted("D");
        pm.evict(p);
        pm.setNontransactionalRead(false);
        // With nontransactional reads off, reading an evicted instance outside a transaction is
        // refused.
        refused(new Runnable() {
            public void run() { p.getName(); }
        }, "non-trans-read", p);

        pm.setNontransactionalRead(true);
        assertEquals("D", p.getName());
        assertSame(JDOState.PNONTRANS, state(p));
        // Reads now load it into PNONTRANS, but writes are refused until nontransactional writes
        // are on.
        refused(new Runnable() {
            public void run() { p.setAge(1); }
        }, "non-trans-write", p);

        pm.setNontransactionalWrite(true);
        p.setAge(1);
        assertSame(JDOState.PNONTRANS, state(p));
        // The allowed write leaves it PNONTRANS and clean, and an empty commit logs no update, so
        // the write never reaches the store.
        assertFalse(JDOHelper.isDirty(p));
        begin();
        commit();
        assertFalse(db.log.toString().contains("update"));
    }

    @Test
    public void transientTransactional() {
        final Person t = new Person("T");
        pm.makeTransactional(t);
        // Making a transient instance transactional gives TCLEAN, still not persistent.
        assertSame(JDOState.TCLEAN, state(t));
        assertFalse(JDOHelper.isPersistent(t));

        begin();
        t.setAge(9);
        assertSame(JDOState.TDIRTY, state(t));
        t.getNicknames().add("n");
        refused(new Runnable() {
            // A transient instance cannot be deleted; rollback restores age 0 and the empty
            // nickname set.
            public void run() { pm.deletePersistent(t); }
        }, "transient", t);
        rollback();
        assertSame(JDOState.TCLEAN, state(t));
        assertEquals(0, t.getAge());
        assertTrue(t.getNicknames().isEmpty());

        begin();
        t.getNicknames().add("m");
        assertSame(JDOState.TDIRTY, state(t));
        commit();
        // Commit keeps the added nickname and returns to TCLEAN; making it nontransactional gives
        // TRANSIENT.
        assertSame(JDOState.TCLEAN, state(t));
        assertEquals(1, t.getNicknames().size());
        pm.makeNontransactional(t);
        assertSame(JDOState.TRANSIENT, state(t));

        pm.makeTransactional(t);
        begin();
        pm.makePersistent(t);
        assertSame(JDOState.PNEW, state(t));
        commit();
        // Persisting a transactional transient instance gives PNEW, and the commit stores one row.
        assertEquals(1, db.rows.size());
    }

    @Test
    public void transientEvictAndRetrieve() {
        Person p = (Person) persisted("E");
        Object oid = pm.getObjectId(p);
        // makeTransient keeps the values but detaches the instance, so a lookup by its old id
        // yields a different instance.
        pm.makeTransient(p);
        assertSame(JDOState.TRANSIENT, state(p));
        assertEquals("E", p.getName());
        assertNotSame(p, pm.getObjectById(oid, true));

        begin();
        Person q = (Person) pm.getObjectById(oid, true);
        assertEquals("E", q.getName());
        assertSame(JDOState.PCLEAN, state(q));
        // Evicting within the transaction turns the PCLEAN instance HOLLOW; retrieve loads it
        // again, notes included, so reading notes adds no log entry.
        pm.evictAll();
        assertSame(JDOState.HOLLOW, state(q));
        pm.retrieve(q);
        assertSame(JDOState.PCLEAN, state(q));
        int loads = db.log.size();
        q.getNotes();
        assertEquals(loads, db.log.size());
        commit();
    }
}
