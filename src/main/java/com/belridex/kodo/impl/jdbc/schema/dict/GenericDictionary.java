package com.belridex.kodo.impl.jdbc.schema.dict;

import com.belridex.kodo.impl.jdbc.schema.Column;
import com.belridex.kodo.impl.jdbc.schema.DBDictionary;
import com.belridex.kodo.impl.jdbc.schema.DBMetaData;
import com.belridex.kodo.impl.jdbc.schema.Index;
import com.belridex.kodo.impl.jdbc.schema.Table;
import com.belridex.kodo.impl.jdbc.sql.SQLStatement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOException;

import serp.util.Strings;

/**
 * Default {@link DBDictionary} implementation.
 */
public class GenericDictionary implements DBDictionary {

    public static final NumberFormat NUMBER_FORMAT;

    static {
        NUMBER_FORMAT = new DecimalFormat("#", new DecimalFormatSymbols
        		(Locale.US));
        NUMBER_FORMAT.setMaximumFractionDigits(Integer.MAX_VALUE);
        NUMBER_FORMAT.setGroupingUsed(false);
    }

    static Class classClassMapping;
    static Class classExplicitBlobMapping;
    static Class classClobMapping;
    static Class classValueMapping;
    static Class classOneToOneMapping;
    static Class classOrderedManyToManyMapping;
    static Class classManyToManyMapping;
    static Class classOneToManyMapping;
    static Class classOrderedCollectionMapping;
    static Class classCollectionMapping;
    static Class classMapMapping;
    static Class classNToManyMapMapping;
    static Class classBlobMapping;

    /**
     * The candidate mapping classes for persistent classes.
     */
    private static final Class[] CLASS_MAPPINGS = new Class[]
    	{ classClassMapping == null
    	? classClassMapping = classForName(
    		"com.belridex.kodo.impl.jdbc.ormapping.ClassMapping")
    	: classClassMapping
    	};

    /**
     * The candidate mapping classes for fields.
     */
    private static final Class[] FIELD_MAPPINGS = new Class[]
    	{ classExplicitBlobMapping == null
    	? classExplicitBlobMapping = classForName(
    		"com.belridex.kodo.impl.jdbc.ormapping.ExplicitBlobMapping")
    	: classExplicitBlobMapping,
    	  classClobMapping == null
    	  ? classClobMapping = classForName(
    	"com.belridex.kodo.impl.jdbc.ormapping.ClobMapping")
    	  : classClobMapping,
    	  classValueMapping == null
    	  ? classValueMapping = classForName(
    	"com.belridex.kodo.impl.jdbc.ormapping.ValueMapping")
    	  : classValueMapping,
    	  classOneToOneMapping == null
    	  ? classOneToOneMapping = classForName(
    	"com.belridex.kodo.impl.jdbc.ormapping.OneToOneMapping")
    	  : classOneToOneMapping,
    	  classOrderedManyToManyMapping == null
    	  ? classOrderedManyToManyMapping = classForName(
    	"com.belridex.kodo.impl.jdbc.ormapping.OrderedManyToManyMapping")
    	  : classOrderedManyToManyMapping,
    	  classManyToManyMapping == null
    	  ? classManyToManyMapping = classForName(
    	"com.belridex.kodo.impl.jdbc.ormapping.ManyToManyMapping")
    	  : classManyToManyMapping,
    	  classOneToManyMapping == null
    	  ? classOneToManyMapping = classForName(
    	"com.belridex.kodo.impl.jdbc.ormapping.OneToManyMapping")
    	  : classOneToManyMapping,
    	  classOrderedCollectionMapping == null
    	  ? classOrderedCollectionMapping = classForName(
    	"com.belridex.kodo.impl.jdbc.ormapping.OrderedCollectionMapping")
    	  : classOrderedCollectionMapping,
    	  classCollectionMapping == null
    	  ? classCollectionMapping = classForName(
    	"com.belridex.kodo.impl.jdbc.ormapping.CollectionMapping")
    	  : classCollectionMapping,
    	  classMapMapping == null
    	  ? classMapMapping = classForName(
    	"com.belridex.kodo.impl.jdbc.ormapping.MapMapping")
    	  : classMapMapping,
    	  classNToManyMapMapping == null
    	  ? classNToManyMapMapping = classForName(
    	"com.belridex.kodo.impl.jdbc.ormapping.NToManyMapMapping")
    	  : classNToManyMapMapping,
    	  classBlobMapping == null
    	  ? classBlobMapping = classForName(
    	"com.belridex.kodo.impl.jdbc.ormapping.BlobMapping")
    	  : classBlobMapping
    	};

