package com.belridex.kodo.impl.jdbc.schema;

import java.sql.SQLException;

/**
 * Provides access to the JDBC database where we will store schema information
 * necessary for schema manipulation.
 */
interface SchemaToolMetaData 
{
    /**
     * Add <code>cls</code> to the store.
     * @param cls the classname to add to the store
     */
    public void addClass (String cls) throws SQLException;
    
    /**
     * Remove <code>cls</code> from the store.
     * @param cls the classname to remove from the store
     */
    public void removeClass (String cls) throws SQLException;
    
    /**
     * @return a <code>String []</code> of the classes currently in the store
     */
    public String[] list () throws SQLException;    

    /**
     * Initialize the schema-based classname store.
     */
    public void initializeSchema (SchemaTool tool) throws SQLException; 
}
