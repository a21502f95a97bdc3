package com.belridex.kodo.impl.jdbc.sql;

import com.belridex.kodo.impl.jdbc.schema.Column;
import com.belridex.kodo.impl.jdbc.schema.DBDictionary;

import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;

/**
 * Fluid-interfaced SQL statement that can be used for querying or
 * mutating a database. Each operation modifies the object and returns
 * a handle to itself, so calls can be chained.
 *
 */
public abstract class SQLStatement
{
    /**
     * Constant that can be passed to where methods to indicate
     * that a placeholder should be used.
     */
    public static final Object QMARK = new Object ();
    
    Stack _where = null;
    SortedSet _tables = null;
    DBDictionary _dict = null;

    //////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    //////////////////////////////////////////////////////////////////

    public SQLStatement(DBDictionary dict)
    {
        if (dict == null)
            throw new NullPointerException("dict = null");
        _dict = dict;
        _where = new Stack();
        _tables = new TreeSet();
    }

    /**
     * Copy constructor. Will copy data fields and aggregate components.
     */
    public SQLStatement(SQLStatement copy)
    {
        _dict = copy._dict;

        _where = new Stack();
        _where.addAll(copy._where);

        _tables = new TreeSet(copy._tables);
    }

    //////////////////////////////////////////////////////////////////
    // ACCESSORS
    //////////////////////////////////////////////////////////////////

    public DBDictionary getDictionary()
    {
        return _dict;
    }

    /**
     * Return the names of the database tables to include within this
     * statement.
     */
    public String[] getTables()
    {
        if (_tables == null)
            return new String[0];
        return (String[]) _tables.toArray(new String[_tables.size()]);
    }

    /**
     * Clear all tables from this statement.
     */
    public void clearTable()
    {
        _tables.clear();
    }

    //////////////////////////////////////////////////////////////////
    // Where clauses
    //////////////////////////////////////////////////////////////////
    
    /**
     * Add an arbitrary WHERE clause.
     */
    public SQLStatement where(String clause)
    {
        _where.push(clause);
        return this;
    }

    /**
     * Add a WHERE clause that compares the given column to a value.
     */
    public SQLStatement where(Column col, Object value)
    {
        if (value != null && value != QMARK) 
            value = _dict.toSQL(col.getType(), value);
        return whereInternal(col.getTable().getName(), columnName(col), value);
    }

    /**
     * Add a WHERE clause that compares the given column to a value.
     */
    public SQLStatement where(Column col, boolean value)
    {
        return whereInternal(col.getTable().getName(), columnName(col),
            _dict.booleanToSQL(value));
    }

    /**
     * Add a WHERE clause that compares the given column to a value.
     */
    public SQLStatement where(Column col, char value)
    {
        return whereInternal(col.getTable().getName(), columnName(col),
            _dict.charToSQL(value));
    }

    /**
     * Add a WHERE clause that compares the given column to a value.
     */
    public SQLStatement where(Column col, double value)
    {
        return whereInternal(col.getTable().getName(), columnName(col),
            _dict.doubleToSQL(value));
    }

    /**
     * Add a WHERE clause that compares the given column to a value.
     */
    public SQLStatement where(Column col, float value)
    {
        return whereInternal(col.getTable().getName(), columnName(col),
            _dict.floatToSQL(value));
    }

    /**
     * Add a WHERE clause that compares the given column to a value.
     */
    public SQLStatement where(Column col, int value)
    {
        return whereInternal(col.getTable().getName(), columnName(col),
            _dict.intToSQL(value));
    }

    /**
     * Add a WHERE clause that compares the given column to a value.
     */
    public SQLStatement where(Column col, long value)
    {
        return whereInternal(col.getTable().getName(), columnName(col),
            _dict.longToSQL(value));
    }

    /**
     * Add a WHERE clause that compares the given column to a value.
     */
    public SQLStatement where(Column col, short value)
    {
        return whereInternal(col.getTable().getName(), columnName(col),
            _dict.shortToSQL(value));
    }

    /**
     * Add WHERE clauses that compares the given columns to values.
     */
    public SQLStatement where(Column[] col, Object[] value)
    {
        for (int i = 0; i < col.length; i++) {
            where(col[i], value[i]);
            if (i > 0)
                and(this);
        }
        return this;
    }

    /**
     * Return the column name; used to determine if we should include
     * the table in the column name or not.
     */
    String columnName(Column col)
    {
        return (retainTableInWhere()) ? col.getFullName() : col.getName();
    }
    
    SQLStatement whereInternal(String table, String column, Object value)
    {
        _tables.add(table);
        if (value == null)
            _where.push(column + " IS NULL");
        else if (value == QMARK)
            _where.push(column + " = ?");
        else
            _where.push(column + " = " + value);
        return this;
    }

    public String getWhere()
    {
        if (_where.isEmpty())
            return null;
        return (String) _where.peek();
    }

    public void clearWhere()
    {
        _where.clear();
    }

    //////////////////////////////////////////////////////////////////
    // Conditionals
    //////////////////////////////////////////////////////////////////
        
    /**
     * Combine the current and previous WHERE conditionals with
     * an 'and'. Does nothing if there are fewer than 2 conditionals.
     */
    public SQLStatement and(SQLStatement same)
    {
        conditional("AND");
        return this;
    }
    
    /**
     * Combine the current and previous WHERE conditionals with
     * an 'or'. Does nothing if there are fewer than 2 conditionals.
     */
    public SQLStatement or(SQLStatement same)
    {
        conditional("OR");
        return this;
    }

    /**
     * Negate the most recent condition. 
     */
    public SQLStatement not()
    {
        if (!_where.isEmpty()) {
            String exp = (String) _where.pop();
            _where.push("NOT (" + exp + ")");
        }
        return this;
    }
    
    private void conditional(String op)
    {
        if (_where.size() < 2)
            return;

        String exp2 = (String) _where.pop();
        String exp1 = (String) _where.pop();
        _where.push("(" + exp1 + " " + op + " " + exp2 + ")");
    }

    ///////////////////////////////
    // Abstract methods
    ///////////////////////////////

    /**
     * Does this type of statement require that the table be in the name
     * of the column in the query?
     */
    abstract boolean retainTableInWhere();

    //////////////////////////////////////////////////////////////////
    // MISC
    //////////////////////////////////////////////////////////////////

    /**
     * Return false if unsufficient data has been specified to produce
     * a valid SQL statement.
     */
    public boolean isValid()
    {
        if (_tables.size() <= 0)
            return false;
        return true;
    }

    /**
     * Clear all data.
     */
    public void clear()
    {
        _tables.clear();
        _where.clear();
    }
}
