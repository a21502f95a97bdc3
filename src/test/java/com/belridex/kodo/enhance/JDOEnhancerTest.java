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
     * A state manager that records the calls naming a field, answers
     * reads and replacements from its values and keeps what is written
     * or provided there.
     */
    static class SM implements InvocationHandler {
        final List calls = new ArrayList();
        final Map values = new HashMap();
        boolean loaded = false;
        byte flags = PersistenceCapable.LOAD_REQUIRED;

        StateManager proxy() {
            return (StateManager) Proxy.newProxyInstance(getClass().
                getClassLoader(), new Class[]{ StateManager.class }, this);
        }

        public Object invoke(Object proxy, Method m, Object[] args) {
            String name = m.getName();
            Object field = (args.length > 1) ? args[1] : null;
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
            if (name.startsWith("set"))
                values.put(field, args[3]);
            else if (name.startsWith("provided") || name.startsWith("store"))
                values.put(field, args[2]);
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

    private static PersistenceCapable withFlags(PersistenceCapable pc, SM sm,
        byte flags) {
        sm.flags = flags;
        pc.jdoReplaceFlags();
        sm.calls();
        return pc;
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
}