    	/**
    	 * Date precision constants, in nanoseconds.
    	 */
    	protected static final int NANO = 1;
    	protected static final int MICRO = 1000;
    	protected static final int MILLI = 1000000;
    	protected static final int CENTI = 10000000;
    	protected static final int DECI = 100000000;
    	protected static final int SEC = 1000000000;

    protected DBMetaData meta;
    private SQLTypeMap _typeMap = null;
    private String _schema = null;
    private int _nameTruncation = 0;
    private boolean _quoteNumbers = false;


    public GenericDictionary () {
        // setup the SQLTypeMap.
        _typeMap = new SQLTypeMap ();
        setupSQLTypeMap (_typeMap);
        setDBMetaData (null);
    }

       public void setDBMetaData (DBMetaData meta) {
        this.meta = meta;
    }

    public String toString () {
        return super.toString () + " platform=" + getPlatform ()
            + "[" + (meta == null ? "null" : meta.toString ()) + "]";
    }

     public DBMetaData getDBMetaData () {
        return meta;
    }

    public String getSchemaName () {
        return _schema;
    }

    public void setSchemaName (String schema) {
        _schema = schema;
    }

    public int getNameTruncationVersion () {
        return _nameTruncation;
    }

    public void setNameTruncationVersion (int version) {
        _nameTruncation = version;
    }

    public String getPlatform () {
        return "Generic";
    }

    public boolean getQuoteNumbers () {
        return _quoteNumbers;
    }

    public void setQuoteNumbers (boolean val) {
        _quoteNumbers = val;
    }


	////////////////////////////////////
    // SQLStatement => SQL conversion //
	////////////////////////////////////

    public final Object toSQL (int type, Object val) {
        if (val == null)
            return "NULL";
        if (val == SQLStatement.QMARK)
            return "?";

        switch (type) {
            case 0:
                return booleanToSQL ((Boolean) val);
            case 2:
                return charToSQL ((Character) val);
            case 3:
                return doubleToSQL (((Number) val).doubleValue ());
            case 4:
                return floatToSQL (((Number) val).floatValue ());
            case 5:
                return intToSQL (((Number) val).intValue ());
            case 6:
                return longToSQL (((Number) val).longValue ());
            case 7:
                return shortToSQL (((Number) val).shortValue ());
            case 8:
                return blobToSQL (val);
            case 9:
                return clobToSQL (val);
            case 11:
            case 13:
                return stringToSQL (val.toString ());
            case 12:
                return dateToSQL ((Date) val);
            case 14:
                return bigDecimalToSQL ((BigDecimal) val);
            case 15:
                return bigIntegerToSQL ((BigInteger) val);
			case 16:
				return localeToSQL ((Locale) val);
        }
		return objectToSQL (type, val);
    }

    /**
     * Convert a String object to its SQL equivalent.
     */
    public String stringToSQL (String string) {
        StringBuffer buf = new StringBuffer (string.length () + 10);
        buf.append ('\'');
        for (int i = 0; i < string.length (); i++) {
            if (string.charAt (i) == '\'')
                buf.append ('\'');
            buf.append (string.charAt (i));
        }
        buf.append ('\'');

        return buf.toString ();
    }

    /**
     * Convert a Date object to its SQL equivalent.
     */
    public Object dateToSQL (Date val) {
    	val = dateToTimestamp (val);
        return "{ts '" + val.toString () + "'}";
    }

    /**
     * Convert a Date object to a Timestamp.
     *
     * @return the timestamp
     */
    protected Timestamp dateToTimestamp (Date val) {
    	if (!(val instanceof Timestamp))
    		val = new Timestamp (val.getTime ());

    	// clear precision if we only support some precision
    	Timestamp ts = (Timestamp) val;
    	int rounded = Math.round (ts.getNanos () / getDatePrecision ());
    	ts.setNanos (rounded * getDatePrecision ());
    	return ts;
    }

