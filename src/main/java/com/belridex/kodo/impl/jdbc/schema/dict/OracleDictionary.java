/*
 * Adapts the generic dictionary to Oracle. It sends blobs and clobs through the Oracle driver's
 * own `BLOB` and `CLOB` objects, and turns the mapping sentinels for empty values into
 * `EMPTY_BLOB()` and `EMPTY_CLOB()`. It reads blobs back by deserializing their stream and adds
 * `FOR UPDATE` to non-distinct update selects. The superclass's candidate field-mapping classes
 * are swapped for Oracle-specific ones, found by reflection and cached. Writing parameters needs
 * the statement to be the Oracle driver's prepared statement type.
 */
package com.belridex.kodo.impl.jdbc.schema.dict;

import com.belridex.kodo.impl.jdbc.ormapping.OracleBlobMapping;
import com.belridex.kodo.impl.jdbc.ormapping.OracleClobMapping;
import com.belridex.kodo.impl.jdbc.schema.Column;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.jdo.JDOException;

import oracle.jdbc.driver.OracleConnection;
import oracle.jdbc.driver.OraclePreparedStatement;
import oracle.jdbc.driver.OracleStatement;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Capabilities of Oracle.
 */
public class OracleDictionary
    extends GenericDictionary
{
	/**
	 * Null until `getFieldMappingCandidateClasses` first runs; after that it holds this instance's
	 * rewritten list.
	 */
	private Class[] _fieldClasses = null;

    public String getPlatform()
    {
        return "Oracle";
    }

    /**
     * Compared by identity, so only the sentinel object itself, not another empty value, becomes
     * the SQL function call.
     */
    public Object blobToSQL (Object val)
	{
		if (val == OracleBlobMapping.EMPTY_BLOB)
			return "EMPTY_BLOB()";
		return super.blobToSQL (val);
	}

    /**
     * Null is returned as null here before the superclass sees it.
     */
    public Object clobToSQL (Object val)
	{
		if (val == OracleClobMapping.EMPTY_CLOB)
			return "EMPTY_CLOB()";
		if (val == null)
			return null;
		return super.clobToSQL (val);
	}

	/**
	 * A null blob gives null, as does a blob with no binary stream. Otherwise the stream is read
	 * as one serialized Java object, and any failure, including a class that cannot be found, is
	 * rethrown as a `JDOException` that keeps the cause.
	 */
	public Object blobFromSQL (ResultSet rs, int column)
		throws SQLException
	{
		Blob blob = rs.getBlob (column);
		if (blob == null)
			return null;
		try
		{
			InputStream is = blob.getBinaryStream ();

			if (is != null)
				return (new ObjectInputStream (is)).readObject ();
			else
				return null;
		}
		catch (Exception e)
		{
			throw new JDOException (e.getMessage (), e);
		}
	}

	/**
	 * Null is bound as an SQL `BLOB` null. Otherwise `blobToSQL` must return a byte array, and the
	 * statement must be the Oracle driver's type, because both casts fail with a
	 * `ClassCastException` otherwise.
	 */
	public void blobToPreparedParameter (PreparedStatement st, int i, Object o)
		throws SQLException
	{
		if (o == null)
			st.setNull (i, Types.BLOB);
            else {
                byte[] blobBytes = (byte [])blobToSQL (o);
                // Oracle wants us use a BLOB java object. We create one
                // from the JDBC connection.
                OraclePreparedStatement ops = (OraclePreparedStatement)st;
                OracleConnection c = (OracleConnection)((OracleStatement)ops).getConnection ();
                BLOB dbBlob = new BLOB(c, blobBytes);
                ops.setBlob(i, (Blob)dbBlob.toJdbc ());
            }
	}

	/**
	 * JDBC clob positions start at 1, so this reads the whole value. A clob longer than
	 * `Integer.MAX_VALUE` characters would not fit the int length cast.
	 */
	public String clobFromSQL (ResultSet rs, int column)
		throws SQLException
	{
		java.sql.Clob clob = rs.getClob (column);
		if (clob == null)
			return null;
		return clob.getSubString (1L, (int)clob.length ());
	}

	/**
	 * Null is bound as an SQL `CLOB` null. Otherwise the string is turned into bytes with the
	 * platform's default charset before the driver `CLOB` is built.
	 */
	public void clobToPreparedParameter (PreparedStatement st, int i, String str)
		throws SQLException
    {
        if (str == null)
            st.setNull (i, Types.CLOB);
        else {
            // Oracle wants us use a CLOB java object. We create one
            // from the JDBC connection.
            OraclePreparedStatement ops = (OraclePreparedStatement)st;
            OracleConnection c = (OracleConnection)((OracleStatement)ops).getConnection ();
            CLOB dbClob = new CLOB(c, str.getBytes ());
            ops.setClob(i, (Clob)dbClob.toJdbc ());
        }
	}

	public String[] getDropColumnSQL (Column column)
	{
		StringBuffer dropColumn = new StringBuffer ();
		dropColumn.append ("ALTER TABLE ");
		dropColumn.append (column.getTable ().getName ());
		dropColumn.append (" DROP COLUMN  ");
		dropColumn.append (column.getName ());

		// The index is dropped before the column it covers, matching the order used elsewhere for
		// dropping indexed columns.
		if (column.isIndexed ())
			return new String[]
				{
					getDropIndexSQL (column.getIndex ()), dropColumn.toString ()
				};
		else
			return new String[]
				{
					dropColumn.toString ()
				};
	}

    /**
     * The superclass never adds locking here; the clause is appended only when `update` is true
     * and `distinct` is false. For example, `update=true, distinct=false` gives `... FOR UPDATE`,
     * while `update=true, distinct=true` gives the plain select.
     */
    public String toSelect(String[] cols, String[] tables, String where,
			   String order, boolean distinct, boolean update)
    {
		String sql = super.toSelect(cols, tables, where, order, distinct, false);
		
		if (update && !distinct)
			return sql + " FOR UPDATE";
		else
			return sql;
	}

    protected void setupSQLTypeMap(SQLTypeMap map)
    {
		map.setLenStringType ("VARCHAR2({0})");
		map.setStringType ("VARCHAR2(255)");
		map.setBooleanType("NUMBER(1)");
		map.setFloatType("NUMBER");
		map.setDoubleType("NUMBER");
		map.setIntType("NUMBER");
		map.setShortType("NUMBER");
		map.setLongType("NUMBER");
		map.setDateType("DATE");
		map.setBigIntegerType("NUMBER");
		map.setBigDecimalType("NUMBER");
    }

	/**
	 * The list is built once from the superclass's list, keeping its length and order. Each entry
	 * is matched by class name: `BlobMapping` becomes `OracleBlobMapping`, `ExplicitBlobMapping`
	 * becomes `ExplicitOracleBlobMapping`, and `ClobMapping` becomes `OracleClobMapping`. Any
	 * other class is kept, and later calls return the same cached array.
	 */
	public Class[] getFieldMappingCandidateClasses()
	{
		if (_fieldClasses == null)
		{
			Class[] superClasses = super.getFieldMappingCandidateClasses();
			_fieldClasses = new Class[superClasses.length];
			String className;
			for (int i = 0; i != _fieldClasses.length; ++i)
			{
				className = superClasses[i].getName();
				// Each ternary loads the class into its static field on first use and reuses it
				// afterwards, so the reflection lookup happens once per class.
				if (className.equals(blobMappingClass == null
					? (blobMappingClass = classForName("com.belridex.kodo.impl.jdbc.ormapping.BlobMapping")).getName()
					: blobMappingClass.getName()))
					_fieldClasses[i] = (oracleBlobMappingClass == null)
						? (oracleBlobMappingClass = classForName("com.belridex.kodo.impl.jdbc.ormapping.OracleBlobMapping"))
						: oracleBlobMappingClass;
				else if (className.equals(explicitBlobMappingClass == null
					? (explicitBlobMappingClass = classForName("com.belridex.kodo.impl.jdbc.ormapping.ExplicitBlobMapping")).getName()
					: explicitBlobMappingClass.getName()))
					_fieldClasses[i] = (explicitOracleBlobMappingClass == null)
						? (explicitOracleBlobMappingClass = classForName("com.belridex.kodo.impl.jdbc.ormapping.ExplicitOracleBlobMapping"))
						: explicitOracleBlobMappingClass;
				else if (className.equals(clobMappingClass == null
					? (clobMappingClass = classForName("com.belridex.kodo.impl.jdbc.ormapping.ClobMapping")).getName()
					: clobMappingClass.getName()))
					_fieldClasses[i] = (oracleClobMappingClass == null)
						? (oracleClobMappingClass = classForName("com.belridex.kodo.impl.jdbc.ormapping.OracleClobMapping"))
						: oracleClobMappingClass;
				else
					_fieldClasses[i] = superClasses[i];
			}
		}

		return _fieldClasses;
	}

	/**
	 * Shared by all instances and filled lazily by `getFieldMappingCandidateClasses` through
	 * `classForName`.
	 */
	static Class blobMappingClass;
	static Class oracleBlobMappingClass;
	static Class explicitBlobMappingClass;
	static Class explicitOracleBlobMappingClass;
	static Class clobMappingClass;
	static Class oracleClobMappingClass;

	/**
	 * Turns the checked `ClassNotFoundException` into a `NoClassDefFoundError`, so a missing
	 * mapping class surfaces as an `Error` without a throws clause.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
