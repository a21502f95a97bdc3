package com.belridex.kodo.impl.jdbc.ormapping;

import com.belridex.kodo.enhance.TestEnhancer;
import com.belridex.kodo.impl.jdbc.JDBCSimpleConfiguration;
import com.belridex.kodo.impl.jdbc.datasource.ConnectionImpl;
import com.belridex.kodo.impl.jdbc.schema.Column;
import com.belridex.kodo.impl.jdbc.schema.DBDictionary;
import com.belridex.kodo.impl.jdbc.schema.DBMetaData;
import com.belridex.kodo.impl.jdbc.schema.Table;
import com.belridex.kodo.impl.jdbc.schema.dict.HSQLDictionary;
import com.belridex.kodo.impl.jdbc.schema.dict.OracleDictionary;
import com.belridex.kodo.impl.jdbc.sql.Delete;
import com.belridex.kodo.impl.jdbc.sql.Insert;
import com.belridex.kodo.impl.jdbc.sql.Select;
import com.belridex.kodo.meta.ClassMetaData;
import com.belridex.kodo.test.Address;
import com.belridex.kodo.test.Company;
import com.belridex.kodo.test.CompanyId;
import com.belridex.kodo.test.Employee;
import com.belridex.kodo.test.Person;
import com.belridex.kodo.test.Project;
import com.belridex.kodo.util.ObjectIds;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The mapping chosen for each field kind, the tables and columns made, and
 * a row with secondary rows stored, loaded and deleted through the
 * mappings as the store will (HSQLDB).
 */
public class MappingTest
{
    @BeforeClass
    public static void enhance()
    {
        TestEnhancer.enhanceTestModel();
    }

    private static void map(DBDictionary dict, boolean flat)
    {
        JDBCSimpleConfiguration conf = new JDBCSimpleConfiguration(
            new Properties());
        conf.setDictionary(dict);
        conf.setFlatInheritanceMapping(flat);
        Mapping.dropCache();
        Mapping.createMappings(new Class[]{ Person.class, Employee.class,
            Company.class, Shelf.class }, conf);
    }

    private static ClassMapping cm(Class cls)
    {
        return ClassMapping.getInstance(ClassMetaData.getInstance(cls));
    }

    private static FieldMapping fm(Class cls, String field)
    {
        return FieldMapping.getInstance(ClassMetaData.getInstance(cls)
            .getField(field));
    }

