/*
 * Stand-in for oracle.jdbc.driver.OracleConnection of the old (8i/9i)
 * Oracle JDBC driver, which no served driver exposes: the connection type
 * OracleDictionary casts to. Compile and follow-through only.
 */
package oracle.jdbc.driver;

import java.sql.Connection;

public interface OracleConnection
    extends Connection
{
}
