/*
 * Stand-in for oracle.jdbc.driver.OracleStatement of the old (8i/9i)
 * Oracle JDBC driver, which no served driver exposes: the statement type
 * OracleDictionary casts to. Compile and follow-through only.
 */
package oracle.jdbc.driver;

import java.sql.Statement;

public interface OracleStatement
    extends Statement
{
}
