/*
 * Runs JDOQL through PersistenceManagerImpl against data that setUp stores: company Acme with
 * employees Ann (41, 900), Bob (30, 400, bonus 10) and Cid (52, 1500), and the person Pat (60).
 * setUp then closes and reopens the manager, so each test starts with no transaction active and
 * nothing loaded. Queries over candidate lists built by extent are evaluated in memory; queries
 * over a class alone need dirty instances in the transaction. names and error turn results and
 * failures into strings to compare, and InitialIs supplies the initialIs method of
 * filterListenersAnswerForTheirMethods.
 */
package com.belridex.kodo.runtime;

import static org.junit.Assert.*;

import com.belridex.kodo.query.FilterListener;
import com.belridex.kodo.query.extensions.ExtensionHelper;
import com.belridex.kodo.test.Company;
import com.belridex.kodo.test.Employee;
import com.belridex.kodo.test.Person;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.JDOUserException;
import javax.jdo.Query;

import org.junit.Before;
import org.junit.Test;

/**
 * JDOQL queries through PersistenceManagerImpl over the in-memory store,
 * evaluated in memory: over candidate collections, and over extents while
 * the transaction holds dirty instances.
 */
public class QueryTest {

    private MemoryStore.Factory db;
    private PersistenceManagerImpl pm;

    /**
     * A filter listener named in the QueryFilterListeners setting:
     * <code>str.initialIs(c)</code>; also in SQL (JDBCQueryTest).
     */
    public static class InitialIs implements FilterListener {
        /**
         * The method name a filter uses to reach this listener, as in name.initialIs('B').
         */
        public String getTag() {
            return "initialIs";
        }

        /**
         * True when the target string's first character equals the Character argument; "Bob" with
         * 'B' gives TRUE, and the target must not be empty.
         */
        public Object evaluate(Object target, Object[] args) {
            return Boolean.valueOf(((String) target).charAt(0)
                == ((Character) args[0]).charValue());
        }

        /**
         * Only the first argument is used: target "t.NAME" with "'A'" gives "SUBSTRING(t.NAME, 1,
         * 1) = 'A'".
         */
        public String toSQL(String target, String[] args) {
            return "SUBSTRING(" + target + ", 1, 1) = " + args[0];
        }
    }

    @Before
    public void setUp() {
        db = new MemoryStore.Factory();
        pm = db.open();
        pm.currentTransaction().begin();
        Company acme = new Company("Acme", 1);
        // hire also sets each employee's company, which the company.name filter relies on; every
        // badge is 0.
        acme.hire((Employee) employee("Ann", 41, 900, null));
        acme.hire((Employee) employee("Bob", 30, 400, new BigDecimal("10")));
        acme.hire((Employee) employee("Cid", 52, 1500, null));
        pm.makePersistent(acme);
        Person pat = new Person("Pat");
        pat.setAge(60);
        pm.makePersistent(pat);
        pm.currentTransaction().commit();
        // Reopening leaves the new manager without the instances persisted here.
        pm.close();
        pm = db.open();
    }

    private static Object employee(String name, int age, double salary,
        BigDecimal bonus) {
        Employee emp = new Employee(name, 0);
        emp.setAge(age);
        emp.setSalary(salary);
        emp.setBonus(bonus);
        // Notes are the lowercased name, so only Bob's "bob" ends with "b".
        emp.setNotes(name.toLowerCase());
        return emp;
    }

    /**
     * Copies the extent, subclasses included, into a list for use as a query's candidates.
     */
    private List extent(Class type) {
        List list = new ArrayList();
        for (Iterator itr = pm.getExtent(type, true).iterator();
            itr.hasNext();)
            list.add(itr.next());
        return list;
    }

    /**
     * Joins result names with spaces; an empty result gives "".
     */
    private static String names(Object result) {
        StringBuffer buf = new StringBuffer();
        for (Iterator itr = ((Collection) result).iterator(); itr.hasNext();)
            buf.append(((Person) itr.next()).getName()).append(' ');
        return buf.toString().trim();
    }

    /**
     * Returns the message of the JDOUserException the execution must throw.
     */
    private static String error(Query q, Object[] params) {
        try {
            q.executeWithArray(params);
            fail();
            return null;
        } catch (JDOUserException jue) {
            return jue.getMessage();
        }
    }