    /**
     * Convert a boolean object to its SQL equivalent.
     */
    public Object booleanToSQL (boolean val) {
        return (val) ? "1" : "0";
    }

    /**
     * Convert a byte object to its SQL equivalent.
     */
    public Object byteToSQL (byte val) {
        return String.valueOf (val);
    }

    /**
     * Convert a char object to its SQL equivalent.
     */
    public Object charToSQL (char val) {
        return stringToSQL (String.valueOf (val));
    }

    /**
     * Convert a double object to its SQL equivalent.
     */
    public Object doubleToSQL (double val) {
        String numq = "";
        if (getQuoteNumbers())
            numq = "'";
        StringBuffer buf = new StringBuffer(numq);
        buf.append(NUMBER_FORMAT.format (val))
            .append(numq);
        return buf.toString ();
    }

    /**
     * Convert a float object to its SQL equivalent.
     */
    public Object floatToSQL (float val) {
        String numq = "";
        if (getQuoteNumbers())
            numq = "'";
        StringBuffer buf = new StringBuffer(numq);
        buf.append(NUMBER_FORMAT.format (val))
            .append(numq);
        return buf.toString ();
    }

    /**
     * Convert a int object to its SQL equivalent.
     */
    public Object intToSQL (int val) {
        return String.valueOf (val);
    }

    /**
     * Convert a long object to its SQL equivalent.
     */
    public Object longToSQL (long val) {
        return String.valueOf (val);
    }

    /**
     * Convert a short object to its SQL equivalent.
     */
    public Object shortToSQL (short val) {
        return String.valueOf (val);
    }

    /**
     * Convert a Locale object to its SQL equivalent.
     */
    public Object localeToSQL (Locale val) {
        return stringToSQL (val.getLanguage ()+"_"+val.getCountry ()+"_"
			+val.getVariant ());
    }

    /**
     * Convert an object to its serialized byte[] SQL form.
     */
    public Object blobToSQL (Object val) {
    	// this default implementation handles blobs by serializing the
    	// field value to a byte array
    	try {
    		ByteArrayOutputStream out = new ByteArrayOutputStream ();
    		new ObjectOutputStream (out).writeObject (val);
    		byte[] bytes = out.toByteArray ();
    		out.close ();
    		return bytes;
    	} catch (IOException ioe) {
    		throw new JDOException (ioe.getMessage (), ioe);
    	}
    }

    /**
     * Convert a Clob String object to its SQL equivalent.
     */
    public Object clobToSQL (Object val) {
        return stringToSQL (val.toString ());
    }

    /**
     * Convert a BigInteger object to its SQL equivalent.
     */
    public Object bigIntegerToSQL (BigInteger val) {
        String numq = "";
        if(getQuoteNumbers())
            numq = "'";
        StringBuffer buf = new StringBuffer(numq);
        buf.append(val.toString ())
            .append(numq);
        return buf.toString ();
    }

    /**
     * Convert a BigDecimal object to its SQL equivalent.
     */
    public Object bigDecimalToSQL (BigDecimal val) {
        String numq = "";
        if (getQuoteNumbers())
            numq = "'";
        StringBuffer buf = new StringBuffer(numq);
        buf.append(val.toString ())
            .append(numq);
        return buf.toString ();
    }

    /**
     * Convert an object to its SQL equivalent. Used for types that
     * have no specific conversion; returns the value unchanged.
     */
    public Object objectToSQL (int type, Object val) {
        return val;
    }

    ////////////////////////////////////
    // Result set => value conversion //
    ////////////////////////////////////