    private static void assertKind(Class kind, Class cls, String fields)
    {
        String[] names = fields.split(" ");
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], kind, fm(cls, names[i]).getClass());
    }

    private static String names(Column[] cols)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < cols.length; i++)
            buf.append((i == 0) ? "" : " ").append(cols[i].getName())
                .append(':').append(cols[i].getType());
        return buf.toString();
    }

    @Test
    public void testFieldKinds()
    {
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
        assertKind(ValueMapping.class, Shelf.class, "code");
    }

    @Test
    public void testTables()
    {
        map(new HSQLDictionary(), true);
        ClassMapping person = cm(Person.class);
        ClassMapping emp = cm(Employee.class);
        assertEquals(Arrays.asList(new Class[]{ Employee.class }),
            Arrays.asList(person.getSubclasses()));
        assertSame(person.getTable(), emp.getTable());
        assertEquals("PERSONX", person.getTable().getName());
        assertEquals("ADDRESSX:6 AGEX:5 BADGEX:6 BONUSX:14 BORNX:12 "
            + "COMPANY_BRANCHX:5 COMPANY_NAMEX:11 GRADEX:7 INITIALX:2 "
            + "JDOCLASSX:11 JDOIDX:6 JDOLOCKX:5 LEVELX:1 LOCALEX:16 NAMEX:11 "
            + "NOTESX:11 PHOTOX:8 RATINGX:4 RETIREDX:0 SALARYX:3",
            names(person.getTable().getColumns()));
        assertEquals("JDOIDX:6", names(emp.getPKColumns()));
        assertTrue(emp.getPKColumns()[0].isPrimaryKey());
        assertEquals("JDOCLASSX", emp.getClassIndicatorColumn().getName());
        assertEquals("JDOLOCKX", emp.getLockColumn().getName());

        Table t = ((SecondaryTable) fm(Person.class, "phones"))
            .getSecondaryTable();
        assertEquals("PERSON_PHONESX", t.getName());
        assertEquals("JDOIDX:6 PHONESX:11 PHONES_KEYX:11",
            names(t.getColumns()));

        // application identity: the key fields' columns, in the join table
        // and as foreign keys
        assertEquals("BRANCHX:5 NAMEX:11", names(cm(Company.class)
            .getPKColumns()));
        t = ((SecondaryTable) fm(Company.class, "projects"))
            .getSecondaryTable();
        assertEquals("BRANCHX:5 NAMEX:11 PROJECTSX:6 PROJECTS_KEYX:11",
            names(t.getColumns()));
        Relation rel = (Relation) fm(Company.class, "employees");
        assertEquals(Employee.class, rel.getRelationType());
        assertEquals("BRANCHX:5 NAMEX:11", names(rel.getJoinColumns()));
        assertEquals("COMPANY_BRANCHX:5 COMPANY_NAMEX:11",
            names(rel.getRelatedColumns()));

        // names given by extensions are kept
        ClassMapping shelf = cm(Shelf.class);
        assertEquals("SHELVES", shelf.getTable().getName());
        assertEquals("SHELF_ID:6", names(shelf.getPKColumns()));
        Column code = ((PrimaryTable) fm(Shelf.class, "code")).getColumns()[0];
        assertEquals("SHELF_CODE:13", names(new Column[]{ code }));
        assertEquals(8, code.getLength());
        assertEquals("SHELVES_SHELF_CODEI", code.getIndex().getName());
        assertEquals("JDOORDERX:5 LABELSX:11 SHELF_ID:6", names(
            ((SecondaryTable) fm(Shelf.class, "labels")).getSecondaryTable()
            .getColumns()));

        // vertical inheritance: a table of its own, joined on the pk
        map(new HSQLDictionary(), false);
        emp = cm(Employee.class);
        Table[] tables = emp.getPrimaryTables();
        assertEquals(2, tables.length);
        assertSame(cm(Person.class).getTable(), tables[1]);
        assertEquals("EMPLOYEEX", tables[0].getName());
        assertEquals("BADGEX:6 BONUSX:14 COMPANY_BRANCHX:5 COMPANY_NAMEX:11 "
            + "GRADEX:7 JDOIDX:6 LEVELX:1 RATINGX:4 SALARYX:3",
            names(tables[0].getColumns()));
        assertSame(tables[0], emp.getPKColumns(tables[0])[0].getTable());
        assertSame(tables[1], emp.getClassIndicatorColumn().getTable());
    }

    @Test
    public void testStore()
        throws SQLException
    {
        HSQLDictionary dict = new HSQLDictionary();
        Connection conn = new ConnectionImpl("jdbc:hsqldb:mem:mapping", "SA",
            "");
        dict.setDBMetaData(new DBMetaData(conn.getMetaData()));
        map(dict, true);

        // the tables of every class and field
        Map tables = new TreeMap();
        Class[] types = { Person.class, Employee.class, Company.class,
            Project.class, Address.class };
        for (int i = 0; i < types.length; i++)
        {
            tables.put(cm(types[i]).getTable().getName(), cm(types[i])
                .getTable());
            FieldMapping[] fms = cm(types[i]).getFieldMappings();
            for (int j = 0; j < fms.length; j++)
                if (fms[j] instanceof SecondaryTable)
                    tables.put(((SecondaryTable) fms[j]).getSecondaryTable()
                        .getName(), ((SecondaryTable) fms[j])
                        .getSecondaryTable());
        }
        Statement stmnt = conn.createStatement();
        for (Iterator itr = tables.values().iterator(); itr.hasNext();)
        {
            String[] sql = dict.getCreateTableSQL((Table) itr.next());
            for (int i = 0; i < sql.length; i++)
                stmnt.executeUpdate(sql[i]);
        }

        Object acme = new CompanyId("Acme/1");
        Object project = new ObjectIds.Id(3, Project.class);
        Map vals = new HashMap();
        vals.put("name", "Ann 'A'");
        vals.put("age", new Integer(30));
        vals.put("retired", Boolean.TRUE);
        vals.put("initial", new Character('A'));
        vals.put("born", new Date(1700000000123L));
        vals.put("locale", Locale.CANADA_FRENCH);
        vals.put("address", new ObjectIds.Id(7, Address.class));
        vals.put("nicknames", new HashSet(Arrays.asList(new String[]{ "a",
            "b" })));
        vals.put("phones", Collections.singletonMap("home", "555"));
        vals.put("photo", new ArrayList(Arrays.asList(new String[]{ "x" })));
        vals.put("salary", new Double(1.5));
        vals.put("rating", new Float(2.5f));
        vals.put("badge", new Long(9));
        vals.put("grade", new Short((short) 3));
        vals.put("level", new Byte((byte) 4));
        vals.put("bonus", new BigDecimal("10.25").setScale(64));
        vals.put("company", acme);
        vals.put("projects", Collections.singletonList(project));
        Object ann = new ObjectIds.Id(1, Employee.class);
        insert(conn, cm(Employee.class), ann, vals);

        Map cvals = new HashMap();
        cvals.put("name", "Acme");
        cvals.put("branch", new Integer(1));
        cvals.put("capital", new BigInteger("12345678901234567890"));
        cvals.put("projects", Collections.singletonMap("p", project));
        insert(conn, cm(Company.class), acme, cvals);

        Map loaded = load(conn, cm(Employee.class), ann);
        loaded.put("nicknames", new HashSet((Collection) loaded
            .get("nicknames")));
        vals.put("notes", null);
        assertEquals(vals, loaded);
        cvals.put("employees", Collections.singletonList(ann));
        assertEquals(cvals, load(conn, cm(Company.class), acme));

        delete(conn, cm(Employee.class), ann);
        assertNull(load(conn, cm(Employee.class), ann));
        assertEquals(Collections.EMPTY_LIST, fm(Person.class, "nicknames")
            .load(conn, ann));
        assertEquals(Collections.EMPTY_LIST, fm(Company.class, "employees")
            .load(conn, acme));
        conn.close();
    }

    private static void insert(Connection conn, ClassMapping cm, Object oid,
        Map vals)
        throws SQLException
    {
        Insert insert = new Insert(cm.getDictionary());
        insert.set(cm.getPKColumns(), cm.getPKValues(oid));
        insert.set(cm.getClassIndicatorColumn(), cm.getMetaData()
            .getDescribedType().getName());
        insert.set(cm.getLockColumn(), 1);
        List params = new ArrayList();
        FieldMapping[] fms = cm.getFieldMappings();
        for (int i = 0; i < fms.length; i++)
            fms[i].set(insert, vals.get(fms[i].getMetaData().getName()),
                params);
        assertEquals(1, Mapping.execute(conn, insert, params));
        for (int i = 0; i < fms.length; i++)
            fms[i].insert(conn, oid, vals.get(fms[i].getMetaData()
                .getName()));
    }

    private static Map load(Connection conn, ClassMapping cm, Object oid)
        throws SQLException
    {
        FieldMapping[] fms = cm.getFieldMappings();
        Select select = new Select(cm.getDictionary());
        select.select(cm.getClassIndicatorColumn());
        for (int i = 0; i < fms.length; i++)
            select.select(fms[i].getColumns());
        select.where(cm.getPKColumns(), cm.getPKValues(oid));

        Statement stmnt = conn.createStatement();
        try
        {
            ResultSet rs = select.execute(stmnt);
            if (!rs.next())
                return null;
            assertEquals(cm.getMetaData().getDescribedType().getName(),
                rs.getString(1));

            Map vals = new HashMap();
            int index = 2;
            for (int i = 0; i < fms.length; i++)
            {
                String name = fms[i].getMetaData().getName();
                if (fms[i].getColumns().length == 0)
                    vals.put(name, fms[i].load(conn, oid));
                else
                    vals.put(name, fms[i].fromResultSet(rs, index));
                index += fms[i].getColumns().length;
            }
            return vals;
        }
        finally
        {
            stmnt.close();
        }
    }

    private static void delete(Connection conn, ClassMapping cm, Object oid)
        throws SQLException
    {
        FieldMapping[] fms = cm.getFieldMappings();
        for (int i = 0; i < fms.length; i++)
            fms[i].delete(conn, oid);
        Delete delete = new Delete(cm.getDictionary());
        delete.where(cm.getPKColumns(), cm.getPKValues(oid));
        assertEquals(1, Mapping.execute(conn, delete, null));
    }
}
