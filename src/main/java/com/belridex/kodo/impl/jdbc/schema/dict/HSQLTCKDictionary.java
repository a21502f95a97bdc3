package com.belridex.kodo.impl.jdbc.schema.dict;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * This a special version of the HSQLDictionary
 * that is designed to pass the TCK. It can only
 * be used for development/TCK activities.
 *
 * Mostly this involves treating BigDecimal fields
 * as CHAR fields in the database (instead of
 * normal NUMERIC fields). This makes querying for
 * BigDecimal fields work properly.
 *
 */
public class HSQLTCKDictionary
    extends HSQLDictionary
{
    public String getPlatform()
    {
	return "Hypersonic SQL, JDO TCK Version";
    }

    public Object bigIntegerToSQL(BigInteger val)
    {
	return "'" + val.toString() + "'";
    }

    public Object bigDecimalToSQL(BigDecimal val)
    {
	return "'" + val.toString() + "'";
    }

    public BigInteger bigIntegerFromSQL(ResultSet rs, int column)
	throws SQLException
    {
	String str = rs.getString(column);
	return (str == null) ? null : new BigInteger(str);
    }

    public BigDecimal bigDecimalFromSQL(ResultSet rs, int column)
	throws SQLException
    {
	String str = rs.getString(column);
	return (str == null) ? null : new BigDecimal(str);
    }

    public void bigIntegerToPreparedParameter(PreparedStatement st, int i, BigInteger val)
        throws SQLException
    { 
        if (val == null) 
            st.setNull(i, Types.BIGINT); 
        else 
            st.setString(i, val.toString());
    }

    public void bigDecimalToPreparedParameter(PreparedStatement st, int i, BigDecimal val)
        throws SQLException
    {
        if (val == null) 
            st.setNull(i, Types.DECIMAL); 
        else 
            st.setString(i, val.toString());
    }


    protected void setupSQLTypeMap(SQLTypeMap map)
    {
	super.setupSQLTypeMap(map);
	map.setBigIntegerType("VARCHAR(400)");
	map.setBigDecimalType("VARCHAR(400)");
    }

}