	/**
	 * Get the value of the specified column in the result set as the specified
	 * SQLStatement type.
	 */
	public final Object fromSQL (int type, ResultSet rs, int column)
        throws SQLException {
        Object value = null;
        switch (type) {
            case 0:
                value = new Boolean(booleanFromSQL (rs, column));
                break;
            case 1:
                value = new Byte(byteFromSQL (rs, column));
                break;
            case 2:
                value = new Character(charFromSQL (rs, column));
                break;
            case 3:
                value = new Double(doubleFromSQL (rs, column));
                break;
            case 4:
                value = new Float(floatFromSQL (rs, column));
                break;
            case 5:
                value = new Integer(intFromSQL (rs, column));
                break;
            case 6:
                value = new Long(longFromSQL (rs, column));
                break;
            case 7:
                value = new Short(shortFromSQL (rs, column));
                break;
            case 8:
                value = blobFromSQL (rs, column);
                break;
            case 9:
                value = clobFromSQL (rs, column);
                break;
            case 11:
            case 13:
                value = stringFromSQL (rs, column);
                break;
            case 12:
                value = dateFromSQL (rs, column);
                break;
            case 14:
                value = bigDecimalFromSQL (rs, column);
                break;
            case 15:
				value = bigIntegerFromSQL (rs, column);
                break;
			case 16:
				value = localeFromSQL (rs, column);
				break;
            default:
				value = objectFromSQL (type, rs, column);
        }
        if (value == null || rs.wasNull ())
            return null;
        return value;
    }

	/**
	 * Convert a boolean JDBC column to an Object.
	 */
	public boolean booleanFromSQL (ResultSet rs, int column)
        throws SQLException {
		return rs.getByte (column) != 0;
	}

	/**
	 * Convert a byte JDBC column to an Object.
	 */
	public byte byteFromSQL (ResultSet rs, int column)
        throws SQLException {
		return rs.getByte (column);
	}

	/**
	 * Convert a char JDBC column to an Object.
	 */
	public char charFromSQL (ResultSet rs, int column)
        throws SQLException {
		String str = rs.getString (column);
		return ((str == null || str.length () == 0) ? (char) 0 :
			str.charAt (0));
	}

	/**
	 * Convert a double JDBC column to an Object.
	 */
	public double doubleFromSQL (ResultSet rs, int column)
        throws SQLException {
		return rs.getDouble (column);
	}

	/**
	 * Convert a float JDBC column to an Object.
	 */
	public float floatFromSQL (ResultSet rs, int column)
        throws SQLException {
		return rs.getFloat (column);
	}

	/**
	 * Convert a int JDBC column to an Object.
	 */
	public int intFromSQL (ResultSet rs, int column)
        throws SQLException {
		return rs.getInt (column);
	}

	/**
	 * Convert a long JDBC column to an Object.
	 */
	public long longFromSQL(ResultSet rs,int column)
        throws SQLException{
		return rs.getLong (column);
	}

	/**
	 * Convert a short JDBC column to an Object.
	 */
	public short shortFromSQL(ResultSet rs,int column)
        throws SQLException {
		return rs.getShort (column);
	}

	/**
	 * Convert a BigDecimal JDBC column to an Object.
	 */
	public BigDecimal bigDecimalFromSQL (ResultSet rs, int column)
        throws SQLException {
		BigDecimal bd;
        if (this.meta.jdbcVersion == 1)
            bd= rs.getBigDecimal (column, 400);
        else {
			try
			{
				bd= rs.getBigDecimal (column);
			}
			catch (AbstractMethodError ame)
			{
				// some JDBC 2 platforms are really JDBC 1
				bd= rs.getBigDecimal (column, 400);
			}
		}
		return bd;
	}

	/**
	 * Convert a BigInteger JDBC column to an Object.
	 */
	public BigInteger bigIntegerFromSQL (ResultSet rs, int column)
        throws SQLException {
        BigDecimal bd = bigDecimalFromSQL(rs, column);
        return bd == null ? null : bd.toBigInteger ();
	}

	/**
	 * Convert a String JDBC column to an Object.
	 */
	public String stringFromSQL(ResultSet rs,int column)
        throws SQLException{
		return rs.getString (column);
	}

	/**
	 * Convert a Locale JDBC column to an Object.
	 */
	public Locale localeFromSQL (ResultSet rs, int column)
        throws SQLException {
		String str = rs.getString (column);
	
		if (str != null) {
			String[] params=Strings.split (str, "_", 3);
			return new Locale (params[0], params[1], params[2]);
		} else {
			return null;
		}
	}

