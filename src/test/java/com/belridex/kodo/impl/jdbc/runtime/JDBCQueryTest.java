/*
 * Runs JDOQL queries through the JDBC store on HSQLDB and two server databases, and compares the
 * names of the instances found. Each database test calls open, which makes the schema, stores a
 * small fixed model and keeps the manager in pm; jobs and rules then share that manager. Most
 * checks go through run, which executes a query once in the database and once over candidates
 * copied from the extent, and asserts that both give the same sorted names. The other two tests
 * cover lazy batched results and their closing, and a query method that fails until a filter
 * listener is registered.
 */
package com.belridex.kodo.impl.jdbc.runtime;

import com.belridex.kodo.enhance.TestEnhancer;
import com.belridex.kodo.impl.jdbc.JDBCPersistenceManagerFactory;
import com.belridex.kodo.impl.jdbc.JDBCSimpleConfiguration;
import com.belridex.kodo.impl.jdbc.TestDatabases;
import com.belridex.kodo.query.extensions.ExtensionHelper;
import com.belridex.kodo.runtime.PersistenceManagerImpl;
import com.belridex.kodo.runtime.QueryTest;
import com.belridex.kodo.runtime.ResultList;
import com.belridex.kodo.test.Address;
import com.belridex.kodo.test.Company;
import com.belridex.kodo.test.Employee;
import com.belridex.kodo.test.Person;
import com.belridex.kodo.test.Project;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOHelper;
import javax.jdo.JDOUserException;
import javax.jdo.Query;

import org.junit.BeforeClass;
import org.junit.Test;

import serp.util.Strings;

import static org.junit.Assert.*;

/**
 * JDOQL in the database: queries over extents of the JDBC store run as SQL
 * on HSQLDB, PostgreSQL and MariaDB (persistence managers past the licence
 * check, TestDatabases), and answer as the same query in memory does.
 */
public class JDBCQueryTest
{
    /**
     * Set by open and used by every helper after it; each test replaces it.
     */
    private PersistenceManagerImpl pm;

    @BeforeClass
    public static void enhance()
    {
        // Runs once, since instances of the model are made only after enhancement.
        TestEnhancer.enhanceTestModel();
    }

    @Test
    public void testHSQL()
        throws Exception
    {
        // Each HSQLDB test uses a database name of its own (query, batches, errors), so their rows
        // do not mix.
        open(TestDatabases.hsql("query"));
        jobs();
        rules();
    }

    @Test
    public void testPostgres()
        throws Exception
    {
        open(TestDatabases.server("postgres"));
        jobs();
        rules();
    }

    @Test
    public void testMariaDB()
        throws Exception
    {
        open(TestDatabases.server("mariadb"));
        jobs();
        rules();
    }

    /**
     * Make the schema and the model: Acme with Ann, Bob and Cid, Beta with
     * Dan, Gamma with none, and Pat, who is no employee.
     */
    private void open(Properties props)
        throws Exception
    {
        TestDatabases.newSchema(new JDBCSimpleConfiguration(props),
            TestDatabases.MODEL);
        // Optimistic is turned off before the factory is made from props, so its managers use
        // datastore transactions.
        props.setProperty("javax.jdo.option.Optimistic", "false");
        pm = TestDatabases.open((JDBCPersistenceManagerFactory) JDOHelper
            .getPersistenceManagerFactory(props));
        pm.currentTransaction().begin();
        Company acme = new Company("Acme", 1);
        Company beta = new Company("Beta", 2);
        // Ann and Cid get cities, Oslo and Bergen; Bob and Dan have no address, which the null
        // navigation checks rely on.
        acme.hire((Employee) employee("Ann", 41, 900, "Oslo", "annie"));
        acme.hire((Employee) employee("Bob", 30, 400, null, "b_b"));
        acme.hire((Employee) employee("Cid", 52, 1500, "Bergen", "bob"));
        beta.hire((Employee) employee("Dan", 25, 1200, null, null));
        Person pat = new Person("Pat");
        pat.setAge(60);
        // Persisting the companies reaches their employees; Gamma has none, and Pat, aged 60, is a
        // Person only.
        pm.makePersistentAll(new Object[]{ acme, beta, new Company("Gamma",
            3), pat });
        pm.currentTransaction().commit();
    }

    private static Object employee(String name, int age, double salary,
        String city, String nick)
    {
        Employee emp = new Employee(name, age);
        emp.setAge(age);
        emp.setSalary(salary);
        // Notes are the lowercased name, e.g. ann, which the != check in rules matches against.
        emp.setNotes(name.toLowerCase());
        // Only Bob, at 400, earns under 500 and gets a bonus of 10; the cast query in jobs depends
        // on that.
        if (salary < 500)
            emp.setBonus(new BigDecimal("10"));
        if (city != null)
        {
            emp.setAddress(new Address());
            emp.getAddress().setCity(city);
        }
        if (nick != null)
            emp.getNicknames().add(nick);
        // Only Ann gets a project, titled X.
        if (name.equals("Ann"))
            emp.getProjects().add(new Project("X"));
        return emp;
    }

