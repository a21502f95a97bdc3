/*
 * Drives PersistenceManagerImpl instances from a MemoryStore.Factory that is created anew for each
 * test. Results are checked on the model objects and in the factory's log, a list of store
 * operations as strings, read by prefix with count or by position from its end. Most tests commit
 * through one manager, then open another on the same factory to read back what the store kept.
 * Field indexes for the expected update entry come from ClassMetaDataOf. The only state that
 * outlives a test is MemoryStore.MapCache.DATA, which dataCacheServesSecondManager clears itself.
 */
package com.belridex.kodo.runtime;

import static org.junit.Assert.*;

import com.belridex.kodo.test.Address;
import com.belridex.kodo.test.Company;
import com.belridex.kodo.test.CompanyId;
import com.belridex.kodo.test.Employee;
import com.belridex.kodo.test.Person;
import com.belridex.kodo.test.Project;
import com.belridex.kodo.util.ChangeTracker;
import com.belridex.kodo.util.Proxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.jdo.Extent;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOHelper;
import javax.jdo.JDOUserException;
import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.junit.Before;
import org.junit.Test;

/**
 * The runtime's jobs through PersistenceManagerImpl over an in-memory
 * store: writing and reading instances, second class fields, identity,
 * extents, transactions and the data cache.
 */
public class PersistenceManagerTest {

    /**
     * Holds the log and rows the assertions inspect; the log's entries are read as strings such as
     * "insert ...", "load ...", "update ...", "copy ..." and "close".
     */
    private MemoryStore.Factory db;

    @Before
    public void setUp() {
        // A new factory per test keeps log entries and stored rows from one test out of the counts
        // of the next.
        db = new MemoryStore.Factory();
    }

    /**
     * Tests get managers through db.open, since getPersistenceManager is expected to throw in
     * factoryRefusesWithoutLicenceKey.
     */
    private PersistenceManagerImpl open() {
        return db.open();
    }

    /**
     * Counts log entries starting with prefix; tests take a count before an action and compare
     * after it, so only the calls that action made are measured.
     */
    private int count(String prefix) {
        int n = 0;
        for (Iterator itr = db.log.iterator(); itr.hasNext();)
            if (((String) itr.next()).startsWith(prefix))
                n++;
        return n;
    }