	/**
	 * Convert a Clob String JDBC column to an Object.
	 */
	public String clobFromSQL (ResultSet rs, int column) throws SQLException {
		return rs.getString (column);
	}

	/**
	 * Convert a byte[] JDBC column to an Object.
	 */
	public Object blobFromSQL (ResultSet rs, int column) throws SQLException {
		// this default implementation handles blobs by deserializing the
		// bytes into an object
		byte[] bytes = (byte[]) rs.getObject (column);
		if (bytes == null || bytes.length <= 0)
			return null;

		try {
			ByteArrayInputStream in = new ByteArrayInputStream (bytes);
			Object value = new ObjectInputStream (in).readObject ();
			in.close ();
			return value;
		} catch (Exception e) {
			throw new JDOException (e.toString (), e);
		}
	}

	/**
	 * Convert a Date JDBC column to an Object.
	 */
	public Date dateFromSQL (ResultSet rs, int column) throws SQLException {
		// lower accuracy back down to millis
		Timestamp date = rs.getTimestamp (column);
		if (date != null)
			return new Date (date.getTime ());
		return null;
	}

	/**
	 * Convert an Object JDBC column to an Object.
	 */
	public Object objectFromSQL (int type, ResultSet rs, int column)
        throws SQLException {
		return rs.getObject (column);
	}

	////////////////////////////////////
    // Value => PreparedStatement     //
   	////////////////////////////////////

    public final void toPreparedParameter(int type, PreparedStatement st,
        int i, Object o)throws SQLException {
        switch (type) {
            case 0:
                booleanToPreparedParameter(st, i, (Boolean)o);
                break;
            case 1:
                byteToPreparedParameter(st, i, (Byte)o);
                break;
            case 2:
                characterToPreparedParameter(st, i, (Character)o);
                break;
            case 3:
                doubleToPreparedParameter(st, i, (Double)o);
                break;
            case 4:
                floatToPreparedParameter(st, i, (Float)o);
                break;
            case 5:
                intToPreparedParameter(st, i, (Integer)o);
                break;
            case 6:
                longToPreparedParameter(st, i, (Long)o);
                break;
            case 7:
                shortToPreparedParameter(st, i, (Short)o);
                break;
            case 8:
                blobToPreparedParameter(st, i, o);
                break;
            case 9:
                clobToPreparedParameter(st, i, (String)o);
                break;
            case 11:
            case 13:
                stringToPreparedParameter(st, i, (String)o);
                break;
            case 12:
                dateToPreparedParameter(st, i, (Date)o);
                break;
            case 14:
                bigDecimalToPreparedParameter(st, i, (BigDecimal)o);
                break;
            case 15:
                bigIntegerToPreparedParameter(st, i, (BigInteger)o);
                break;
            case 16:
                localeToPreparedParameter(st, i, (Locale)o);
                break;
            default:
                objectToPreparedParameter(type, st, i, o);
        }
    }

	public void stringToPreparedParameter(PreparedStatement st, int index,
		String val) throws SQLException {

		if (val == null) {
			st.setNull (index, Types.VARCHAR);
        } else {
			st.setString (index, val);
        }
	}

	public void dateToPreparedParameter(PreparedStatement st, int index,
 		Date val) throws SQLException {

		if (val == null) {
			st.setNull (index, Types.TIMESTAMP);
        } else {
			st.setTimestamp (index, dateToTimestamp (val));
        }
	}

	public void booleanToPreparedParameter(PreparedStatement st, int index,
		Boolean val) throws SQLException {

		if (val == null) {
			st.setNull (index, Types.TINYINT);
        } else {
			st.setBoolean (index, val.booleanValue ());
        }
	}

	public void byteToPreparedParameter(PreparedStatement st, int index,
 		Byte val) throws SQLException {

		if (val == null) {
			st.setNull (index, Types.SMALLINT);
        } else {
			st.setByte (index, val.byteValue ());
        }
	}

	public void characterToPreparedParameter(PreparedStatement st, int index,
 		Character val) throws SQLException {

		if (val == null) {
			st.setNull (index, Types.CHAR);
        } else {
			stringToPreparedParameter (st, index, val.toString ());
        }
	}

