/*
 * Stand-in for oracle.jdbc.driver.OraclePreparedStatement of the old
 * (8i/9i) Oracle JDBC driver, which no served driver exposes: the prepared
 * statement type OracleDictionary casts to. Compile and follow-through only.
 */
package oracle.jdbc.driver;

import java.sql.PreparedStatement;

public interface OraclePreparedStatement
    extends PreparedStatement, OracleStatement
{
}
