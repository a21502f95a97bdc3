/*
 * Stand-in for oracle.sql.CLOB of the old (8i/9i) Oracle JDBC driver, which
 * no served driver exposes: a CLOB made on a connection from the bytes of a
 * string, whose JDBC form is a java.sql.Clob of that text.
 */
package oracle.sql;

import java.sql.SQLException;

import javax.sql.rowset.serial.SerialClob;

import oracle.jdbc.driver.OracleConnection;

public class CLOB
    extends SerialClob
{
    public CLOB (OracleConnection conn, byte[] bytes)
        throws SQLException
    {
        super (new String (bytes).toCharArray ());
    }

    /**
     * Return the JDBC form of this CLOB.
     */
    public Object toJdbc ()
    {
        return this;
    }
}
