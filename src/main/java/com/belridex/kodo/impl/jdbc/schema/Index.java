package com.belridex.kodo.impl.jdbc.schema;

/**
 * Represents an index on a column.
 */
public class Index
{
    private String _name = null;
    private Column _column = null;
    private String _type = null;

    /**
     * Create an index of the given name on the given column.
     */
    public Index(String name, Column column) {
        _name = name;
        _column = column;
    }

    /**
     * Return the name of this index.
     */
    public String getName() {
        return _name;
    }

    /**
     * Return the indexed column.
     */
    public Column getColumn() {
        return _column;
    }

    /**
     * Return the type of this index, or null for a plain index.
     */
    public String getType() {
        return _type;
    }

    /**
     * Set the type of this index.
     */
    public void setType(String type) {
        _type = type;
    }
}