	public void doubleToPreparedParameter(PreparedStatement st, int index,
		Double val) throws SQLException {

		if (val == null) {
			st.setNull (index, Types.DOUBLE);
        } else {
			st.setDouble (index, val.doubleValue ());
        }
	}

	public void floatToPreparedParameter(PreparedStatement st, int index,
		Float val) throws SQLException {

		if (val == null) {
			st.setNull (index, Types.REAL);
        } else {
			st.setFloat (index, val.floatValue ());
        }
	}

	public void intToPreparedParameter(PreparedStatement st, int index,
		Integer val) throws SQLException {

		if (val == null) {
			st.setNull (index, Types.INTEGER);
        } else {
			st.setInt (index, val.intValue ());
        }
	}

	public void longToPreparedParameter(PreparedStatement st, int index,
		Long val) throws SQLException {

		if (val == null) {
			st.setNull (index, Types.BIGINT);
        } else {
			st.setLong (index, val.longValue ());
        }
	}

	public void shortToPreparedParameter(PreparedStatement st, int index,
		Short val) throws SQLException {

		if (val == null) {
			st.setNull (index, Types.SMALLINT);
        } else {
			st.setShort (index, val.shortValue ());
        }
	}

	public void bigIntegerToPreparedParameter(PreparedStatement st, int index,
		BigInteger val) throws SQLException {

		if (val == null) {
			st.setNull (index, Types.BIGINT);
        } else {
			st.setBigDecimal (index, new BigDecimal (val));
        }
	}

	public void bigDecimalToPreparedParameter(PreparedStatement st, int index,
		BigDecimal val) throws SQLException {

		if (val == null) {
			st.setNull (index, Types.DECIMAL);
        } else {
			st.setBigDecimal (index, val);
        }
	}

	public void localeToPreparedParameter(PreparedStatement st, int index,
		Locale val) throws SQLException {

		stringToPreparedParameter (st, index, val.getLanguage ()+"_"
			+val.getCountry ()+"_"+val.getVariant ());
	}

	public void blobToPreparedParameter(PreparedStatement st, int index,
 		Object val) throws SQLException {

        if (val == null) {
			st.setNull (index, Types.BLOB);
        } else {
            st.setObject (index, blobToSQL (val));
		}
	}

	public void clobToPreparedParameter(PreparedStatement st, int index,
 		String val) throws SQLException {

		if (val == null) {
			st.setNull (index, Types.CLOB);
        } else {
			st.setString (index, val);
        }
	}

	public void objectToPreparedParameter(int type, PreparedStatement st,
        int index, Object val) throws SQLException {
		st.setObject (index, val);
	}


    ////////////////////////
    // SQL strings        //
   	////////////////////////

   	public final String toSelect (String cols, String tables, String where,
        String order, boolean distinct, boolean forUpdate) {
        throw new UnsupportedOperationException();
    }

    public String toSelect (String[] cols, String[] tables, String where,
        String order, boolean distinct, boolean forUpdate) {
        StringBuffer buf = new StringBuffer (128);
        buf.append ("SELECT ");
        if (distinct)
            buf.append ("DISTINCT ");
        buf.append (colsToString (cols)).append (" FROM ");
        String tablesString = tablesToString (tables);
		if (tables.length > 0)
			buf.append (tablesString);
        if (where != null)
            buf.append (" WHERE ").append (where);
        if (order != null)
            buf.append (" ORDER BY ").append (order);
        if (forUpdate)
            buf.append (" FOR UPDATE");
        return buf.toString ();
    }

	/**
	 * Template method to format the columns to select.
	 */
	protected String colsToString (String[] cols) {
		return joinStringArray (cols);
	}

	/**
	 * Template method to format the tables to select from.
	 */
	protected String tablesToString (String[] tables) {
		return joinStringArray (tables);
	}

	/**
	 * Create a comma-delimited string from the given array.
	 */
	private String joinStringArray (String[] array) {
		StringBuffer buf = new StringBuffer ((array.length) * 10);
		for (int i = 0; i < array.length; i++) {
			buf.append (array[i]);
			if (i < array.length - 1)
				buf.append (", ");
		}
		return buf.toString ();
	}