    private void jobs()
    {
        // a filter with parameters, navigating a relation, ordered
        Query q = pm.newQuery(Employee.class,
            "salary > min && company.name == co");
        q.declareParameters("double min, String co");
        q.setOrdering("salary descending");
        // Acme employees over 500 are Ann at 900 and Cid at 1500, with Bob's 400 excluded;
        // descending gives Cid Ann, and the database run returns a ResultList.
        Object res = q.execute(new Double(500), "Acme");
        assertTrue(res instanceof ResultList);
        assertEquals("Cid Ann", names(res));
        q.setOrdering("salary ascending");
        assertEquals("Ann Cid", names(q.execute(new Double(500), "Acme")));
        q = pm.newQuery(Person.class);
        q.setOrdering("address.city ascending, name descending");
        // Null cities sort first here, so Pat, Dan and Bob come first by name descending, then
        // Bergen's Cid before Oslo's Ann.
        assertEquals("Pat Dan Bob Cid Ann", names(q.execute()));

        // the same over a candidate collection, in memory
        q = pm.newQuery(Employee.class, "salary > min && company.name == co");
        q.declareParameters("double min, String co");
        q.setOrdering("salary ascending");
        // With candidates set, the query runs in memory, giving a plain collection with the same
        // answer.
        q.setCandidates(extent(Employee.class));
        res = q.execute(new Double(500), "Acme");
        assertFalse(res instanceof ResultList);
        assertEquals("Ann Cid", names(res));

        // navigation; variables over a one-to-many, a many-to-many and
        // values
        assertEquals("Ann", run(Person.class, "address.city == \"Oslo\"",
            null, null, null));
        String filter = "employees.contains(e) && e.salary > 1000 "
            + "&& e.age > min";
        // With min 20, Acme matches through Cid (1500, 52) and Beta through Dan (1200, 25); with
        // min 50 only Cid qualifies, so only Acme is left.
        assertEquals("Acme Beta", run(Company.class, filter, "Employee e",
            "int min", new Integer(20)));
        assertEquals("Acme", run(Company.class, filter, "Employee e",
            "int min", new Integer(50)));
        assertEquals("Ann", run(Employee.class, "projects.contains(p) "
            + "&& p.title == \"X\"", "Project p", null, null));
        assertEquals("Ann", run(Person.class, "nicknames.contains(n) "
            + "&& n.startsWith(\"an\")", "String n", null, null));

        // an import for a parameter's type; a cast, false for a Person
        q = pm.newQuery(Person.class,
            "((Employee) this).bonus >= least || name == \"Pat\"");
        q.declareImports("import java.math.BigDecimal");
        q.declareParameters("BigDecimal least");
        q.setOrdering("name descending");
        // Bob's bonus of 10 is at least 5, the others' bonus is unset, and Pat fails the cast side
        // but matches by name; descending gives Pat Bob.
        assertEquals("Pat Bob", names(q.execute(new BigDecimal(5))));

        // dirty instances of the transaction are seen unless IgnoreCache
        pm.currentTransaction().begin();
        Employee bob = (Employee) ((List) pm.newQuery(Employee.class,
            "name == \"Bob\"").execute()).get(0);
        // The raise to 2000 exists only in memory, so the next query runs in memory and lists Bob.
        bob.setSalary(2000);
        q = pm.newQuery(Employee.class, "salary > 1000");
        q.setOrdering("name ascending");
        res = q.execute();
        assertFalse(res instanceof ResultList);
        assertEquals("Bob Cid Dan", names(res));
        // With IgnoreCache the database answers, where Bob still has 400; the rollback then
        // discards the raise for the later checks.
        q.setIgnoreCache(true);
        assertEquals("Cid Dan", names(q.execute()));
        pm.currentTransaction().rollback();
    }

    /**
     * Where SQL's rules differ from JDOQL's.
     */
    private void rules()
    {
        // navigation through a null relation is false, also negated; a
        // null column is != a value
        assertEquals("Bob Cid Dan Pat", run(Person.class,
            "!(address.city == \"Oslo\")", null, null, null));
        // Ann matches by city and Pat by age 60; Cid at 52 does not exceed 55.
        assertEquals("Ann Pat", run(Person.class,
            "address.city == \"Oslo\" || age > 55", null, null, null));
        // Only Ann's notes equal "ann", so every other person is listed, Pat included.
        assertEquals("Bob Cid Dan Pat", run(Person.class,
            "notes != \"ann\"", null, null, null));

        // a variable: some one element meets all its conditions
        assertEquals("Beta", run(Company.class, "employees.contains(e) "
            + "&& e.salary > 1000 && e.age < 30", "Employee e", null, null));
        // Negated, only Gamma remains, since it has no employee at all, while Acme and Beta each
        // have one earning over 1000.
        assertEquals("Gamma", run(Company.class, "!(employees.contains(e) "
            + "&& e.salary > 1000)", "Employee e", null, null));

        // numbers are promoted as in Java; integral division truncates
        assertEquals("Ann Cid Pat", run(Person.class, "age >= least", null,
            "double least", new Double(40.5)));
        // Ann's 41 / 2 truncates to 20 and 900 * 2 is 1800; Cid's 52 / 2 is 26.
        assertEquals("Ann", run(Employee.class,
            "age / 2 == 20 && salary * 2 == 1800", null, null, null));

        // startsWith escapes the wildcards of its argument
        assertEquals("Bob", run(Person.class, "nicknames.contains(n) "
            + "&& n.startsWith(\"b_\")", "String n", null, null));
    }