    /**
     * Asking the factory for a manager without a licence key must throw, and the configuration is
     * still left frozen afterwards.
     */
    @Test
    public void factoryRefusesWithoutLicenceKey() {
        try {
            db.getPersistenceManager();
            fail();
        } catch (JDOFatalInternalException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(
                "No license key found"));
        }
        assertTrue(db.getConfiguration().isFrozen());
    }

    @Test
    public void persistsAndReadsBackInAnotherManager() {
        PersistenceManagerImpl pm = open();
        pm.currentTransaction().begin();
        Person p = new Person("Ann");
        p.setAge(41);
        p.setInitial('A');
        p.setBorn(new Date(1000));
        p.setNotes("quiet");
        Address a = new Address();
        a.setCity("Oslo");
        p.setAddress(a);
        p.getNicknames().add("annie");
        p.getPhones().put("home", "123");
        // makePersistent hands back the very instance passed in, not a copy, and it reads as new
        // until commit.
        assertSame(p, pm.makePersistent(p));
        assertTrue(JDOHelper.isNew(p));
        Object oid = pm.getObjectId(p);
        pm.currentTransaction().commit();

        // the address was reached from the person at flush
        assertEquals(2, count("insert"));
        assertTrue(JDOHelper.isPersistent(a));
        pm.close();
        // Closing the manager is itself logged, as the last entry.
        assertEquals("close", db.log.get(db.log.size() - 1));

        // A second manager rebuilds the datastore id from its string form, so the lookup checks
        // that the id survives a round trip through toString.
        pm = open();
        Person q = (Person) pm.getObjectById(pm.newObjectIdInstance(
            Person.class, oid.toString()), true);
        assertNotSame(p, q);
        assertEquals("Ann", q.getName());
        assertEquals(41, q.getAge());
        assertEquals('A', q.getInitial());
        assertEquals(new Date(1000), q.getBorn());
        assertEquals("Oslo", q.getAddress().getCity());
        assertEquals(Arrays.asList(new Object[]{ "annie" }),
            new ArrayList(q.getNicknames()));
        assertEquals("123", q.getPhones().get("home"));
        // A loaded collection comes back as a Proxy, which is what lets later changes to it be
        // tracked.
        assertTrue(q.getNicknames() instanceof Proxy);

        // notes is outside the default fetch group: loaded when read
        int loads = count("load");
        assertEquals("quiet", q.getNotes());
        assertEquals(loads + 1, count("load"));
        // The original id finds the same instance as the id rebuilt from its string: the manager
        // keeps one instance per identity.
        assertSame(q, pm.getObjectById(oid, true));
    }

    @Test
    public void writesChangedFieldsAndTracksProxies() {
        PersistenceManagerImpl pm = open();
        pm.currentTransaction().begin();
        Person p = new Person("Bob");
        p.getNicknames().add("b");
        pm.makePersistent(p);
        Object oid = pm.getObjectId(p);
        pm.currentTransaction().commit();

        pm = open();
        pm.currentTransaction().begin();
        p = (Person) pm.getObjectById(oid, true);
        // A freshly loaded instance is clean; adding to its proxied set dirties the owner, and the
        // tracker lists only the new element "bobby", not the stored "b".
        assertFalse(JDOHelper.isDirty(p));
        p.getNicknames().add("bobby");
        assertTrue(JDOHelper.isDirty(p));
        assertEquals(Arrays.asList(new Object[]{ "bobby" }), new ArrayList(
            ((ChangeTracker) p.getNicknames()).getAdded()));
        p.setAge(7);
        pm.currentTransaction().commit();

        // The update entry names only the changed fields, by index and in ascending order, so the
        // expected text orders them by min and max; with age at 2 and nicknames at 5 it reads
        // "update <oid> {2, 5}".
        int nicks = ClassMetaDataOf.index(Person.class, "nicknames");
        int age = ClassMetaDataOf.index(Person.class, "age");
        assertEquals("update " + oid + " {" + Math.min(age, nicks) + ", "
            + Math.max(age, nicks) + "}", db.log.get(db.log.size() - 1));

        pm = open();
        p = (Person) pm.getObjectById(oid, true);
        // A third manager sees the stored "b" plus the added "bobby", so size 2.
        assertEquals(2, p.getNicknames().size());
        assertEquals(7, p.getAge());
    }

    @Test
    public void copiesObjectIdsHandedIn() {
        PersistenceManagerImpl pm = open();
        pm.currentTransaction().begin();
        Company c = new Company("acme", 1);
        Employee e = new Employee("Cy", 3);
        c.hire(e);
        pm.makePersistent(c);
        pm.currentTransaction().commit();
        // The employee's datastore id, taken from the first manager after commit.
        Object eid = pm.getObjectId(e);

        pm = open();
        // The application id is built from "acme/1"; changing its name after the lookup must leave
        // the found company's id as "acme/1", so the manager keeps its own copy.
        CompanyId id = new CompanyId("acme/1");
        Company found = (Company) pm.getObjectById(id, true);
        id.name = "other";
        assertEquals("acme/1", pm.getObjectId(found).toString());
        assertEquals(CompanyId.class, pm.getObjectIdClass(Company.class));

        // a datastore id is copied through the store
        Employee emp = (Employee) pm.getObjectById(eid, true);
        // The copy entry is second from last because the lookup adds one more entry after it.
        assertEquals("copy " + eid, db.log.get(db.log.size() - 2));
        // The employee's company resolves to the company instance already in this manager, whose
        // employee set holds exactly one member.
        assertSame(found, emp.getCompany());
        assertEquals(1, found.getEmployees().size());
    }

    @Test
    public void extentSkipsDeletedAndAddsNewInstances() {
        PersistenceManagerImpl pm = open();
        pm.currentTransaction().begin();
        // One Person and two Employees; as Employee extends Person, all three count in a Person
        // extent with subclasses.
        pm.makePersistentAll(new Object[]{ new Person("P"),
            new Employee("E", 1), new Employee("F", 2) });
        pm.currentTransaction().commit();

        pm.currentTransaction().begin();
        Extent emps = pm.getExtent(Employee.class, false);
        // Whichever employee comes first is deleted; its name is read before the delete, because
        // reading a deleted instance is refused.
        Employee gone = (Employee) emps.iterator().next();
        String goneName = gone.getName();
        pm.deletePersistent(gone);
        pm.makePersistent(new Employee("G", 3));

        // Iterating the same extent again within the transaction drops the deleted one and adds G:
        // 2 minus 1 plus 1 gives 2.
        List names = new ArrayList();
        for (Iterator itr = emps.iterator(); itr.hasNext();)
            names.add(((Employee) itr.next()).getName());
        assertEquals(2, names.size());
        assertTrue(names.contains("G"));
        assertFalse(names.contains(goneName));
        // With subclasses: P, the surviving employee and G make 3; without subclasses only P
        // remains, so 1.
        assertEquals(3, ((ExtentImpl) pm.getExtent(Person.class, true)).list().size());
        assertEquals(1, ((ExtentImpl) pm.getExtent(Person.class, false)).list().size());
        // Rolled back, so neither the delete nor G reaches the store.
        pm.currentTransaction().rollback();
    }

    @Test
    public void retainsAndRestoresValues() {
        PersistenceManagerImpl pm = open();
        pm.currentTransaction().begin();
        Person p = new Person("Dee");
        pm.makePersistent(p);
        pm.currentTransaction().commit();

        // retained: read outside the transaction without a load
        int loads = count("load");
        assertEquals("Dee", p.getName());
        assertEquals(loads, count("load"));

        // Changes in a rolled-back transaction are undone, the nickname set included, and that set
        // stays a Proxy after being restored.
        pm.currentTransaction().begin();
        p.setName("Changed");
        p.getNicknames().add("x");
        pm.currentTransaction().rollback();
        assertEquals("Dee", p.getName());
        assertTrue(p.getNicknames().isEmpty());
        assertTrue(p.getNicknames() instanceof Proxy);

        // not retained: hollow, loaded again on read
        pm.setRetainValues(false);
        // With retain values off, the committed instance stops being transactional, so reading age
        // afterwards must issue a load.
        pm.currentTransaction().begin();
        p.setAge(3);
        pm.currentTransaction().commit();
        assertFalse(JDOHelper.isTransactional(p));
        assertEquals(3, p.getAge());
        assertTrue(count("load") > loads);
    }

    @Test
    public void notifiesSynchronization() {
        final List events = new ArrayList();
        PersistenceManagerImpl pm = open();
        // The synchronization is set once and serves both the following commit and rollback.
        pm.currentTransaction().setSynchronization(new Synchronization() {
            public void beforeCompletion() {
                events.add("before");
            }

            public void afterCompletion(int status) {
                events.add("after " + status);
            }
        });
        pm.currentTransaction().begin();
        pm.makePersistent(new Person("E"));
        pm.currentTransaction().commit();
        pm.currentTransaction().begin();
        pm.currentTransaction().rollback();
        // beforeCompletion is called for the commit only; the rollback gives only afterCompletion,
        // with STATUS_ROLLEDBACK.
        assertEquals(Arrays.asList(new Object[]{ "before",
            "after " + Status.STATUS_COMMITTED,
            "after " + Status.STATUS_ROLLEDBACK }), events);
    }

    @Test
    public void refusesStaleOptimisticUpdate() {
        PersistenceManagerImpl pm = open();
        pm.currentTransaction().begin();
        Person p = new Person("F");
        pm.makePersistent(p);
        Object oid = pm.getObjectId(p);
        pm.currentTransaction().commit();

        // Both optimistic managers read the same stored state; pm1 commits age 1 first, so pm2's
        // commit of age 2 is refused.
        PersistenceManagerImpl pm1 = open();
        PersistenceManagerImpl pm2 = open();
        pm1.setOptimistic(true);
        pm2.setOptimistic(true);
        pm1.currentTransaction().begin();
        pm2.currentTransaction().begin();
        Person p1 = (Person) pm1.getObjectById(oid, true);
        Person p2 = (Person) pm2.getObjectById(oid, true);
        p1.setAge(1);
        p2.setAge(2);
        pm1.currentTransaction().commit();
        try {
            pm2.currentTransaction().commit();
            fail();
        } catch (JDOUserException jue) {
            // The refusal nests one exception per failing instance; the first names p2.
            assertSame(p2, ((JDOUserException) jue.getNestedExceptions()[0]).
                getFailedObject());
        }
        // The failed commit leaves the transaction active, so the caller has to roll it back.
        assertTrue(pm2.currentTransaction().isActive());
        pm2.currentTransaction().rollback();
        // Rollback restores the age p2 was read with, 0; refresh then reads pm1's committed 1.
        assertEquals(0, p2.getAge());
        pm2.refresh(p2);
        assertEquals(1, p2.getAge());
    }

    @Test
    public void refusesInstancesOfOtherManagers() {
        PersistenceManagerImpl pm = open();
        pm.currentTransaction().begin();
        Person p = new Person("G");
        pm.makePersistent(p);

        PersistenceManagerImpl other = open();
        other.currentTransaction().begin();
        // p belongs to pm, so another manager refuses both to persist and to delete it, and the
        // message names the class.
        try {
            other.makePersistent(p);
            fail();
        } catch (JDOUserException jue) {
            assertSame(p, jue.getFailedObject());
            assertTrue(jue.getMessage().contains(Person.class.getName()));
        }
        try {
            other.deletePersistent(p);
            fail();
        } catch (JDOUserException jue) {
        }
    }

    @Test
    public void dataCacheServesSecondManager() {
        // The cache class is set by name before any manager opens; DATA is static and shared by
        // all tests, hence cleared first.
        db.getConfiguration().setDataCacheClass(
            MemoryStore.MapCache.class.getName());
        MemoryStore.MapCache.DATA.clear();
        PersistenceManagerImpl pm = open();
        pm.currentTransaction().begin();
        Employee e = new Employee("H", 8);
        Project pr = new Project("X");
        e.getProjects().add(pr);
        pm.makePersistent(e);
        Object oid = pm.getObjectId(e);
        pm.currentTransaction().commit();
        // Committing puts the instance's data into the cache under its id.
        assertNotNull(MemoryStore.MapCache.DATA.get(oid));

        int loads = count("load");
        pm = open();
        // Fetched without validation; the field reads below, the project relation included, are
        // all served from the cache, so the load count is unchanged.
        e = (Employee) pm.getObjectById(oid, false);
        assertEquals("H", e.getName());
        assertEquals(8, e.getBadge());
        assertEquals("X", ((Project) e.getProjects().iterator().next()).
            getTitle());
        assertEquals(loads, count("load"));

        // a deleted instance leaves the cache
        pm.currentTransaction().begin();
        pm.deletePersistent(e);
        pm.currentTransaction().commit();
        // Committing the delete removes the cache entry.
        assertNull(MemoryStore.MapCache.DATA.get(oid));
    }

    /**
     * Metadata lookups, out of the test class's signatures.
     */
    static class ClassMetaDataOf {
        /**
         * Returns the index the metadata gives a named field, used to build the expected update
         * entry.
         */
        static int index(Class type, String field) {
            return com.belridex.kodo.meta.ClassMetaData.getInstance(type).
                getField(field).getIndex();
        }
    }
}