    /**
     * Returns the full name of the table in a platform-safe manner.
     * The default implementation truncates table names to 30 characters.
     * This default behavior can be modified by setting the name truncation
     * preference.
     *
     * @see DBDictionary#setNameTruncationVersion
     */
    public String getValidTableName (String name) {
        return truncate (name, getMaxTableNameLength ());
    }


    /**
     * Returns the full name of the column in a platform-safe manner.
     * The default implementation truncates column names to 30 characters.
     * This default behavior can be modified by setting the name truncation
     * preference.
     *
     * @see DBDictionary#setNameTruncationVersion
     */
    public String getValidColumnName (String name) {
        return truncate (name, getMaxColumnNameLength ());
    }

    /**
     * Returns the full name of the index in a platform-safe manner.
     * The default implementation truncates index names to 30 characters.
     * This default behavior can be modified by setting the name truncation
     * preference.
     *
     * @see DBDictionary#setNameTruncationVersion
     */
    public String getValidIndexName (String name) {
        return truncate (name, getMaxIndexNameLength (), "X");
    }

    String truncate (String name, int len) {
        return truncate (name, len, "X");
    }

    String truncate (String name, int len, String suffix) {
        switch (_nameTruncation) {
            case 0:
                return truncate0 (name, len, suffix);
            default:
                return truncate1 (name, len, suffix);
        }
    }

    private String truncate0 (String name, int len) {
        return truncate0 (name, len, "X");
    }

    private String truncate0 (String name, int len, String suffix) {
        len--;
        if (name.length () > len)
            name = name.substring (0, len);
        name = name.replace (' ', '_');
        name = name.replace ('$', '_');
        if (name.startsWith ("_"))
            name = name.substring (1);
        name = name.toUpperCase ();

        if (!name.endsWith (suffix))
            name += suffix;

		return name;
    }

    private String truncate1 (String name, int maxlen) {
        return truncate1 (name, maxlen, "X");
    }

    private String truncate1 (String name, int maxlen, String suffix) {
        maxlen--;
        if (name.length () > maxlen) {
            // keep the head and the last 5 characters, then add the
            // hash of the full name to keep shortened names distinct
            StringBuffer buf = new StringBuffer (maxlen);
            buf.append (name.substring (0, maxlen - 13));
            buf.append (name.substring (name.length () - 5));
            buf.append (Integer.toHexString (name.hashCode ()));
            name = buf.append (suffix).toString ();
        } else if (!name.endsWith (suffix))
            name += suffix;

        name = name.replace (' ', '_');
        name = name.replace ('$', '_');
        if (name.startsWith ("_"))
            name = name.substring (1);
        name = name.toUpperCase ();
		return name;
    }

    /**
     * Returns the maximum length of a table name. The default
     * implementation returns 30
     */
    public int getMaxTableNameLength () {
        return 30;
    }

    /**
     * Returns the maximum length of a column name. The default
     * implementation returns 30
     */
    public int getMaxColumnNameLength () {
        return 30;
    }

    /**
     * Returns the maximum length of an index name. The default
     * implementation returns 30
     */
    public int getMaxIndexNameLength () {
        return 30;
    }

    public String[] getCreateTableSQL (Table table) {
        List commands=new LinkedList();  //CreateTable and CreateIndex
        //create the table
        Column[] columns = table.getColumns ();
        if (columns == null || columns.length < 1)
            throw new JDODataStoreException ("table.getColumns ().length < 1");

        StringBuffer sql = new StringBuffer ("CREATE TABLE ");
        sql.append (table.getName ());
        sql.append (" (");
        StringBuffer pk = new StringBuffer ();
        for (int i = 0; i < columns.length; i++) {
            if (i > 0)
                sql.append (", ");
            sql.append (getColumnDeclaration (columns[i]));
            if (columns[i].isPrimaryKey ()){
                if (pk.length () > 0)
                    pk.append (", ");
                pk.append (columns[i].getName ());
            } else if (columns[i].isIndexed ()){
                //an index
                commands.add (getCreateIndexSQL(columns[i].getIndex()));
            }
        }

        if (pk.length () > 0)
            sql.append (", PRIMARY KEY (").append (pk.toString ())
                .append (")");
        sql.append (")");
        commands.add(0, sql.toString());

        return (String[])(commands.toArray(
            new String[commands.size()]));
    }

