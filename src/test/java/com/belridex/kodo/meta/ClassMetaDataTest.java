/*
 * Tests that ClassMetaData builds metadata for unenhanced model classes from their .jdo
 * descriptions, and that ObjectIds maps ids back to that metadata. The first test checks caching,
 * identity type, id class, extensions, which fields count as persistent, fetch groups, element,
 * key and null-value settings, and inherited field indexes. The second test loads one broken model
 * class per expected error. For each one, getInstance must throw a JDOException whose message
 * contains the localized text for a given key.
 */
package com.belridex.kodo.meta;

import static org.junit.Assert.*;

import com.belridex.kodo.meta.model.Company;
import com.belridex.kodo.util.ObjectIds;

import java.util.Date;

import javax.jdo.JDOException;

import org.junit.Test;

import serp.util.Localizer;

/**
 * Metadata of classes described in .jdo files, and the checks it
 * undergoes.
 */
public class ClassMetaDataTest {

    private static final String MODEL = "com.belridex.kodo.meta.model.";

    /**
     * Model types are loaded by name because most of them are package-private in the model
     * package.
     */
    private static Class model(String name) throws Exception {
        return Class.forName(MODEL + name);
    }

    @Test
    public void readsMetaDataFromPackageJdo() throws Exception {
        ClassMetaData company = ClassMetaData.getInstance(Company.class);
        // Repeated calls for one class must return the very same cached instance.
        assertSame(company, ClassMetaData.getInstance(Company.class));
        assertFalse(company.isEnhanced());
        assertEquals(ClassMetaData.ID_APPLICATION, company.getIdentityType());
        assertEquals(model("CompanyId"), company.getObjectIdClass());
        assertEquals("COMPANIES", company.getStringExtension("table"));

        // transient, static and persistence-modifier="none" fields are out
        FieldMetaData[] fields = company.getFields();
        String names = "";
        for (int i = 0; i < fields.length; i++)
            names += fields[i].getName() + " ";
        // Names come back in alphabetical order, each followed by a space, so the expected string
        // ends with one; note, hits and count are absent.
        assertEquals("departments employees founded name since ", names);

        FieldMetaData name = company.getField("name");
        assertTrue(name.isPrimaryKey());
        // The primary key field is expected outside the default fetch group, while the int field
        // founded is in it.
        assertFalse(name.isInDefaultFetchGroup());
        assertEquals(40, name.getIntExtension("column-length"));
        assertTrue(company.getField("founded").isInDefaultFetchGroup());
        assertEquals(Date.class, company.getField("since").getType());

        Class employee = model("Employee");
        FieldMetaData emps = company.getField("employees");
        assertEquals(employee, emps.getElementType());
        assertEquals(FieldMetaData.TYPE_FCO, emps.getElementTypeCode());
        assertFalse(emps.isInDefaultFetchGroup());
        FieldMetaData depts = company.getField("departments");
        assertEquals(String.class, depts.getKeyType());
        assertEquals(employee, depts.getElementType());
        // departments is a Map whose keys are Strings and whose values are Employees.
        assertEquals(FieldMetaData.NULL_EXCEPTION, depts.getNullValue());

        ClassMetaData emp = ClassMetaData.getInstance(employee);
        assertEquals(ClassMetaData.ID_DATASTORE, emp.getIdentityType());
        assertFalse(emp.requiresExtent());
        assertEquals(FieldMetaData.TYPE_FCO,
            emp.getField("company").getTypeCode());
        assertTrue(emp.getField("company").isInDefaultFetchGroup());
        assertEquals(long.class, emp.getField("scores").getElementType());

        ClassMetaData mgr = ClassMetaData.getInstance(model("Manager"));
        assertEquals(employee, mgr.getPersistenceCapableSuperclass());
        // Manager sees Employee's three fields before its own, so level has absolute index 3 but
        // declared index 0.
        assertEquals(4, mgr.getFields().length);
        assertEquals(3, mgr.getField("level").getIndex());
        assertEquals(0, mgr.getDeclaredField("level").getDeclaredIndex());

        // A class with no metadata yields null rather than an exception.
        assertNull(ClassMetaData.getInstance(Date.class));

        // ids lead back to the metadata
        Object oid = model("CompanyId").getConstructor(new Class[]{
            String.class }).newInstance(new Object[]{ "acme" });
        assertSame(company, ObjectIds.getMetaData(oid));
        // The copy must be a distinct object whose toString still gives "acme".
        Object copy = ObjectIds.copy(company, oid);
        assertNotSame(oid, copy);
        assertEquals("acme", copy.toString());
        // A datastore id carrying number 7 and type Employee resolves to Employee's cached
        // metadata.
        assertSame(emp, ObjectIds.getMetaData(new ObjectIds.Id(7, employee)));
    }

    @Test
    public void wrongMetaDataGivesLocalizedErrors() throws Exception {
        assertError("NoIdClass", "no-id-class");
        assertError("NoStringId", "str-cons");
        assertError("WrongIdField", "invalid-id");
        assertError("DatastorePk", "bad-pk");
        assertError("AppManager", "id-types");
        assertError("OtherIdSub", "id-classes");
        assertError("UnknownField", "no-field");
        assertError("BadIdentity", "bad-attr");
    }

    /**
     * Most keys take the class as their only argument; no-field, bad-attr and bad-pk take two, as
     * built below. The check uses contains because the thrown message may wrap the localized text.
     */
    private static void assertError(String cls, String key) throws Exception {
        Class type = model(cls);
        Localizer loc = Localizer.forPackage(ClassMetaData.class);
        String msg;
        if ("no-field".equals(key))
            msg = loc.get(key, new Object[]{ "missing", type });
        else if ("bad-attr".equals(key))
            msg = loc.get(key, new Object[]{ "identity-type", "user" });
        else if ("bad-pk".equals(key))
            msg = loc.get(key, new Object[]{ "name", type });
        else
            msg = loc.get(key, type);

        try {
            ClassMetaData.getInstance(type);
            // If getInstance accepts the broken class, the failure names it.
            fail(cls);
        } catch (JDOException je) {
            assertTrue(je.getMessage(), je.getMessage().contains(msg));
        }
    }
}
