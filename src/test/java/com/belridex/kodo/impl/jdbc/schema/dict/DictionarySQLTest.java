/*
 * Checks the SQL that each dictionary writes, without a database: the create-table script with its
 * index, a select for update, and the drop of the indexed column. For each dictionary these are
 * joined into one string and compared, and a few literal conversions are checked too. A second
 * test pins the rules that turn names into valid table, column and index names, including
 * DB2Dictionary's shortening of long names. Each expected string belongs to the dictionary at the
 * same index of the array.
 */
package com.belridex.kodo.impl.jdbc.schema.dict;

import com.belridex.kodo.impl.jdbc.ormapping.OracleBlobMapping;
import com.belridex.kodo.impl.jdbc.ormapping.OracleClobMapping;
import com.belridex.kodo.impl.jdbc.schema.Column;
import com.belridex.kodo.impl.jdbc.schema.Table;
import com.belridex.kodo.impl.jdbc.sql.Select;

import org.junit.Test;

import serp.util.Strings;

import static org.junit.Assert.*;

/**
 * The SQL of the dictionaries that no server here runs, and the naming
 * rules of all.
 */
public class DictionarySQLTest
{
    /**
     * Each type code here gets one column; 6 is left out because the key column ID uses it, and 13
     * is added separately so it can have a length.
     */
    private static final int[] TYPES =
        { 0, 1, 2, 3, 4, 5, 7, 8, 9, 11, 12, 14, 15, 16 };

