package com.belridex.kodo.impl.jdbc.ormapping;

import com.belridex.kodo.impl.jdbc.schema.Column;
import com.belridex.kodo.impl.jdbc.schema.dict.GenericDictionary;
import com.belridex.kodo.impl.jdbc.sql.Select;
import com.belridex.kodo.impl.jdbc.sql.Update;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * The {@link BlobMapping} for Oracle: the row gets an empty BLOB, and
 * {@link #insert} then writes the serialized value through its locator.
 *
 */
public class OracleBlobMapping
    extends BlobMapping
{
    /**
     * Value set in place of a blob; the dictionary writes it as
     * <code>EMPTY_BLOB()</code>.
     */
    public static final Object EMPTY_BLOB = new Object();

    public void set(Update stmnt, Object value, List params)
    {
        if (!isReadOnly())
            stmnt.set(_column, (value == null) ? null : EMPTY_BLOB);
    }

    public void insert(Connection conn, Object oid, Object value)
        throws SQLException
    {
        if (value != null && !isReadOnly())
            writeLOB(this, _column, conn, oid, ((GenericDictionary)
                getDictionary()).blobToSQL(value));
    }

    /**
     * Select the LOB of the given column of the owner's row for update and
     * write the given bytes or string into it.
     */
    static void writeLOB(FieldMapping fm, Column col, Connection conn,
        Object oid, Object val)
        throws SQLException
    {
        ClassMapping owner = fm.getClassMapping();
        Select sel = new Select(fm.getDictionary());
        sel.select(col);
        sel.where(owner.getPKColumns(col.getTable()), owner.getPKValues(oid));
        sel.setUpdate(true);

        Statement stmnt = conn.createStatement();
        try
        {
            ResultSet rs = sel.execute(stmnt);
            rs.next();
            Object lob = rs.getObject(1);
            if (lob instanceof Blob)
                ((Blob) lob).setBytes(1, (byte[]) val);
            else
                ((Clob) lob).setString(1, (String) val);
        }
        finally
        {
            stmnt.close();
        }
    }
}
