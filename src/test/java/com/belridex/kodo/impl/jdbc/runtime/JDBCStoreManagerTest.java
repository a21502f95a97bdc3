/*
 * Builds a persistence manager factory from database properties and takes one object graph through
 * its whole life on each database. The graph is committed, read back by a second manager, changed
 * and rolled back, raced under optimistic transactions, reloaded outside a transaction, deleted,
 * and finally served through a data cache. engine holds the whole sequence, and each step relies
 * on the rows the step before left behind, so the steps can't be reordered or run alone. Plain SQL
 * through TestDatabases both checks rows and changes them behind the managers' backs. The three
 * tests differ only in the properties they pass to engine.
 */
package com.belridex.kodo.impl.jdbc.runtime;

import com.belridex.kodo.enhance.TestEnhancer;
import com.belridex.kodo.impl.jdbc.JDBCConfiguration;
import com.belridex.kodo.impl.jdbc.JDBCPersistenceManagerFactory;
import com.belridex.kodo.impl.jdbc.JDBCSimpleConfiguration;
import com.belridex.kodo.impl.jdbc.TestDatabases;
import com.belridex.kodo.runtime.ExtentImpl;
import com.belridex.kodo.runtime.MemoryStore;
import com.belridex.kodo.runtime.PersistenceManagerImpl;
import com.belridex.kodo.test.Address;
import com.belridex.kodo.test.Company;
import com.belridex.kodo.test.Employee;
import com.belridex.kodo.test.Person;
import com.belridex.kodo.test.Project;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.JDOUserException;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The JDBC engine end to end: a factory from properties through JDOHelper,
 * persistence managers past the licence check (TestDatabases), and the
 * test model written to, read from, changed in and deleted from HSQLDB,
 * PostgreSQL and MariaDB.
 */
public class JDBCStoreManagerTest
{
    /**
     * Runs once before the tests, since every test persists the enhanced model classes.
     */
    @BeforeClass
    public static void enhance()
    {
        TestEnhancer.enhanceTestModel();
    }

    @Test
    public void testHSQL()
        throws Exception
    {
        engine(TestDatabases.hsql("engine"));
    }

    @Test
    public void testPostgres()
        throws Exception
    {
        engine(TestDatabases.server("postgres"));
    }

    @Test
    public void testMariaDB()
        throws Exception
    {
        engine(TestDatabases.server("mariadb"));
    }

