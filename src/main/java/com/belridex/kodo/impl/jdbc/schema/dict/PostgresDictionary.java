/*
 * Adapts the generic dictionary to Postgres. It sets the Postgres type names and writes string and
 * date literals. It builds ALTER TABLE statements for adding columns but none for dropping them.
 * Blob reads deserialize Java objects from the stored bytes. Date reads fall back to parsing the
 * column text when the inherited reader throws StringIndexOutOfBoundsException. The static block
 * sets up the padded number format once, before any date is written.
 */
package com.belridex.kodo.impl.jdbc.schema.dict;

import com.belridex.kodo.impl.jdbc.schema.Column;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Use the PostgresDictionary for working with the database via JDBC.
 *
 */
public class PostgresDictionary
    extends GenericDictionary
{   
    /**
     * Cloned so that raising the minimum integer digits leaves the superclass's shared
     * NUMBER_FORMAT untouched; with two digits an offset of 5 is written as "05".
     */
    private static NumberFormat POSTGRES_NUMBER_FORMAT = 
        (NumberFormat)NUMBER_FORMAT.clone();
    
    static
    {
        POSTGRES_NUMBER_FORMAT.setMinimumIntegerDigits(2);
    }

    public PostgresDictionary()
    {
        setQuoteNumbers(true);
    }

    public String getPlatform()
    {
        return "Postgres";
    }

    // textual form of a string
    public String stringToSQL(String string)
    {
        // An empty string, or one holding only the NUL character, is written as SQL NULL rather
        // than as a quoted literal; a null argument throws NullPointerException at length().
        if (string.length() == 0 ||
            (string.length() == 1 && string.charAt(0) == 0))
            return "NULL";
        else
        {   
            // Capacity covers the two enclosing quotes plus a few doubled quotes; longer output
            // simply grows the buffer.
            StringBuffer buf = new StringBuffer(string.length() + 10);
            
            buf.append('\'');
            for (int i = 0; i < string.length(); i++)
            {	    
                // Each single quote is doubled, so it's becomes 'it''s'.
                if (string.charAt(i) == '\'')
                    buf.append('\'');
                buf.append(string.charAt(i));
            }
            buf.append('\'');
            
            return buf.toString();
       }
    }

    public Object dateToSQL(Date val) 
    {
        val = dateToTimestamp(val);
        Calendar cal = Calendar.getInstance();
        cal.setTime(val);
        // Whole hours east of UTC in the default time zone at that instant: zone plus daylight
        // offset in milliseconds, divided by 3,600,000 with truncation, so a +5:30 zone yields 5
        // and the half hour is dropped.
        int offset = 
            (cal.get(Calendar.ZONE_OFFSET)+cal.get(Calendar.DST_OFFSET))/3600000;
        // Non-negative offsets get an explicit "+", while negative ones take their "-" from the
        // formatter, so 1 becomes "+01" and -5 becomes "-05".
        String time = val.toString() + (offset < 0 ? "" : "+")
            + POSTGRES_NUMBER_FORMAT.format(offset);
        return "'"+time+"'";
    }

    protected void setupSQLTypeMap(SQLTypeMap map)
    {
        // Booleans and bytes share INT2 with shorts, and floats and doubles both become DECIMAL.
        map.setClobType("TEXT");
        map.setDateType("TIMESTAMP");
        map.setBooleanType("INT2");
        map.setByteType("INT2");
        map.setShortType("INT2");
        map.setDoubleType("DECIMAL");
        map.setFloatType("DECIMAL");
        map.setIntType("INT4");
        map.setLongType("INT8");
        map.setBlobType("BYTEA");
        map.setBigIntegerType("NUMERIC");
        map.setBigDecimalType("DECIMAL");
    }

    public String[] getDropColumnSQL(Column column)
    {
        // dropping columns is not supported; no statements are generated
		return new String[ ] { };
    }

    public String[] getAddColumnSQL(Column column)
    {
        // The column is added first, and its CREATE INDEX statement is appended second, so the
        // index is created only after the column exists.
        List strings = new ArrayList();
        StringBuffer sql = new StringBuffer("ALTER TABLE ");
        sql.append(column.getTable().getName());
        sql.append(" ADD ");
        // Passing true leaves out primary key handling, so only the name and the mapped type are
        // written.
        sql.append(getColumnDeclaration(column, true));
        strings.add(sql.toString());
        if (column.isIndexed())
            strings.add(getCreateIndexSQL(column.getIndex()));
        return (String[])strings.toArray(new String[strings.size()]);
    }

    /**
     * Get the SQL fragment to declare a column. Supports optional
     * ignoring of primary keys.
     */
    protected String getColumnDeclaration(Column column, boolean ignorePK)
    {
        // The column length goes into the type map, where only the length-string type uses it;
        // with the default pattern, length 40 gives VARCHAR(40). Without ignorePK, the inherited
        // one-argument declaration is used.
        if (ignorePK)
        {
            StringBuffer sql = new StringBuffer(column.getName());
            sql.append(" ");
            sql.append(getSQLTypeMap().getType(column.getType(),
                column.getLength()));
            return sql.toString();
        } 
        return getColumnDeclaration(column);
    }

    public String toSelect(String[] cols, String[] tables, String where,
        String order, boolean distinct, boolean update)
    {
        // The superclass is always called with update false, so the only lock clause is the one
        // added here. FOR UPDATE is appended only for non-distinct selects.
        String sql = super.toSelect(cols, tables, where, order, distinct, 
            false);
        if (update && !distinct)
            sql += " FOR UPDATE";
        return sql;
    }
    
    /**
     * Retrieve a serialized object from a column.
     */
    public Object blobFromSQL(ResultSet rs, int column)
        throws SQLException
    {
        Object value = null;
        byte[] bytes = (byte[])rs.getBytes(column);
        // A SQL NULL, for which getBytes returns null, or a zero-length value, both yield null
        // without any attempt to deserialize.
        if (bytes != null && bytes.length > 0) {
            try {
                ByteArrayInputStream in = new ByteArrayInputStream(bytes);
                value = new ObjectInputStream(in).readObject();
                in.close();
            } catch (Exception e) {
                // Any failure, such as a missing class or corrupt stream, is rethrown as
                // SQLException carrying only the text of the original exception.
                throw new SQLException(e.toString());
			}
        }

        return value;
    }

    public Date dateFromSQL(ResultSet rs, int column)
        throws SQLException
    {
        try
        {
            return super.dateFromSQL(rs, column);
        }
        catch (StringIndexOutOfBoundsException sioobe)
        {
            // This fallback runs only when the inherited reader throws
            // StringIndexOutOfBoundsException: the raw text is reread and parsed with the pattern
            // below, and a ParseException becomes an SQLException.
            String dateStr = rs.getString(column);
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SS");
            try {
                 return fmt.parse(dateStr);
            } catch (ParseException pe) {
                throw new SQLException(pe.toString());
            }
        }
    }

    protected int getDatePrecision()
    {
        return 10000000;
    }

    public String getValidIndexName(String name)
    {
        return truncate(name, getMaxIndexNameLength(), "I");
    }
}
