package com.belridex.kodo.impl.jdbc.schema;

/**
 * Represents a column in a table.
 */
public class Column implements Comparable
{
    private Table _table = null;
    private String _name = null;
    private int _length = 0;
    private int _type = -1;
    private Index _index = null;
    private boolean _primaryKey = false;
    
    /**
     * Create a new column with the given name and containing table.
     */
    Column(String name, Table table) {
        _name = name;
        _table = table;
    }

    /**
     * Copy constructor.
     */
    Column(Column other, Table table) {
        this(other._name, table);
        _length = other._length;
        _type = other._type;

        if (other._index != null) {
            _index = new Index(other._index.getName(), this);
            _index.setType(other._index.getType());
        }

        _primaryKey = other._primaryKey;
    }

    /**
     * Return the local name of this column, without any table prefix.
     */
    public String getName() {
        return _name;
    }
    
    /**
     * Return the full name of this column, including any table name prefix.
     */
    public String getFullName() {
        return _table.getName() + "." + _name;
    }
    
    /**
     * Set the type of this column as defined in java.sql.Types.
     */
    public void setType(int sqlType) {
        _type = sqlType;
    }

    /**
     * Return the type of this column.
     */
    public int getType() {
        return _type;
    }
    
    /**
     * Set the length of this column.
     */
    public void setLength(int length) {
        _length = length;
    }
    
    /**
     * Return the length of this column.
     */
    public int getLength() {
        return _length;
    }
    
    /**
     * Return true if this column is indexed.
     */
    public boolean isIndexed() {
        return _index != null;
    }
    
    /**
     * Index this column with an index of the given name.
     */
    public Index addIndex(String name) {
        _index = new Index(name, this);
        return _index;
    }
    
    /**
     * Index this column with an index of the given name and type.
     */
    public Index addIndex(String name, String type) {
        Index i = addIndex(name);
        i.setType(type);
        return i;
    }

    /**
     * Return the index information if indexed, or null if unindexed.
     */
    public Index getIndex() {
        return _index;
    }

    /**
     * Remove the index from this column and return true if it had
     * one previously.
     */
    public boolean removeIndex() {
        boolean indexed = isIndexed();
        _index = null;
        return indexed;
    }
    
    /**
     * Return true if this is a primary key.
     */
    public boolean isPrimaryKey() {
        return _primaryKey;
    }
    
    /**
     * Set the primary key flag and remove any index.
     */
    public void addPrimaryKey() {
        _primaryKey = true;
        _index = null;
    }
    
    /**
     * Unset the primary key flag and return true if it was previously set.
     */
    public boolean removePrimaryKey() {
        boolean pk = isPrimaryKey();
        _primaryKey = false;
        return pk;
    }
    
    /**
     * Return the containing table.
     */
    public Table getTable() {
        return _table;
    }
    
    public int compareTo(Object other) {
        return getName().compareTo(((Column) other).getName());
    }
}