    private void engine(Properties props)
        throws Exception
    {
        JDBCConfiguration conf = new JDBCSimpleConfiguration(props);
        TestDatabases.newSchema(conf, TestDatabases.MODEL);
        // With Optimistic false, the factory's transactions start as datastore transactions; the
        // optimistic step later switches two of them by hand.
        props.setProperty("javax.jdo.option.Optimistic", "false");
        JDBCPersistenceManagerFactory pmf = (JDBCPersistenceManagerFactory)
            JDOHelper.getPersistenceManagerFactory(props);

        // commit writes the instances reached from those made persistent
        PersistenceManagerImpl pm = TestDatabases.open(pmf);
        pm.currentTransaction().begin();
        Company acme = new Company("Acme", 1);
        acme.setCapital(new BigInteger("12345678901234567890"));
        // The quote in the name exercises each database's quoting of string values; read back,
        // toString gives the name with the number, "Ann 'A' #7".
        Employee ann = new Employee("Ann 'A'", 7);
        ann.setAge(41);
        ann.setRetired(true);
        ann.setInitial('A');
        ann.setBorn(new Date(1700000000000L));
        ann.setLocale(Locale.CANADA_FRENCH);
        ann.setNotes("quiet");
        ann.setSalary(1.5);
        ann.setRating(2.5f);
        ann.setGrade((short) 3);
        ann.setLevel((byte) 4);
        ann.setBonus(new BigDecimal("10.25"));
        Address home = new Address();
        home.setCity("Oslo");
        ann.setAddress(home);
        ann.getNicknames().add("annie");
        ann.getPhones().put("home", "555");
        ann.setPhoto(new ArrayList(Arrays.asList(new String[]{ "x" })));
        Project x = new Project("X");
        ann.getProjects().add(x);
        // The project is reached both through Ann's collection and through the company's map, so
        // after reloading, both paths must give one instance.
        acme.getProjects().put("x", x);
        acme.hire(ann);
        Person bob = new Person("Bob");
        bob.getNicknames().add("bobby");
        pm.makePersistentAll(new Object[]{ acme, bob });
        pm.currentTransaction().commit();
        Object annId = pm.getObjectId(ann);
        Object bobId = pm.getObjectId(bob);
        pm.close();
        // The count is taken with plain SQL after close, so it proves Bob's nickname row reached
        // the collection table and not just the manager's memory.
        assertEquals(1, TestDatabases.count(conf, "PERSON_NICKNAMESX WHERE "
            + "NICKNAMESX = 'bobby'"));

        // another manager reads them back by id, relations as instances
        pm = TestDatabases.open(pmf);
        // A new manager has nothing loaded, so every value below comes from the database.
        ann = (Employee) pm.getObjectById(annId, true);
        assertEquals("Ann 'A' #7", ann.toString());
        assertEquals(41, ann.getAge());
        assertTrue(ann.isRetired());
        assertEquals('A', ann.getInitial());
        assertEquals(new Date(1700000000000L), ann.getBorn());
        assertEquals(Locale.CANADA_FRENCH, ann.getLocale());
        assertEquals(1.5, ann.getSalary(), 0);
        assertEquals(2.5f, ann.getRating(), 0);
        assertEquals(3, ann.getGrade());
        assertEquals(4, ann.getLevel());
        // compareTo is used because BigDecimal.equals also compares scale, and the column may
        // return 10.25 with another scale.
        assertEquals(0, new BigDecimal("10.25").compareTo(ann.getBonus()));
        assertEquals("quiet", ann.getNotes());
        assertEquals("Oslo", ann.getAddress().getCity());
        assertEquals(Arrays.asList(new String[]{ "annie" }),
            new ArrayList(ann.getNicknames()));
        assertEquals("555", ann.getPhones().get("home"));
        assertEquals(Arrays.asList(new String[]{ "x" }), ann.getPhoto());
        acme = ann.getCompany();
        assertEquals(new BigInteger("12345678901234567890"),
            acme.getCapital());
        assertEquals(Arrays.asList(new Object[]{ ann }),
            new ArrayList(acme.getEmployees()));
        x = (Project) ann.getProjects().iterator().next();
        assertEquals("X", x.getTitle());
        // One manager hands out a single instance per id, so the project found through the company
        // map is the very object found through Ann.
        assertSame(x, acme.getProjects().get("x"));
        // An id made from the string "Acme/1", which matches the company's constructor arguments,
        // finds the company already loaded rather than a copy.
        assertSame(acme, pm.getObjectById(pm.newObjectIdInstance
            (Company.class, "Acme/1"), true));

        // extents, with and without subclasses
        assertEquals(Arrays.asList(new String[]{ "Ann 'A'", "Bob" }),
            names(pm.getExtent(Person.class, true)));
        // Without subclasses, the Person extent leaves out Ann, an Employee, and the Employee
        // extent holds only her; names sorts its result, so row order doesn't matter.
        assertEquals(Arrays.asList(new String[]{ "Bob" }),
            names(pm.getExtent(Person.class, false)));
        assertEquals(Arrays.asList(new String[]{ "Ann 'A'" }),
            names(pm.getExtent(Employee.class, false)));

        // a changed field and a changed collection are written; rollback
        // restores the values
        pm.currentTransaction().begin();
        // The salary change and the added nickname are committed; the name change in the next
        // transaction is rolled back, and rollback puts the old name back into the instance.
        ann.setSalary(2.5);
        ann.getNicknames().add("nan");
        pm.currentTransaction().commit();
        pm.currentTransaction().begin();
        ann.setName("Zed");
        pm.currentTransaction().rollback();
        assertEquals("Ann 'A'", ann.getName());
        // A second manager reads Ann fresh: salary 2.5, two nicknames (annie and nan) and the old
        // name show that the commit landed and the rollback wrote nothing.
        PersistenceManagerImpl pm2 = TestDatabases.open(pmf);
        Employee again = (Employee) pm2.getObjectById(annId, true);
        assertEquals(2.5, again.getSalary(), 0);
        assertEquals(2, again.getNicknames().size());
        assertEquals("Ann 'A'", again.getName());

        // optimistic transactions: the stale update is refused
        pm.currentTransaction().setOptimistic(true);
        pm2.currentTransaction().setOptimistic(true);
        pm.currentTransaction().begin();
        pm2.currentTransaction().begin();
        ann.setAge(42);
        again.setAge(43);
        // pm commits first, so its age of 42 is written; pm2 loaded Ann before that commit, so its
        // 43 is refused as stale.
        pm.currentTransaction().commit();
        try
        {
            pm2.currentTransaction().commit();
            fail();
        }
        catch (JDOUserException jue)
        {
            // Rolling back ends pm2's failed transaction so pm2 can still be used below.
            pm2.currentTransaction().rollback();
        }

        // outside a transaction: evict, retrieve, refresh
        TestDatabases.execute(conf, "UPDATE PERSONX SET NOTESX = 'loud'");
        // The UPDATE just run has no WHERE, so it changes every row; evict drops the loaded state
        // of again, and retrieve reads it anew, picking up 'loud' and the 42 that pm wrote.
        pm2.evict(again);
        pm2.retrieve(again);
        TestDatabases.execute(conf, "UPDATE PERSONX SET NOTESX = 'later', AGEX = 44");
        // The second UPDATE isn't seen yet, because loaded values stay until refresh, which then
        // reads the age 44.
        assertEquals("loud", again.getNotes());
        assertEquals(42, again.getAge());
        pm2.refresh(again);
        assertEquals(44, again.getAge());

        // delete removes the rows, secondary ones too
        pm.currentTransaction().begin();
        pm.deletePersistent(pm.getObjectById(bobId, true));
        pm.currentTransaction().commit();
        // Zero rows for 'bobby' shows that deleting Bob also removed his rows from the nicknames
        // table.
        assertEquals(0, TestDatabases.count(conf, "PERSON_NICKNAMESX WHERE "
            + "NICKNAMESX = 'bobby'"));
        try
        {
            // A new manager, checking the datastore, can't find the deleted id and throws.
            TestDatabases.open(pmf).getObjectById(bobId, true);
            fail();
        }
        catch (JDOException je)
        {
        }

        // a data cache serves another manager what one committed
        new MemoryStore.MapCache().clear();
        // A new factory is built with the map cache as its data cache; the cache was emptied
        // first, so only what is committed below can be served from it.
        props.setProperty("com.belridex.kodo.DataCacheClass",
            MemoryStore.MapCache.class.getName());
        pmf = (JDBCPersistenceManagerFactory) JDOHelper
            .getPersistenceManagerFactory(props);
        pm = TestDatabases.open(pmf);
        pm.currentTransaction().begin();
        ((Employee) pm.getObjectById(annId, true)).setAge(50);
        pm.currentTransaction().commit();
        // Ann's row is set to age 1 behind the factory's back; the manager opened next still gets
        // 50, which can only come from the data cache filled by the commit.
        TestDatabases.execute(conf, "UPDATE PERSONX SET AGEX = 1");
        assertEquals(50, ((Employee) TestDatabases.open(pmf).getObjectById
            (annId, true)).getAge());
    }

    /**
     * Casts to ExtentImpl to read the whole extent as a list, collects each Person's name and
     * sorts the names, so the result doesn't depend on row order.
     */
    private static List names(javax.jdo.Extent extent)
    {
        List names = new ArrayList();
        for (Iterator itr = ((ExtentImpl) extent).list().iterator();
            itr.hasNext();)
            names.add(((Person) itr.next()).getName());
        java.util.Collections.sort(names);
        return names;
    }
}
