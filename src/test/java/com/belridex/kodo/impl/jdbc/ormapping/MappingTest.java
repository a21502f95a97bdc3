/*
 * Checks which FieldMapping subclass each field of the test model gets, and the tables, columns
 * and keys that result, under two dictionaries and both inheritance layouts. Each test goes
 * through map, which drops the mapping cache and maps the same four classes into a new
 * configuration, so later lookups see only the latest mapping. cm and fm read results back through
 * the static getInstance lookups on class metadata, and names renders columns as name:type so
 * whole tables can be compared as one string.
 */
package com.belridex.kodo.impl.jdbc.ormapping;

import com.belridex.kodo.enhance.TestEnhancer;
import com.belridex.kodo.impl.jdbc.JDBCSimpleConfiguration;
import com.belridex.kodo.impl.jdbc.schema.Column;
import com.belridex.kodo.impl.jdbc.schema.DBDictionary;
import com.belridex.kodo.impl.jdbc.schema.Table;
import com.belridex.kodo.impl.jdbc.schema.dict.HSQLDictionary;
import com.belridex.kodo.impl.jdbc.schema.dict.OracleDictionary;
import com.belridex.kodo.meta.ClassMetaData;
import com.belridex.kodo.test.Company;
import com.belridex.kodo.test.Employee;
import com.belridex.kodo.test.Person;
import com.belridex.kodo.test.Project;

import java.util.Arrays;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The mapping chosen for each field kind, and the tables and columns made.
 */
public class MappingTest
{
    @BeforeClass
    public static void enhance()
    {
        // Runs once before the tests, because the classes must be enhanced before their metadata
        // is read.
        TestEnhancer.enhanceTestModel();
    }

    private static void map(DBDictionary dict, boolean flat)
    {
        JDBCSimpleConfiguration conf = new JDBCSimpleConfiguration(
            new Properties());
        conf.setDictionary(dict);
        conf.setFlatInheritanceMapping(flat);
        // Dropped first so that a second map call in the same test, with another dictionary or
        // layout, yields new mappings instead of the earlier ones.
        Mapping.dropCache();
        // Project is not listed, yet its fields get mappings, which testFieldKinds relies on.
        Mapping.createMappings(new Class[]{ Person.class, Employee.class,
            Company.class, Shelf.class }, conf);
    }

    private static ClassMapping cm(Class cls)
    {
        // Looks up through the class metadata, so it finds whatever the last map call made for
        // cls.
        return ClassMapping.getInstance(ClassMetaData.getInstance(cls));
    }

    private static FieldMapping fm(Class cls, String field)
    {
        return FieldMapping.getInstance(ClassMetaData.getInstance(cls)
            .getField(field));
    }