    @Test
    public void testLargeResultsComeInBatchesAndClose()
        throws Exception
    {
        Properties props = TestDatabases.hsql("batches");
        // With a threshold of 5 and a batch size of 4, thirty matches come back as a lazy list.
        props.setProperty("com.belridex.kodo.DefaultFetchThreshold", "5");
        props.setProperty("com.belridex.kodo.DefaultFetchBatchSize", "4");
        open(props);
        pm.currentTransaction().begin();
        for (int i = 0; i < 30; i++)
            pm.makePersistent(new Project("p" + i));
        pm.currentTransaction().commit();

        // Project X from open does not start with p, so exactly the 30 new projects match.
        Query q = pm.newQuery(Project.class, "title.startsWith(\"p\")");
        LazyResultList res = (LazyResultList) q.execute();
        assertEquals(30, res.size());
        assertEquals(0, res.getInstantiatedCount());
        // The size is known with nothing loaded; reading index 10 instantiates one batch of 4.
        res.get(10);
        assertEquals(4, res.getInstantiatedCount());
        // A second open result, so closeAll can be shown to close it too.
        ResultList other = (ResultList) q.execute();

        q.close(res);
        assertTrue(res.isClosed());
        try
        {
            // A closed result refuses access with a fatal user exception.
            res.get(0);
            fail();
        }
        catch (JDOFatalUserException jfue)
        {
        }
        q.closeAll();
        assertTrue(other.isClosed());
    }

    @Test
    public void testErrorsAndFilterListeners()
        throws Exception
    {
        open(TestDatabases.hsql("errors"));

        // a listener answers in SQL for its method
        Query q = pm.newQuery(Employee.class,
            "name.initialIs('B') || name.initialIs('C')");
        // Unregistered, initialIs makes execution fail with a message naming the method.
        assertTrue(error(q).indexOf("\"initialIs\"") != -1);
        ExtensionHelper.registerListener(q, new QueryTest.InitialIs());
        q.setOrdering("name ascending");
        // Once the listener is registered the query runs in the database, returning a ResultList
        // with Bob and Cid.
        Object res = q.execute();
        assertTrue(res instanceof ResultList);
        assertEquals("Bob Cid", names(res));
    }

    /**
     * Run the query over the extent in the database, then over the
     * extent's instances in memory; return the names found, sorted, which
     * both give.
     */
    private String run(Class type, String filter, String vars,
        String params, Object arg)
    {
        Query q = pm.newQuery(type, filter);
        q.declareVariables(vars);
        q.declareParameters(params);
        Object[] args = (arg == null) ? null : new Object[]{ arg };
        Object res = q.executeWithArray(args);
        // The first run goes to the database, which a ResultList confirms.
        assertTrue(res instanceof ResultList);
        // Sorted because neither run is ordered; the in-memory run over the extent copy must give
        // the same names.
        String sql = sort(names(res));
        q.setCandidates(extent(type));
        assertEquals(sql, sort(names(q.executeWithArray(args))));
        return sql;
    }

    private Collection extent(Class type)
    {
        // Copies the extent, subclasses included, into a list so it can serve as query candidates.
        List list = new ArrayList();
        for (Iterator itr = pm.getExtent(type, true).iterator();
            itr.hasNext();)
            list.add(itr.next());
        return list;
    }

    private static String names(Object res)
    {
        StringBuffer buf = new StringBuffer();
        for (Iterator itr = ((Collection) res).iterator(); itr.hasNext();)
        {
            Object obj = itr.next();
            // Each result is a Company or a Person; names are joined by spaces and the trailing
            // one is trimmed.
            buf.append((obj instanceof Company) ? ((Company) obj).getName()
                : ((Person) obj).getName()).append(' ');
        }
        return buf.toString().trim();
    }

    private static String sort(String names)
    {
        // Splits on single spaces, sorts, and joins back with single spaces.
        List list = new ArrayList(java.util.Arrays.asList(names.split(" ")));
        Collections.sort(list);
        return Strings.join(list.toArray(), " ");
    }

    private static String error(Query q)
    {
        try
        {
            q.execute();
            fail();
            return null;
        }
        catch (JDOUserException jue)
        {
            // The user exception's message is returned so callers can look for text in it.
            return jue.getMessage();
        }
    }
}
