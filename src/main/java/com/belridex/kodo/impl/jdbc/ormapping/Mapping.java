package com.belridex.kodo.impl.jdbc.ormapping;

import com.belridex.kodo.impl.jdbc.JDBCConfiguration;
import com.belridex.kodo.impl.jdbc.schema.Column;
import com.belridex.kodo.impl.jdbc.schema.DBDictionary;
import com.belridex.kodo.impl.jdbc.sql.NonSelectingSQL;
import com.belridex.kodo.meta.ClassMetaData;
import com.belridex.kodo.meta.Extensions;
import com.belridex.kodo.meta.FieldMetaData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOFatalUserException;

import serp.util.Localizer;

/**
 * Base of the object/relational mappings, and their registry.
 * {@link #createMappings} maps persistent classes to tables: a
 * {@link ClassMapping} for each class and a {@link FieldMapping} for each
 * persistent field, found afterwards with
 * {@link ClassMapping#getInstance} and {@link FieldMapping#getInstance}.
 *
 * <P>
 * The mapping of a class: one primary table named after the class
 * (class extension <code>table</code>), holding the primary key columns
 * (<code>JDOID</code>, extension <code>pk-column</code>, for datastore
 * identity; the columns of the primary key fields for application
 * identity), the class indicator column (<code>JDOCLASS</code>,
 * <code>class-column</code>) and the lock column (<code>JDOLOCK</code>,
 * <code>lock-column</code>). Subclasses share the table of their base
 * class, or with FlatInheritanceMapping off have a table of their own
 * joined to their superclass's on the primary key. A field is mapped by
 * the first of the dictionary's field mapping classes that accepts it;
 * collections and maps get secondary tables.
 * </P>
 *
 * <P>
 * Names given by extensions are used as they are; default names go through
 * the dictionary's <code>getValidTableName</code> and
 * <code>getValidColumnName</code>. Column types are the dictionary's type
 * codes.
 * </P>
 *
 * <P>
 * The mappings work with plain values and object ids: the id of a
 * datastore identity instance is a {@link com.belridex.kodo.util.ObjectIds.Id},
 * of an application identity instance an instance of its object id class.
 * A related persistent object is given and returned as its id.
 * </P>
 *
 */
public abstract class Mapping
{
    private static Localizer _loc = Localizer.forPackage(Mapping.class);

    // ClassMetaData -> ClassMapping, FieldMetaData -> FieldMapping
    private static Map _classes = new HashMap();
    private static Map _fields = new HashMap();

    private JDBCConfiguration _conf = null;
    private DBDictionary _dict = null;

    /**
     * Create the mappings of the given persistent classes, of their
     * persistent superclasses, and of the persistent classes their fields
     * refer to; types without metadata are left out. Classes mapped before
     * keep their mappings. A subclass is known to its superclass's mapping
     * only if both are mapped, so callers pass every persistent class they
     * know of.
     */
    public static synchronized void createMappings(Class[] types,
        JDBCConfiguration conf)
    {
        // collect the metadata, superclasses and related classes included
        List metas = new ArrayList();
        for (int i = 0; i < types.length; i++)
            addMeta(metas, types[i]);
        for (int i = 0; i < metas.size(); i++)
        {
            ClassMetaData meta = (ClassMetaData) metas.get(i);
            addMeta(metas, meta.getPersistenceCapableSuperclass());
            FieldMetaData[] fmds = meta.getDeclaredFields();
            for (int j = 0; j < fmds.length; j++)
            {
                if (fmds[j].getTypeCode() == FieldMetaData.TYPE_FCO)
                    addMeta(metas, fmds[j].getType());
                if (fmds[j].getElementTypeCode() == FieldMetaData.TYPE_FCO)
                    addMeta(metas, fmds[j].getElementType());
            }
        }

        // map classes, superclasses first
        Class[] cands = conf.getDictionary().getClassMappingCandidateClasses();
        for (int done = 0, depth = 0; done < metas.size(); depth++)
        {
            for (int i = 0; i < metas.size(); i++)
            {
                ClassMetaData meta = (ClassMetaData) metas.get(i);
                if (getDepth(meta) != depth)
                    continue;
                done++;
                if (_classes.containsKey(meta))
                    continue;

                ClassMapping cm = (ClassMapping) newMapping(cands[0]);
                cm.setConfiguration(conf);
                cm.map(meta);
                _classes.put(meta, cm);
            }
        }

        // map fields; each field is mapped by the first candidate that
        // accepts it
        cands = conf.getDictionary().getFieldMappingCandidateClasses();
        for (int i = 0; i < metas.size(); i++)
        {
            ClassMetaData meta = (ClassMetaData) metas.get(i);
            ClassMapping owner = (ClassMapping) _classes.get(meta);
            FieldMetaData[] fmds = meta.getDeclaredFields();
            for (int j = 0; j < fmds.length; j++)
            {
                if (!fmds[j].isPersistent() || _fields.containsKey(fmds[j]))
                    continue;

                FieldMapping fm = null;
                for (int k = 0; fm == null && k < cands.length; k++)
                {
                    fm = (FieldMapping) newMapping(cands[k]);
                    if (!fm.accepts(fmds[j]))
                        fm = null;
                }
                if (fm == null)
                    throw new JDOFatalUserException(_loc.get("no-mapping",
                        new Object[]{ fmds[j].getName(),
                        meta.getDescribedType() }));

                fm.setConfiguration(conf);
                fm.map(fmds[j], owner);
                _fields.put(fmds[j], fm);
            }
        }
    }

