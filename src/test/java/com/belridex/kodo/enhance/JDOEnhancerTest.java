package com.belridex.kodo.enhance;

import static org.junit.Assert.*;

import com.belridex.kodo.meta.ClassMetaData;
import com.belridex.kodo.meta.FieldMetaData;
import com.belridex.kodo.test.Address;
import com.belridex.kodo.test.Company;
import com.belridex.kodo.test.Employee;
import com.belridex.kodo.test.Payroll;
import com.belridex.kodo.test.Person;
import com.belridex.kodo.test.Project;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import org.junit.BeforeClass;
import org.junit.Test;

import serp.util.Localizer;

/**
 * The enhancer makes the test model persistence-capable; the enhanced
 * classes work with a state manager as the JDO contract says.
 */
public class JDOEnhancerTest {

    private static final JDOImplHelper HELPER = JDOImplHelper.getInstance();

    @BeforeClass
    public static void enhance() {
        TestEnhancer.enhanceTestModel();
    }

    /**
     * A state manager, or object id field supplier or consumer, that
     * records the calls naming a field, answers reads and replacements
     * from its values and keeps what is written or provided there.
     */
    static class SM implements InvocationHandler {
        final List calls = new ArrayList();
        final Map values = new HashMap();
        boolean loaded = false;
        byte flags = PersistenceCapable.LOAD_REQUIRED;

        StateManager proxy() {
            return (StateManager) proxy(StateManager.class);
        }

