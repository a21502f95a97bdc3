package com.belridex.kodo.impl.jdbc.ormapping;

import com.belridex.kodo.impl.jdbc.runtime.DefaultResultObjectProvider;
import com.belridex.kodo.impl.jdbc.runtime.ResultListFactory;
import com.belridex.kodo.impl.jdbc.schema.Column;
import com.belridex.kodo.impl.jdbc.sql.Select;
import com.belridex.kodo.meta.FieldMetaData;
import com.belridex.kodo.runtime.ResultList;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Maps a collection of persistent objects whose extension
 * <code>inverse</code> names the field of the element class that refers
 * back to the owner. The elements' rows hold the relation, so this
 * mapping has no columns and writes nothing: {@link #load} selects the
 * ids of the elements whose inverse field refers to the owner.
 *
 */
public class OneToManyMapping
    extends FieldMapping
    implements Relation
{
    private ClassMapping _elem = null;

    protected boolean accepts(FieldMetaData fmd)
    {
        return fmd.getTypeCode() == FieldMetaData.TYPE_COLLECTION
            && fmd.getElementTypeCode() == FieldMetaData.TYPE_FCO
            && fmd.hasExtension("inverse");
    }

    protected void map()
    {
        _elem = getRelated(getMetaData().getElementType());
    }

    /**
     * Return the mapping of the inverse field.
     */
    public OneToOneMapping getInverse()
    {
        return (OneToOneMapping) getInstance(_elem.getMetaData().getField
            (getMetaData().getStringExtension("inverse")));
    }

    public Class getRelationType()
    {
        return getMetaData().getElementType();
    }

    public Column[] getJoinColumns()
    {
        return getClassMapping().getPKColumns();
    }

    public Column[] getRelatedColumns()
    {
        return getInverse().getColumns();
    }

    /**
     * Return the list of the ids of the elements that refer to the owner
     * with the given id.
     */
    public Object load(Connection conn, Object oid)
        throws SQLException
    {
        Column[] fks = getRelatedColumns();
        Select sel = new Select(getDictionary());
        sel.select(_elem.getPKColumns(fks[0].getTable()));
        sel.where(fks, getClassMapping().getPKValues(oid));

        ResultList rows = ResultListFactory.createResultList
            (getConfiguration(), sel, conn, new DefaultResultObjectProvider()
            {
                public Object getResultObject(ResultSet rs)
                    throws SQLException
                {
                    return _elem.getObjectId(rs, 1);
                }
            });
        try
        {
            return new ArrayList(rows);
        }
        finally
        {
            rows.close();
        }
    }
}