    /**
     * Per dictionary: the column declarations of a table with a column of
     * each type code (13 of length 1000) and an index, a select for
     * update, and the dropping of the indexed column.
     */
    @Test
    public void testOtherDictionaries()
    {
        GenericDictionary[] dicts = { new GenericDictionary(),
            new CloudscapeDictionary(), new DB2Dictionary(),
            new HSQLTCKDictionary(), new InstantDBDictionary(),
            new InterbaseDictionary(), new OracleDictionary(),
            new PointbaseDictionary(), new SQLServerDictionary(),
            new SybaseDictionary() };
        // Columns appear sorted by name as strings, so C11 to C16 come before C2 and ID comes
        // last. The select ends with FOR UPDATE in most strings, WITH (UPDLOCK) after the table
        // for SQLServerDictionary, and nothing for DB2, HSQLTCK, InstantDB, Pointbase and Sybase.
        // An empty drop part, for DB2 and InstantDB, means no statements are returned to drop a
        // column.
        String[] expected = {
        "C0 TINYINT, C1 SMALLINT, C11 VARCHAR(255), C12 TIMESTAMP, "
            + "C13 VARCHAR(1000), C14 DECIMAL, C15 BIGINT, C16 VARCHAR(50), "
            + "C2 CHAR(1), C3 DOUBLE, C4 REAL, C5 INTEGER, C7 SMALLINT, "
            + "C8 BLOB, C9 CLOB, ID BIGINT NOT NULL, "
            + "PRIMARY KEY (ID)) CREATE INDEX T_C5X ON T (C5) | "
            + "SELECT T.C5 FROM T WHERE T.C11 = 'it''s' FOR UPDATE | "
            + "DROP INDEX T_C5X; ALTER TABLE T DROP  C5",
        "C0 SMALLINT, C1 SMALLINT, C11 VARCHAR(255), C12 TIMESTAMP, "
            + "C13 VARCHAR(1000), C14 DECIMAL(200,80), C15 DECIMAL(200,0), "
            + "C16 VARCHAR(50), C2 CHAR(1), C3 DOUBLE PRECISION, C4 FLOAT, "
            + "C5 INTEGER, C7 SMALLINT, C8 LONG VARBINARY, C9 LONG VARCHAR, "
            + "ID LONGINT NOT NULL, "
            + "PRIMARY KEY (ID)) CREATE INDEX T_C5X ON T (C5) | "
            + "SELECT T.C5 FROM T WHERE T.C11 = 'it''s' FOR UPDATE | "
            + "DROP INDEX T_C5X; ALTER TABLE T DROP  C5",
        "C0 SMALLINT, C1 SMALLINT, C11 VARCHAR(255), C12 TIMESTAMP, "
            + "C13 VARCHAR(1000), C14 DOUBLE, C15 BIGINT, C16 VARCHAR(50), "
            + "C2 CHAR(1), C3 DOUBLE, C4 REAL, C5 INTEGER, C7 SMALLINT, "
            + "C8 BLOB(1M), C9 CLOB(1M), ID BIGINT NOT NULL, "
            + "PRIMARY KEY (ID)) CREATE INDEX T_C5X ON T (C5) | "
            + "SELECT T.C5 FROM T WHERE T.C11 = 'it''s' | ",
        "C0 SMALLINT, C1 SMALLINT, C11 VARCHAR(255), C12 TIMESTAMP, "
            + "C13 VARCHAR(1000), C14 VARCHAR(400), C15 VARCHAR(400), "
            + "C16 VARCHAR(50), C2 CHAR(1), C3 DOUBLE, C4 FLOAT, C5 INTEGER, "
            + "C7 SMALLINT, C8 VARBINARY, C9 LONGVARCHAR, ID BIGINT NOT NULL, "
            + "PRIMARY KEY (ID)) CREATE INDEX T_C5I ON T (C5) | "
            + "SELECT T.C5 FROM T WHERE T.C11 = 'it''s' | "
            + "DROP INDEX T_C5I; ALTER TABLE T DROP COLUMN C5",
        "C0 BYTE, C1 BYTE, C11 VARCHAR(255), C12 TIMESTAMP, "
            + "C13 VARCHAR(1000), C14 DECIMAL(38,19), C15 NUMERIC(38,19), "
            + "C16 VARCHAR(50), C2 CHAR(1), C3 DOUBLE, C4 FLOAT, C5 INT, "
            + "C7 SHORT, C8 VARBINARY, C9 TEXT, ID LONG NOT NULL, "
            + "PRIMARY KEY (ID)) CREATE INDEX T_C5X ON T (C5) | "
            + "SELECT T.C5 FROM T WHERE T.C11 = 'it\\'s' | ",
        "C0 SMALLINT, C1 SMALLINT, C11 VARCHAR(190), C12 TIMESTAMP, "
            + "C13 VARCHAR(1000), C14 NUMERIC, C15 NUMERIC, C16 VARCHAR(50), "
            + "C2 CHAR(1), C3 DOUBLE PRECISION, C4 FLOAT, C5 INTEGER, "
            + "C7 SMALLINT, C8 BLOB, C9 VARCHAR(32700), ID NUMERIC NOT NULL, "
            + "PRIMARY KEY (ID)) CREATE INDEX T_C5X ON T (C5) | "
            + "SELECT T.C5 FROM T WHERE T.C11 = 'it''s' FOR UPDATE | "
            + "DROP INDEX T_C5X; ALTER TABLE T DROP  C5",
        "C0 NUMBER(1), C1 SMALLINT, C11 VARCHAR2(255), C12 DATE, "
            + "C13 VARCHAR2(1000), C14 NUMBER, C15 NUMBER, C16 VARCHAR(50), "
            + "C2 CHAR(1), C3 NUMBER, C4 NUMBER, C5 NUMBER, C7 NUMBER, "
            + "C8 BLOB, C9 CLOB, ID NUMBER NOT NULL, "
            + "PRIMARY KEY (ID)) CREATE INDEX T_C5X ON T (C5) | "
            + "SELECT T.C5 FROM T WHERE T.C11 = 'it''s' FOR UPDATE | "
            + "DROP INDEX T_C5X; ALTER TABLE T DROP COLUMN  C5",
        "C0 TINYINT, C1 SMALLINT, C11 VARCHAR(255), C12 TIMESTAMP, "
            + "C13 VARCHAR(1000), C14 DECIMAL, C15 BIGINT, C16 VARCHAR(50), "
            + "C2 CHAR(1), C3 DOUBLE, C4 REAL, C5 INTEGER, C7 SMALLINT, "
            + "C8 BLOB(1M), C9 CLOB(1M), ID BIGINT NOT NULL, "
            + "PRIMARY KEY (ID)) CREATE INDEX T_C5X ON T (C5) | "
            + "SELECT T.C5 FROM T WHERE T.C11 = 'it''s' | "
            + "DROP INDEX T_C5X; ALTER TABLE T DROP  C5",
        "C0 SMALLINT, C1 SMALLINT, C11 VARCHAR(255), C12 DATETIME, "
            + "C13 VARCHAR(1000), C14 NUMERIC(38,20), C15 NUMERIC(38,0), "
            + "C16 VARCHAR(50), C2 CHAR(1), C3 FLOAT(32), C4 FLOAT(16), "
            + "C5 INTEGER, C7 SMALLINT, C8 IMAGE, C9 TEXT, "
            + "ID NUMERIC(19) NOT NULL, "
            + "PRIMARY KEY (ID)) CREATE INDEX T_C5X ON T (C5) | "
            + "SELECT T.C5 FROM T WITH (UPDLOCK) WHERE T.C11 = 'it''s' | "
            + "DROP INDEX T.T_C5X; ALTER TABLE T DROP COLUMN  C5",
        "C0 SMALLINT NULL, C1 SMALLINT NULL, C11 VARCHAR(255) NULL, "
            + "C12 DATETIME NULL, C13 VARCHAR(1000) NULL, "
            + "C14 NUMERIC(38) NULL, C15 NUMERIC(38) NULL, "
            + "C16 VARCHAR(50) NULL, C2 CHAR(1) NULL, C3 FLOAT(32) NULL, "
            + "C4 FLOAT(16) NULL, C5 INTEGER NULL, C7 SMALLINT NULL, "
            + "C8 IMAGE NULL, C9 TEXT NULL, ID NUMERIC NOT NULL, "
            + "PRIMARY KEY (ID)) CREATE INDEX T_C5X ON T (C5) | "
            + "SELECT T.C5 FROM T WHERE T.C11 = 'it''s' | "
            + "DROP INDEX T.T_C5X; ALTER TABLE T DROP COLUMN  C5"
        };
        for (int i = 0; i < dicts.length; i++)
        {
            GenericDictionary dict = dicts[i];
            Table table = new Table("T");
            // ID uses code 6 and is the primary key, so the script declares it NOT NULL and ends
            // with PRIMARY KEY (ID).
            table.addColumn("ID", 6).addPrimaryKey();
            for (int j = 0; j < TYPES.length; j++)
                table.addColumn("C" + TYPES[j], TYPES[j]);
            // With length 1000, C13 shows as VARCHAR(1000) in every dictionary, or VARCHAR2(1000)
            // for OracleDictionary.
            table.addColumn("C13", 13).setLength(1000);
            // Adding C5 by name alone yields the column already made from TYPES, as the single C5
            // in each expected string shows; C11 in the where clause works the same way.
            Column col = table.addColumn("C5");
            // The index name passes through the dictionary, so it gets the dictionary's suffix:
            // T_C5X for most, T_C5I for HSQLTCKDictionary.
            col.addIndex(dict.getValidIndexName("T_C5"));
            Select sel = new Select(dict);
            sel.select(col);
            // The value holds a quote, so each string shows the dictionary's escaping: the quote
            // doubled for most, a backslash before it for InstantDBDictionary.
            sel.where(table.addColumn("C11"), "it's");
            sel.setUpdate(true);

            // The create call returns two statements, the table and then the index, which are
            // joined with a space for the comparison.
            String[] create = dict.getCreateTableSQL(table);
            assertEquals(2, create.length);
            // The platform name labels any failure; the table prefix is cut off, so each expected
            // string starts at the first column.
            assertEquals(dict.getPlatform(), expected[i], create[0]
                .substring("CREATE TABLE T (".length()) + " " + create[1]
                + " | " + sel + " | " + Strings.join(dict.getDropColumnSQL(col),
                "; "));
        }

        OracleDictionary oracle = new OracleDictionary();
        // OracleDictionary writes its mappings' empty LOB markers as function calls, not values.
        assertEquals("EMPTY_BLOB()", oracle.toSQL(8,
            OracleBlobMapping.EMPTY_BLOB));
        assertEquals("EMPTY_CLOB()", oracle.toSQL(9,
            OracleClobMapping.EMPTY_CLOB));
        // DB2Dictionary writes a zero character under code 2 as NULL.
        assertEquals("NULL", new DB2Dictionary().toSQL(2,
            new Character((char) 0)));
    }