        Object proxy(Class type) {
            return Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ type }, this);
        }

        public Object invoke(Object proxy, Method m, Object[] args) {
            String name = m.getName();
            Object field = (args[0] instanceof Integer) ? args[0]
                : (args.length > 1) ? args[1] : null;
            if (field instanceof Integer)
                calls.add(name + " " + field);
            if (name.equals("isLoaded"))
                return Boolean.valueOf(loaded);
            if (name.equals("replacingFlags"))
                return Byte.valueOf(flags);
            if (name.equals("replacingStateManager"))
                return args[1];
            if (name.startsWith("replacing") || name.startsWith("fetch"))
                return values.get(field);
            if (name.startsWith("get"))
                return values.containsKey(field) ? values.get(field) : args[2];
            if (name.startsWith("set") || name.startsWith("provided")
                || name.startsWith("store"))
                values.put(field, args[args.length - 1]);
            return null;
        }

        String calls() {
            String str = calls.toString();
            calls.clear();
            return str;
        }
    }

    private static PersistenceCapable newInstance(Class type, SM sm) {
        return HELPER.newInstance(type, sm.proxy());
    }

    private static void setFlags(PersistenceCapable pc, SM sm, byte flags) {
        sm.flags = flags;
        pc.jdoReplaceFlags();
    }

    @Test
    public void enhancedModelWorksThroughStateManager() throws Exception {
        // registered by the static initializer, fields in name order
        assertTrue(HELPER.getRegisteredClasses().containsAll(Arrays.asList(
            new Class[]{ Person.class, Employee.class, Address.class,
            Company.class, Project.class })));
        assertEquals("[address, age, born, initial, locale, name, nicknames,"
            + " notes, phones, photo, retired]",
            Arrays.asList(HELPER.getFieldNames(Person.class)).toString());
        assertSame(Person.class,
            HELPER.getPersistenceCapableSuperclass(Employee.class));
        assertTrue(ClassMetaData.getInstance(Employee.class).isEnhanced());

        // jdoNewInstance, jdoReplaceFields on inherited and own fields
        SM sm = new SM();
        PersistenceCapable pc = newInstance(Employee.class, sm);
        Employee emp = (Employee) pc;
        sm.values.put(Integer.valueOf(5), "Ann");
        sm.values.put(Integer.valueOf(11), Long.valueOf(7));
        pc.jdoReplaceFields(new int[]{ 5, 11 });
        assertEquals("[replacingStringField 5, replacingLongField 11]",
            sm.calls());

        // reads ask the state manager whether the field is loaded
        sm.loaded = true;
        assertEquals("Ann #7", emp.toString());
        assertEquals("[isLoaded 5, isLoaded 11]", sm.calls());
        sm.loaded = false;
        sm.values.put(Integer.valueOf(5), "Bob");
        assertEquals("Bob", emp.getName());
        assertEquals("[isLoaded 5, getStringField 5]", sm.calls());

        // writes, here from a class without metadata, go to it too
        Payroll.raise(emp, 100);
        assertEquals("[isLoaded 18, getDoubleField 18, setDoubleField 18]",
            sm.calls());
        assertEquals(Double.valueOf(100), sm.values.get(Integer.valueOf(18)));

        // jdoProvideFields hands the fields' values
        sm.values.clear();
        pc.jdoProvideFields(new int[]{ 5, 11 });
        assertEquals("Ann", sm.values.get(Integer.valueOf(5)));
        assertEquals(Long.valueOf(7), sm.values.get(Integer.valueOf(11)));
    }

    @Test
    public void enhanceRefusesWithoutLicenseKey() throws Exception {
        File file = new File(Address.class.getResource("Address.class").
            toURI());
        byte[] bytes = Files.readAllBytes(file.toPath());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            JDOEnhancer.enhance(file.getPath(), new PrintStream(out), null,
                getClass().getClassLoader(), true);
            fail();
        } catch (JDOFatalInternalException e) {
            assertTrue(e.getMessage(), e.getMessage().contains
                ("No license key found"));
        }
        assertEquals(0, out.size());
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(file.toPath())));
    }

    @Test
    public void readsAndWritesAreMediatedByFieldFlags() {
        SM sm = new SM();
        Person p = new Person("Ann");
        PersistenceCapable pc = (PersistenceCapable) p;
        pc.jdoReplaceStateManager(sm.proxy());

        // default fetch group (name 5, age 1): checked against the flags
        sm.loaded = true;
        assertEquals("Ann", p.getName());
        assertEquals("[isLoaded 5]", sm.calls());
        setFlags(pc, sm, PersistenceCapable.READ_OK);
        p.getName();
        p.setAge(3);
        assertEquals("[setIntField 1]", sm.calls());
        setFlags(pc, sm, PersistenceCapable.READ_WRITE_OK);
        p.setAge(4);
        assertEquals(4, p.getAge());
        assertEquals("[]", sm.calls());

        // outside it (notes 7): always mediated
        p.getNotes();
        p.setNotes("x");
        assertEquals("[isLoaded 7, setStringField 7]", sm.calls());

        // transactional (visits 6): reads direct, writes checked
        Project proj = new Project();
        pc = (PersistenceCapable) proj;
        pc.jdoReplaceStateManager(sm.proxy());
        proj.setVisits(2);
        proj.getVisits();
        assertEquals("[setIntField 6]", sm.calls());
        setFlags(pc, sm, PersistenceCapable.READ_WRITE_OK);
        proj.setVisits(3);
        assertEquals(3, proj.getVisits());
        assertEquals("[]", sm.calls());
    }

    @Test
    public void inheritedFieldsAreNumberedAfterTheSuperclass() {
        ClassMetaData meta = ClassMetaData.getInstance(Employee.class);
        assertEquals(5, meta.getField("name").getIndex());
        assertEquals(11, meta.getField("badge").getIndex());
        assertEquals(18, meta.getField("salary").getIndex());

        SM sm = new SM();
        StateManager proxy = sm.proxy();
        PersistenceCapable pc = HELPER.newInstance(Employee.class, proxy);
        sm.values.put(Integer.valueOf(5), "Ann");
        sm.values.put(Integer.valueOf(18), Double.valueOf(2.5));
        pc.jdoReplaceField(5);
        pc.jdoReplaceField(18);
        assertEquals("[replacingStringField 5, replacingDoubleField 18]",
            sm.calls());

        PersistenceCapable copy = HELPER.newInstance(Employee.class, proxy);
        copy.jdoCopyFields(pc, new int[]{ 5, 18 });
        sm.loaded = true;
        assertEquals("Ann", ((Employee) copy).getName());
        assertEquals(2.5, ((Employee) copy).getSalary(), 0);

        try {
            pc.jdoReplaceField(19);
            fail();
        } catch (IllegalArgumentException e) {
        }
        try {
            copy.jdoCopyFields(newInstance(Employee.class, sm), new int[]{ 5 });
            fail();
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void applicationIdentityKeysAreCopied() {
        PersistenceCapable pc = (PersistenceCapable) new Company("acme", 2);
        Object oid = pc.jdoNewObjectIdInstance();
        pc.jdoCopyKeyFieldsToObjectId(oid);
        assertEquals("acme/2", oid.toString());
        assertEquals(oid, HELPER.newObjectIdInstance(Company.class, "acme/2"));

        // keys (branch 0, name 3) come from the id, read without mediation
        SM sm = new SM();
        Company copy = (Company) HELPER.newInstance(Company.class,
            sm.proxy(), oid);
        assertEquals("acme", copy.getName());
        assertEquals(2, copy.getBranch());
        assertEquals("[]", sm.calls());

        // and go to a consumer and come from a supplier by field number
        HELPER.copyKeyFieldsFromObjectId(Company.class,
            (PersistenceCapable.ObjectIdFieldConsumer) sm.proxy
            (PersistenceCapable.ObjectIdFieldConsumer.class), oid);
        assertEquals("[storeIntField 0, storeStringField 3]", sm.calls());
        sm.values.put(Integer.valueOf(3), "beta");
        HELPER.copyKeyFieldsToObjectId(Company.class,
            (PersistenceCapable.ObjectIdFieldSupplier) sm.proxy
            (PersistenceCapable.ObjectIdFieldSupplier.class), oid);
        assertEquals("beta/2", oid.toString());

        // datastore identity has no id class
        assertNull(HELPER.newObjectIdInstance(Person.class));
    }

    @Test
    public void registersFieldsAndLeavesEnhancedClasses() throws Exception {
        FieldMetaData[] fields = ClassMetaData.getInstance(Person.class).
            getFields();
        Class[] types = HELPER.getFieldTypes(Person.class);
        byte[] flags = HELPER.getFieldFlags(Person.class);
        for (int i = 0; i < fields.length; i++) {
            assertEquals(fields[i].getType(), types[i]);
            assertEquals(fields[i].getFieldFlag(), flags[i]);
        }
        assertEquals(int.class, types[1]);
        assertEquals(PersistenceCapable.CHECK_READ
            | PersistenceCapable.CHECK_WRITE | PersistenceCapable.SERIALIZABLE,
            flags[5]);
        assertEquals(PersistenceCapable.MEDIATE_READ
            | PersistenceCapable.MEDIATE_WRITE
            | PersistenceCapable.SERIALIZABLE, flags[7]);
        assertEquals(PersistenceCapable.MEDIATE_WRITE
            | PersistenceCapable.SERIALIZABLE,
            HELPER.getFieldFlags(Company.class)[3]);
        assertEquals(PersistenceCapable.CHECK_WRITE
            | PersistenceCapable.SERIALIZABLE,
            HELPER.getFieldFlags(Project.class)[6]);
        assertNull(HELPER.getPersistenceCapableSuperclass(Person.class));

        // enhanced and metadata-less classes are reported and left
        Localizer loc = Localizer.forPackage(JDOEnhancer.class);
        assertLeft("Person", loc.get("enhanced-already",
            Person.class.getName()));
        assertLeft("CompanyId", loc.get("no-meta",
            "com.belridex.kodo.test.CompanyId"));
    }

    private void assertLeft(String cls, String msg) throws Exception {
        File file = new File(Person.class.getResource(cls + ".class").
            toURI());
        byte[] bytes = Files.readAllBytes(file.toPath());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TestEnhancer.run(file.getPath(), new PrintStream(out, true),
            getClass().getClassLoader());
        assertEquals(msg, out.toString().trim());
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(file.toPath())));
    }
}