    @Test
    public void filtersCandidateCollections() {
        List emps = extent(Employee.class);
        Query q = pm.newQuery(Employee.class, emps);
        q.declareParameters("double min, String co");
        // With min 500 and co "Acme": Ann 900 and Cid 1500 pass, Bob 400 does not; descending
        // salary gives "Cid Ann".
        q.setFilter("salary > min && company.name == co");
        q.setOrdering("salary descending");
        assertEquals("Cid Ann", names(q.execute(new Double(500), "Acme")));
        assertEquals("", names(q.execute(new Double(500), "Other")));

        // fields outside the default fetch group load as they are read
        q = pm.newQuery(Employee.class, emps, "notes.endsWith(\"b\") "
            + "|| age > 50");
        // Bob passes by notes "bob", Cid by age 52; ascending age 30 then 52.
        q.setOrdering("age ascending");
        assertEquals("Bob Cid", names(q.execute()));

        // a variable: some employee meets both conditions
        q = pm.newQuery(Company.class, extent(Company.class));
        q.declareVariables("Employee e");
        // With min 50 Cid (salary 1500, age 52) satisfies the variable, so 1 company; with min 60
        // none does, so 0.
        q.setFilter("employees.contains(e) && e.salary > 1000 && e.age > min");
        q.declareParameters("int min");
        assertEquals(1, ((Collection) q.execute(new Integer(50))).size());
        assertEquals(0, ((Collection) q.execute(new Integer(60))).size());

        // an import for a parameter's type; a cast, false for a Person
        q = pm.newQuery(Person.class, extent(Person.class));
        q.declareParameters("BigDecimal least");
        // Pat matches by name though the cast is false for a Person; of the employees only Bob's
        // bonus 10 reaches 5, the other bonuses being null. Until the import is declared, the
        // error quotes "BigDecimal".
        q.setFilter("((Employee) this).bonus >= least || name == \"Pat\"");
        q.setOrdering("name descending");
        assertTrue(error(q, new Object[]{ new BigDecimal(5) })
            .indexOf("\"BigDecimal\"") != -1);
        q.declareImports("import java.math.BigDecimal");
        assertEquals("Pat Bob", names(q.execute(new BigDecimal(5))));
    }

    @Test
    public void seesDirtyInstancesOfTheTransaction() {
        pm.currentTransaction().begin();
        // A query over the Employee class itself, with no candidate collection.
        Query q = pm.newQuery(Employee.class, "salary > 1000");
        q.setOrdering("name ascending");

        // nothing dirty: the store would answer, and this one cannot
        try {
            q.execute();
            fail();
        } catch (JDOUnsupportedOptionException juoe) {
        }

        // Ann is loaded through a candidate query and raised to 2000, and Dan (1200) is persisted;
        // with these dirty instances the extent query runs in memory and gives Ann 2000, Cid 1500
        // and Dan 1200 by name.
        Employee ann = (Employee) ((List) pm.newQuery(Employee.class,
            extent(Employee.class), "name == \"Ann\"").execute()).get(0);
        ann.setSalary(2000);
        pm.makePersistent(employee("Dan", 20, 1200, null));
        assertEquals("Ann Cid Dan", names(q.execute()));

        // Ignoring the cache sends the query back to the store, which refuses it again.
        q.setIgnoreCache(true);
        try {
            q.execute();
            fail();
        } catch (JDOUnsupportedOptionException juoe) {
        }
    }

    @Test
    public void errorsAreLocalized() {
        Query q = pm.newQuery(Employee.class, extent(Employee.class));
        q.declareParameters("double min");
        q.setFilter("salary > min");
        // A declared parameter with no value gives exactly this localized message.
        assertEquals("The parameter \"min\" has no value.", error(q, null));
    }

    @Test
    public void filterListenersAnswerForTheirMethods() {
        // Until a listener is registered, the unknown method is reported with its name in quotes.
        Query q = pm.newQuery(Employee.class, extent(Employee.class),
            "name.initialIs('B') || name.initialIs('C')");
        assertTrue(error(q, null).indexOf("\"initialIs\"") != -1);

        ExtensionHelper.registerListener(q, new InitialIs());
        q.setOrdering("name ascending");
        assertEquals("Bob Cid", names(q.execute()));

        // listeners named in the configuration, when enabled
        pm.close();
        db.getConfiguration().setQueryFilterListeners(" " + InitialIs.class
            .getName() + ",");
        pm = db.open();
        q = pm.newQuery(Employee.class, extent(Employee.class),
            "name.initialIs('A')");
        assertTrue(error(q, null).indexOf("\"initialIs\"") != -1);
        db.getConfiguration().setEnableQueryExtensions(true);
        q = pm.newQuery(Employee.class, extent(Employee.class),
            "name.initialIs('A')");
        assertEquals("Ann", names(q.execute()));
    }
}
