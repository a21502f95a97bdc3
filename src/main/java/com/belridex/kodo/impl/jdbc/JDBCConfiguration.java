/*
 * Declares the JDBC settings added to Configuration as getter and setter pairs.
 * JDBCPersistenceManagerFactory reads the auto-return timeout when building its data source and
 * the warn flag when loading persistent types.
 */
package com.belridex.kodo.impl.jdbc;

import com.belridex.kodo.conf.Configuration;
import com.belridex.kodo.impl.jdbc.schema.DBDictionary;

public interface JDBCConfiguration
    extends Configuration
{
    int getAutoReturnTimeout ();
    void setAutoReturnTimeout (int sec);
	
    String getDictionaryClass ();
    void setDictionaryClass (String dictionaryClass);

    String getDictionaryProperties ();
    void setDictionaryProperties (String str);

    DBDictionary getDictionary ();
    void setDictionary (DBDictionary dictionary);
	
    String getSequenceFactoryClass ();
    void setSequenceFactoryClass (String sequenceFactoryClass);

    String getSequenceFactoryProperties ();
    void setSequenceFactoryProperties (String str);

    SequenceFactory getSequenceFactory ();
    void setSequenceFactory (SequenceFactory sequenceFactory);

    String[] getPersistentTypes ();
    void setPersistentTypes (String[] persistentTypes);

    /**
     * When true, loadPersistentTypes logs failed or unenhanced classes and goes on; when false it
     * throws instead.
     */
    boolean getWarnOnPersistentTypeFailure ();
    void setWarnOnPersistentTypeFailure (boolean warnOnFailure);

    boolean getFlatInheritanceMapping ();
    void setFlatInheritanceMapping (boolean flatMapping);
}