    private static void assertKind(Class kind, Class cls, String fields)
    {
        // Field names are separated by single spaces; each name is the assertion message, so a
        // failure tells which field got the wrong mapping class.
        String[] names = fields.split(" ");
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], kind, fm(cls, names[i]).getClass());
    }

    private static String names(Column[] cols)
    {
        StringBuffer buf = new StringBuffer();
        // Columns are joined by single spaces with none before the first, e.g. Company's key
        // columns give "BRANCHX:5 NAMEX:11".
        for (int i = 0; i < cols.length; i++)
            buf.append((i == 0) ? "" : " ").append(cols[i].getName())
                .append(':').append(cols[i].getType());
        return buf.toString();
    }

    @Test
    public void testFieldKinds()
    {
        // Flat inheritance with the HSQL dictionary; the kinds expected below are those chosen
        // under it.
        map(new HSQLDictionary(), true);
        assertKind(ValueMapping.class, Person.class,
            "name age retired initial born locale notes");
        assertKind(ValueMapping.class, Employee.class,
            "salary rating badge grade level bonus");
        assertKind(ValueMapping.class, Project.class,
            "title budget share weight priority phase code");
        assertKind(ValueMapping.class, Company.class, "name branch capital");
        assertKind(OneToOneMapping.class, Employee.class, "address company");
        assertKind(CollectionMapping.class, Person.class, "nicknames");
        assertKind(MapMapping.class, Person.class, "phones");
        assertKind(ExplicitBlobMapping.class, Person.class, "photo");
        assertKind(ManyToManyMapping.class, Employee.class, "projects");
        assertKind(OneToManyMapping.class, Company.class, "employees");
        assertKind(NToManyMapMapping.class, Company.class, "projects");
        assertKind(OrderedManyToManyMapping.class, Shelf.class, "books");
        assertKind(OrderedCollectionMapping.class, Shelf.class, "labels");
        assertKind(ClobMapping.class, Shelf.class, "text");
        assertKind(BlobMapping.class, Shelf.class, "thing");
        assertNull(fm(Project.class, "visits"));

        // Oracle writes blobs and clobs through their locators
        map(new OracleDictionary(), true);
        assertKind(ExplicitOracleBlobMapping.class, Person.class, "photo");
        assertKind(OracleBlobMapping.class, Shelf.class, "thing");
        assertKind(OracleClobMapping.class, Shelf.class, "text");
        // A plain string keeps its value mapping; only the blob, clob and explicit blob fields
        // change with the dictionary.
        assertKind(ValueMapping.class, Shelf.class, "code");
    }

    @Test
    public void testTables()
    {
        map(new HSQLDictionary(), true);
        ClassMapping person = cm(Person.class);
        ClassMapping emp = cm(Employee.class);
        // Employee is the only subclass recorded for Person.
        assertEquals(Arrays.asList(new Class[]{ Employee.class }),
            Arrays.asList(person.getSubclasses()));
        // Under flat mapping Employee shares Person's table, so PERSONX holds both classes'
        // columns plus the id, class indicator and lock columns, listed in name order; nicknames
        // and phones are not among them.
        assertSame(person.getTable(), emp.getTable());
        assertEquals("PERSONX", person.getTable().getName());
        assertEquals("ADDRESSX:6 AGEX:5 BADGEX:6 BONUSX:14 BORNX:12 "
            + "COMPANY_BRANCHX:5 COMPANY_NAMEX:11 GRADEX:7 INITIALX:2 "
            + "JDOCLASSX:11 JDOIDX:6 JDOLOCKX:5 LEVELX:1 LOCALEX:16 NAMEX:11 "
            + "NOTESX:11 PHOTOX:8 RATINGX:4 RETIREDX:0 SALARYX:3",
            names(person.getTable().getColumns()));
        // Employee's primary key is the single id column JDOIDX.
        assertEquals("JDOIDX:6", names(emp.getPKColumns()));
        assertTrue(emp.getPKColumns()[0].isPrimaryKey());
        assertEquals("JDOCLASSX", emp.getClassIndicatorColumn().getName());
        assertEquals("JDOLOCKX", emp.getLockColumn().getName());

        Table t = ((SecondaryTable) fm(Person.class, "phones"))
            .getSecondaryTable();
        // The map field gets its own table, named owner_field, holding the owner's id plus a value
        // and a key column.
        assertEquals("PERSON_PHONESX", t.getName());
        assertEquals("JDOIDX:6 PHONESX:11 PHONES_KEYX:11",
            names(t.getColumns()));

        // application identity: the key fields' columns, in the join table
        // and as foreign keys
        assertEquals("BRANCHX:5 NAMEX:11", names(cm(Company.class)
            .getPKColumns()));
        // Under application identity the join table starts with Company's two key columns where a
        // datastore id column would be.
        t = ((SecondaryTable) fm(Company.class, "projects"))
            .getSecondaryTable();
        assertEquals("BRANCHX:5 NAMEX:11 PROJECTSX:6 PROJECTS_KEYX:11",
            names(t.getColumns()));
        // For the one-to-many, the join columns are Company's keys and the related columns are the
        // foreign keys in Employee's table, prefixed with the field name company.
        Relation rel = (Relation) fm(Company.class, "employees");
        assertEquals(Employee.class, rel.getRelationType());
        assertEquals("BRANCHX:5 NAMEX:11", names(rel.getJoinColumns()));
        assertEquals("COMPANY_BRANCHX:5 COMPANY_NAMEX:11",
            names(rel.getRelatedColumns()));

        // names given by extensions are kept
        ClassMapping shelf = cm(Shelf.class);
        // Names, the length 8 and the index come from the package.jdo beside Shelf; the index name
        // joins table and column and ends in I.
        assertEquals("SHELVES", shelf.getTable().getName());
        assertEquals("SHELF_ID:6", names(shelf.getPKColumns()));
        Column code = ((PrimaryTable) fm(Shelf.class, "code")).getColumns()[0];
        assertEquals("SHELF_CODE:13", names(new Column[]{ code }));
        assertEquals(8, code.getLength());
        assertEquals("SHELVES_SHELF_CODEI", code.getIndex().getName());
        // Besides the value and the owner's SHELF_ID, the ordered collection's table holds
        // JDOORDERX.
        assertEquals("JDOORDERX:5 LABELSX:11 SHELF_ID:6", names(
            ((SecondaryTable) fm(Shelf.class, "labels")).getSecondaryTable()
            .getColumns()));

        // vertical inheritance: a table of its own, joined on the pk
        map(new HSQLDictionary(), false);
        // In the vertical layout Employee has two primary tables, its own EMPLOYEEX first and
        // Person's second.
        emp = cm(Employee.class);
        Table[] tables = emp.getPrimaryTables();
        assertEquals(2, tables.length);
        assertSame(cm(Person.class).getTable(), tables[1]);
        assertEquals("EMPLOYEEX", tables[0].getName());
        // EMPLOYEEX holds only Employee's own fields plus JDOIDX, which is its primary key, while
        // the class indicator stays in Person's table.
        assertEquals("BADGEX:6 BONUSX:14 COMPANY_BRANCHX:5 COMPANY_NAMEX:11 "
            + "GRADEX:7 JDOIDX:6 LEVELX:1 RATINGX:4 SALARYX:3",
            names(tables[0].getColumns()));
        assertSame(tables[0], emp.getPKColumns(tables[0])[0].getTable());
        assertSame(tables[1], emp.getClassIndicatorColumn().getTable());
    }
}
