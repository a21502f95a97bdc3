/*
 * Maps the persistence layer's Java value types onto Cloudscape column types. The SQL type map is
 * filled in through `setupSQLTypeMap`, and the platform is reported by name.
 */
package com.belridex.kodo.impl.jdbc.schema.dict;

/**
 * Capabilities of CloudScape.
 */
public class CloudscapeDictionary
    extends GenericDictionary
{
    public String getPlatform()
    {
	return "Cloudscape SQL";
    }

    protected void setupSQLTypeMap(SQLTypeMap map)
    {
	// Can we get blobs to work here?
	map.setClobType("LONG VARCHAR");
	map.setBlobType("LONG VARBINARY");

	map.setBooleanType("SMALLINT");
	map.setByteType("SMALLINT");
	map.setFloatType("FLOAT");
	map.setDoubleType("DOUBLE PRECISION");
	map.setIntType("INTEGER");
	map.setLongType("LONGINT");
	map.setShortType("SMALLINT");
	// `BigInteger` uses scale 0, so whole numbers of up to 200 digits fit; `BigDecimal` below uses
	// the same precision but keeps 80 digits after the point.
	map.setBigIntegerType("DECIMAL(200,0)");
	map.setBigDecimalType("DECIMAL(200,80)");
    }
}
