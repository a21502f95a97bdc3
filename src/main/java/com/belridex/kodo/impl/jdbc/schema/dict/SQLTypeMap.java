/*
 * Stores the SQL type name for each kind of Java value in a map keyed by integer constants. Each
 * kind has a getter and setter pair built on getType and setType. The constructor fills in generic
 * defaults, and the dictionaries shown here replace some of them in their setupSQLTypeMap. Only
 * constant 13 holds a MessageFormat pattern, which getType fills with a nonzero length. The string
 * type and the default string type share constant 11, so setting either one changes both.
 */
package com.belridex.kodo.impl.jdbc.schema.dict;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * A mapping of SQL type strings to JDBC types.
 *
 */
public class SQLTypeMap
{
    // type constant -> SQL type name
    private Map _typeMap;

    public SQLTypeMap()
    {
        _typeMap = new HashMap();
        setBooleanType("TINYINT");
        setByteType("SMALLINT");
        setCharType("CHAR(1)");
        setDoubleType("DOUBLE");
        setFloatType("REAL");
        setIntType("INTEGER");
        setLongType("BIGINT");
        setShortType("SMALLINT");
        setDateType("TIMESTAMP");
        setClobType("CLOB");
        setStringType("VARCHAR(255)");
        // The {0} placeholder receives the column length, so length 40 gives VARCHAR(40).
        setLenStringType("VARCHAR({0})");
        setBlobType("BLOB");
        setBigIntegerType("BIGINT");
        setBigDecimalType("DECIMAL");
        setLocaleType("VARCHAR(50)");
    }

    public String getBlobType()
    {
        return getType(8);
    }

    public void setBlobType(String type)
    {
        setType(8, type);
    }

    public String getClobType()
    {
        return getType(9);
    }

    public void setClobType(String type)
    {
        setType(9, type);
    }

    public String getLenStringType()
    {
        return getType(13);
    }

    private String getLenStringType(int length)
    {
        String type = getLenStringType();
        // The length is turned into text with the shared NUMBER_FORMAT before substitution.
        // Passing a String stops MessageFormat from applying its own locale number formatting,
        // such as writing 1000 as "1,000".
        type = MessageFormat.format(type, 
           new Object[] {GenericDictionary.NUMBER_FORMAT.format(length)});
        return type;
    }

    public void setLenStringType(String type)
    {
        setType(13, type);
    }

    /**
     * Get the preferred SQL string type -- VARCHAR by default.
     */
    public String getStringType()
    {
        return getType(11);
    }

    public void setStringType(String type)
    {
        setType (11, type);
    }

    /**
     * Get the default String SQL type; shares its entry with the
     * preferred string type.
     */
    public String getDefaultStringType()
    {
        return getType(11);
    }

    public void setDefaultStringType(String type)
    {
        setType (11, type);
    }

    public String getBooleanType()
    {
        return getType(0);
    }

    public void setBooleanType(String type)
    {
        setType(0, type);
    }

    public String getByteType()
    {
        return getType(1);
    }

    public void setByteType(String type)
    {
        setType(1, type);
    }

    public String getCharType()
    {
        return getType(2);
    }

    public void setCharType(String type)
    {
        setType(2, type);
    }

    public String getDoubleType()
    {
        return getType(3);
    }

    public void setDoubleType(String type)
    {
        setType(3, type);
    }

    public String getFloatType()
    {
        return getType(4);
    }

    public void setFloatType(String type)
    {
        setType(4, type);
    }

    public String getIntType()
    {
        return getType(5);
    }

    public void setIntType(String type)
    {
        setType(5, type);
    }

    public String getLongType()
    {
        return getType(6);
    }

    public void setLongType(String type)
    {
        setType(6, type);
    }

    public String getShortType()
    {
        return getType(7);
    }

    public void setShortType(String type)
    {
        setType(7, type);
    }

    public String getDateType()
    {
        return getType(12);
    }

    public void setDateType(String type)
    {
        setType(12, type);
    }
    
    public String getBigIntegerType()
    {
        return getType(15);
    }

    public void setBigIntegerType(String type)
    {
        setType(15, type);
    }
    
    public String getBigDecimalType()
    {
        return getType(14);
    }

    public void setBigDecimalType(String type)
    {
        setType(14, type);
    }
    
    public String getLocaleType() 
    {
        return getType(16);
    }
    
    public void setLocaleType(String type) 
    {
        setType(16, type);
    }

    public String getType(int constant)
    {
        // Length 0 means no length, so for constant 13 the raw pattern, such as "VARCHAR({0})", is
        // returned unformatted.
        return getType(constant, 0);
    }

    public String getType(int constant, int length)
    {
        // A constant that was never set, such as 10, returns null.
        String type = (String)_typeMap.get(new Integer(constant));
        // Only constant 13 uses the length, and only if a pattern is stored: getType(13, 30) gives
        // "VARCHAR(30)", while getType(11, 30) still gives "VARCHAR(255)".
        if (type != null && length != 0 && constant == 13)
            type = getLenStringType(length);
        return type;
    }

    public void setType(int constant, String type)
    {
        // A later call for the same constant replaces the earlier name; storing null makes getType
        // return null, as if the constant were unset.
        _typeMap.put(new Integer(constant), type);
    }
}