    /**
     * Names are cut to the maximum length less one, spaces and $ become _,
     * a leading _ goes, and the suffix is added unless the name ends with
     * it; DB2 keeps the head, the tail and a hash of long names.
     */
    @Test
    public void testNames()
    {
        GenericDictionary generic = new GenericDictionary();
        assertEquals("JDOIDX", generic.getValidColumnName("jdoid"));
        // The leading _ goes, the space and $ become _, and the name is upper-cased with X added:
        // _my name$a becomes MY_NAME_AX.
        assertEquals("MY_NAME_AX", generic.getValidColumnName("_my name$a"));
        // INDEX already ends with X, so nothing is added.
        assertEquals("INDEX", generic.getValidColumnName("index"));
        // The 36-character name keeps its first 29 characters and gains X, 30 in all.
        assertEquals("AVERYVERYVERYLONGPERSISTENTFIX", generic
            .getValidTableName("averyveryverylongpersistentfieldname"));
        assertEquals("T_C5X", generic.getValidIndexName("t_c5"));
        assertEquals("T_C5I", new HSQLDictionary().getValidIndexName("t_c5"));
        assertEquals("T_C5I", new PostgresDictionary()
            .getValidIndexName("t_c5"));

        DB2Dictionary db2 = new DB2Dictionary();
        assertEquals("MY_TABLEX", db2.getValidTableName("my table"));
        // DB2Dictionary doesn't simply cut the long name; the result keeps its start and its end
        // and still fits in 30 characters.
        assertEquals("AVERYVERYVERYLONDNAMEA485E8EFX", db2
            .getValidColumnName("averyveryverylongpersistentfieldname"));
        // A 26-character index name is also shortened here, to 18 characters.
        assertEquals("PERSNAMES2E9FEBC1X", db2
            .getValidIndexName("PERSON_NICKNAMES_nicknames"));
    }
}
