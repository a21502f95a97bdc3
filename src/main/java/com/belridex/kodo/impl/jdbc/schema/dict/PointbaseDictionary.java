/*
 * Adapts the generic dictionary to embedded Pointbase. It sets blob and clob column types and
 * never adds a row-locking clause to selects. Blobs are read back by deserializing the column's
 * bytes into a Java object.
 */
package com.belridex.kodo.impl.jdbc.schema.dict;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Capabilities of Pointbase
 */

public class PointbaseDictionary extends GenericDictionary {


  public String getPlatform() {
    return "Pointbase Embedded";
  }

    /**
     * Both branches pass `false` for `update`, so the `update` argument is ignored on this
     * platform whatever `distinct` is.
     */
    public String toSelect(String[] cols, String[] tables, String where,
		   String order, boolean distinct, boolean update)
    {
    if (distinct)
      return super.toSelect(cols, tables, where, order, distinct, false);
    else
      return super.toSelect(cols, tables, where, order, distinct, false);
  }



  protected void setupSQLTypeMap(SQLTypeMap map) {
    // Blob values are read back as plain byte arrays rather than
    // through a stream.

    map.setBlobType ("BLOB(1M)");
	map.setClobType ("CLOB(1M)");
    
  }
  
 /**
  * Null or zero-length bytes give null. Otherwise the bytes are read as one serialized Java
  * object, and any failure becomes an `SQLException` carrying the original exception's `toString`
  * text.
  */
 public Object blobFromSQL (ResultSet rs, int column)    throws SQLException {
  Object value  = null;
  byte[] bytes = (byte [])rs.getBytes(column);
  if(bytes != null && bytes.length > 0){
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
      value = (new ObjectInputStream(bais)).readObject();
      bais.close();  // does nothing
    } catch(Exception e)  {
      throw new SQLException(e.toString());
    }
  }

  return value;
  }

}
