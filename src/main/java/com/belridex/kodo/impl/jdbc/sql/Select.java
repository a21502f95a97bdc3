package com.belridex.kodo.impl.jdbc.sql;

import com.belridex.kodo.impl.jdbc.schema.Column;
import com.belridex.kodo.impl.jdbc.schema.DBDictionary;
import com.belridex.kodo.impl.jdbc.schema.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

/**
 * A fluid-interfaced SQL selection of data. Each operation modifies the
 * object and returns a handle to itself, so calls can be chained.
 */
public class Select
    extends SQLStatement
{
    private List _selects = null;
    private List _postSelects = null;
    private StringBuffer _orders = null;
    private boolean _distinct = false;
    private boolean _update = false;

    //////////////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////////////

    public Select(DBDictionary dict)
    {
        super(dict);
        _selects = new LinkedList();
        _postSelects = new LinkedList();
    }

    /**
     * Copy constructor.
     */
    public Select(Select copy)
    {
        super(copy);
        _selects = new LinkedList(copy._selects);
        _postSelects = new LinkedList(copy._postSelects);
        if (copy._orders != null)
            _orders = new StringBuffer(copy._orders.toString());
        _distinct = copy._distinct;
        _update = copy._update;
    }

    ////////////////////
    // Accessors
    ////////////////////

    /**
     * Select DISTINCT data.
     */
    public Select setDistinct(boolean val)
    {
        _distinct = val;
        return this;
    }

    public boolean isDistinct()
    {
        return _distinct;
    }

    /**
     * Obtain locks on returned rows.
     */
    public Select setUpdate(boolean val)
    {
        _update = val;
        return this;
    }

    public boolean isUpdate()
    {
        return _update;
    }

    ////////////////////
    // Select methods
    ////////////////////

    /**
     * Add SELECT data.
     */
    public Select select(Column col)
    {
        return selectInternal(col.getTable().getName(), col.getFullName());
    }

    /**
     * Add SELECT data.
     */
    public Select select(Column[] col)
    {
        for (int i = 0; i < col.length; i++)
            select(col[i]);
        return this;
    }

    /**
     * Add SELECT data.
     */
    Select selectInternal(String table, String col)
    {
        _tables.add(table);
        _selects.add(col);
        return this;
    }

    /**
     * Select a count of all rows in a table.
     */
    public Select selectCount(Table table)
    {
        return selectCountInternal(table.getName(), "*");
    }

    /**
     * Select a count of the given column.
     */
    public Select selectCount(Column col)
    {
        return selectCountInternal(col.getTable().getName(),
            col.getFullName());
    }

    Select selectCountInternal(String table, String column)
    {
        _tables.add(table);
        _selects.add("COUNT(" + column + ")");
        return this;
    }

    /**
     * Return the SELECT columns, followed by the ORDER BY columns.
     */
    public String[] getSelects()
    {
        List selects = new LinkedList(_selects);
        selects.addAll(_postSelects);
        return (String[]) selects.toArray(new String[selects.size()]);
    }

    /**
     * Clear selections.
     */
    public void clearSelect()
    {
        _selects.clear();
    }

    ////////////////////
    // Ordering methods.
    ////////////////////

    /**
     * Order the results by the given SQL.
     */
    public Select orderBy(String sql)
    {
        if (_orders != null)
            _orders.append(", ");
        else
            _orders = new StringBuffer();
        _orders.append(sql);
        return this;
    }

    /**
     * Order the results by the given column.
     *
     * @param asc ascending order if true, descending if false
     */
    public Select orderBy(Column col, boolean asc)
    {
        return orderByInternal(col.getTable().getName(), col.getFullName(),
            asc);
    }

    Select orderByInternal(String table, String column, boolean asc)
    {
        _tables.add(table);
        if (_orders != null)
            _orders.append(", ");
        else
            _orders = new StringBuffer();
        _orders.append(column);
        if (asc)
            _orders.append(" ASC");
        else
            _orders.append(" DESC");

        // order by columns are also added to the selections
        _postSelects.add(column);
        return this;
    }

    /**
     * Return the ORDER BY string, or null if none.
     */
    public String getOrderBy()
    {
        return (_orders == null) ? null : _orders.toString();
    }

    /**
     * Clear ordering.
     */
    public void clearOrderBy()
    {
        _orders = null;
        _postSelects.clear();
    }

    /**
     * Execute the SQL; if the given statement is a
     * <code>PreparedStatement</code>, it is assumed the appropriate
     * bind variables are set already.
     */
    public ResultSet execute(Statement stmnt)
        throws SQLException
    {
        String sql = toString();
        try {
            if (stmnt instanceof PreparedStatement)
                return ((PreparedStatement) stmnt).executeQuery();
            else
                return stmnt.executeQuery(sql);
        } catch (SQLException sqe) {
            throw new SQLExceptionWrapper(sqe, sql);
        }
    }

    //////////////////////////////////////////////////////////////////
    // MISC
    //////////////////////////////////////////////////////////////////

    public boolean isValid()
    {
        if (!super.isValid())
            return false;
        if (_selects.size() == 0)
            return false;
        return true;
    }

    public void clear()
    {
        super.clear();
        _selects.clear();
        _postSelects.clear();
        _orders = null;
        _distinct = false;
        _update = false;
    }

    public String toString()
    {
        if (!isValid())
            return "";
        return _dict.toSelect(getSelects(), getTables(), getWhere(), 
            getOrderBy(), _distinct, _update);
    }

    boolean retainTableInWhere()
    {
        return true;
    }
}