    private static void addMeta(List metas, Class type)
    {
        ClassMetaData meta = ClassMetaData.getInstance(type);
        if (meta != null && !metas.contains(meta))
            metas.add(meta);
    }

    private static int getDepth(ClassMetaData meta)
    {
        int depth = 0;
        for (Class sup = meta.getPersistenceCapableSuperclass(); sup != null;
            sup = ClassMetaData.getInstance(sup)
                .getPersistenceCapableSuperclass())
            depth++;
        return depth;
    }

    private static Mapping newMapping(Class cls)
    {
        try
        {
            return (Mapping) cls.newInstance();
        }
        catch (Exception e)
        {
            throw new JDOFatalInternalException(_loc.get("bad-mapping",
                cls.getName()), e);
        }
    }

    /**
     * Forget all mappings.
     */
    public static synchronized void dropCache()
    {
        _classes = new HashMap();
        _fields = new HashMap();
    }

    static synchronized ClassMapping getClassMapping(ClassMetaData meta)
    {
        return (ClassMapping) _classes.get(meta);
    }

    static synchronized FieldMapping getFieldMapping(FieldMetaData fmd)
    {
        return (FieldMapping) _fields.get(fmd);
    }

    /**
     * Run the given INSERT, UPDATE or DELETE on the connection. The
     * parameters, as the mappings' <code>set</code> methods add them, are
     * bound in order through the statement's dictionary; with none the
     * statement runs as plain SQL.
     *
     * @return the number of rows changed
     */
    public static int execute(Connection conn, NonSelectingSQL sql,
        List params)
        throws SQLException
    {
        if (params == null || params.isEmpty())
        {
            Statement stmnt = conn.createStatement();
            try
            {
                return sql.execute(stmnt);
            }
            finally
            {
                stmnt.close();
            }
        }

        PreparedStatement stmnt = conn.prepareStatement(sql.toString());
        try
        {
            Object[] param;
            for (int i = 0; i < params.size(); i++)
            {
                param = (Object[]) params.get(i);
                sql.getDictionary().toPreparedParameter(((Column) param[0])
                    .getType(), stmnt, i + 1, param[1]);
            }
            return sql.execute(stmnt);
        }
        finally
        {
            stmnt.close();
        }
    }

    /**
     * Return the configuration the mapping was made with.
     */
    public JDBCConfiguration getConfiguration()
    {
        return _conf;
    }

    /**
     * Return the dictionary the mapping was made with.
     */
    public DBDictionary getDictionary()
    {
        return _dict;
    }

    void setConfiguration(JDBCConfiguration conf)
    {
        _conf = conf;
        _dict = conf.getDictionary();
    }

    /**
     * Return the name given by the extension of the given key, or the
     * dictionary's valid column name for the given default.
     */
    String getColumnName(Extensions ext, String key, String def)
    {
        String name = ext.getStringExtension(key);
        return (name != null) ? name : _dict.getValidColumnName(def);
    }

    /**
     * Return the name given by the <code>table</code> extension, or the
     * dictionary's valid table name for the given default.
     */
    String getTableName(Extensions ext, String def)
    {
        String name = ext.getStringExtension("table");
        return (name != null) ? name : _dict.getValidTableName(def);
    }

    /**
     * Index the given column if the extension of the given key is true.
     */
    void index(Column col, Extensions ext, String key)
    {
        if (ext.getBooleanExtension(key))
            col.addIndex(_dict.getValidIndexName(col.getTable().getName()
                + "_" + col.getName()));
    }
}