    public String[] getDropTableSQL (Table table){
        List commands=new LinkedList();
        Column[] columns = table.getColumns ();
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].isIndexed ()){
                //an index
                commands.add(getDropIndexSQL(columns[i].getIndex()));
            }
        }
        // drop the table
        commands.add (new StringBuffer ("DROP TABLE ")
            .append (table.getName ()).toString());

        return (String[])(commands.toArray(
            new String[commands.size ()]));
    }

    public String[] getAddColumnSQL(Column column){
        //      ALTER TABLE table ADD  column datatype
        StringBuffer sql = new StringBuffer ("ALTER TABLE ");
        sql.append (column.getTable ().getName ());
        sql.append (" ADD  ");
        sql.append (getColumnDeclaration(column));
        if(column.isIndexed ())
            return new String []
                { sql.toString(), getCreateIndexSQL(column.getIndex())};
        else
            return new String [] { sql.toString()};

    }


    public String[] getDropColumnSQL(Column column){
        //ALTER TABLE table DROP  column
        StringBuffer sql = new StringBuffer ("ALTER TABLE ");
        sql.append (column.getTable ().getName ());
        sql.append (" DROP  ");
        sql.append (column.getName());
        if(column.isIndexed ())
            return new String []
                { getDropIndexSQL(column.getIndex()), sql.toString()};
        else
            return new String [] { sql.toString()} ;
    }


    /**
     * Returns the SQL required to create the given index.
     */
    protected String getCreateIndexSQL (Index index){
        // create the index
        StringBuffer sql = new StringBuffer ("CREATE INDEX ");
        sql.append (index.getName());
        sql.append (" ON ");
        sql.append (index.getColumn ().getTable ().getName());
        sql.append (" (");
        sql.append (index.getColumn().getName());
        sql.append(")");
        return sql.toString();
    }

    /**
     * Returns the SQL required to drop the given index.
     */
    protected String getDropIndexSQL(Index index){
        return new StringBuffer ("DROP INDEX ")
            .append (index.getName ()).toString();
    }


    /**
     * Returns the full declaration of the given SQLColumn.
     */
    protected String getColumnDeclaration (Column column) {
        StringBuffer sql = new StringBuffer (column.getName ()).append (" ");
        sql.append (_typeMap.getType (column.getType(),column.getLength()));
        if (column.isPrimaryKey ())
            sql.append (" NOT NULL");
        return sql.toString ();
    }
    

    /**
     * Return the SQLTypeMap for this Dictionary.
     */
    protected SQLTypeMap getSQLTypeMap () {
        return _typeMap;
    }

    /**
     * This method is called once prior to any calls to {@link #getSQLTypeMap
     * getSQLTypeMap}.  Subclasses can override this method to initialize
     * any custom JDBC type mappings that they need in the SQL type map.
     */
    protected void setupSQLTypeMap (SQLTypeMap map) {
        // no default types, but allow overrides
    }
    /**
     * Number of nanoseconds precision (nanos % datePrecision == 0) this
     * datastore supports for storing dates.
     */
    protected int getDatePrecision () {
    	return MILLI;
    }
 

    public ResultSet getTables(Connection conn) throws SQLException {
        return conn.getMetaData ().getTables (conn.getCatalog (),
            _schema, "%", null);
    }

    public ResultSet getColumns(String tableName,Connection conn)
        throws SQLException {
        return conn.getMetaData ().getColumns (conn.getCatalog (),
            getSchemaName(), tableName, "%");
    }


    public Class[] getClassMappingCandidateClasses () {
    	return CLASS_MAPPINGS;
    }

    public Class[] getFieldMappingCandidateClasses () {
    	return FIELD_MAPPINGS;
    }


	static Class classForName (String className) {
		try {
			return Class.forName (className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError (e.getMessage ());
		}
	}
}
