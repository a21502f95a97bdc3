/*
 * Stand-in for oracle.sql.BLOB of the old (8i/9i) Oracle JDBC driver, which
 * no served driver exposes: a BLOB made on a connection from bytes, whose
 * JDBC form is a java.sql.Blob of those bytes.
 */
package oracle.sql;

import java.sql.SQLException;

import javax.sql.rowset.serial.SerialBlob;

import oracle.jdbc.driver.OracleConnection;

public class BLOB
    extends SerialBlob
{
    public BLOB (OracleConnection conn, byte[] bytes)
        throws SQLException
    {
        super (bytes);
    }

    /**
     * Return the JDBC form of this BLOB.
     */
    public Object toJdbc ()
    {
        return this;
    }
}
