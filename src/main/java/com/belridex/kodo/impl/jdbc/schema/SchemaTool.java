package com.belridex.kodo.impl.jdbc.schema;

import com.belridex.kodo.conf.Configuration;
import com.belridex.kodo.conf.Configurations;
import com.belridex.kodo.conf.JDOVersion;
import com.belridex.kodo.impl.jdbc.JDBCConfiguration;
import com.belridex.kodo.impl.jdbc.JDBCSimpleConfiguration;
import com.belridex.kodo.impl.jdbc.datasource.ConnectionImpl;
import com.belridex.kodo.impl.jdbc.ormapping.ClassMapping;
import com.belridex.kodo.impl.jdbc.ormapping.FieldMapping;
import com.belridex.kodo.impl.jdbc.ormapping.Mapping;
import com.belridex.kodo.impl.jdbc.ormapping.PrimaryTable;
import com.belridex.kodo.impl.jdbc.ormapping.SecondaryTable;
import com.belridex.kodo.impl.jdbc.runtime.DefaultResultObjectProvider;
import com.belridex.kodo.impl.jdbc.runtime.ResultListFactory;
import com.belridex.kodo.impl.jdbc.runtime.SQLExceptions;
import com.belridex.kodo.meta.ClassMetaData;
import com.belridex.kodo.meta.FieldMetaData;
import com.belridex.kodo.meta.JDOMetaDataParser;
import com.belridex.kodo.util.ObjectIds;
import com.belridex.modules.tools.compiler.ClassArgParser;
import com.belridex.modules.tools.compiler.MetaDataParser;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.JDOFatalDataStoreException;

import serp.util.Localizer;
import serp.util.Options;

/**
 * Tool for manipulating schemas using a JDBC {@link Connection}.
 *
 * Alternatively, the SQL can be written to a <code>PrintWriter</code>
 * set with {@link #setOutputWriter} instead of being executed.
 *
 * This class can also be invoked from the
 * command line; see {@link #main} for details.
 *
 * @see #main
 */
public class SchemaTool
{
    private static Localizer _loc = Localizer.forPackage(SchemaTool.class);

    /**
     * Output file name for {@link #main} that sends the SQL to
     * stdout.
     */
    public static String OUTPUT_STDOUT = "stdout";

    /**
     * Action name for {@link #main}: add missing schema components.
     */
    public static String ADD = "add";

    /**
     * Action name for {@link #main}: add missing and drop unused
     * schema components.
     */
    public static String REFRESH = "refresh";

    /**
     * Action name for {@link #main}: drop schema components.
     */
    public static String DROP = "drop";

    /**
     * Action name for {@link #main}: unregister classes from the schema.
     */
    public static String UNREGISTER = "unregister";

    /**
     * Action name for {@link #main}: register classes in the schema.
     */
    public static String REGISTER = "register";

    /**
     * Action name for {@link #main}: list registered classes.
     */
    public static String LIST = "list";

    private ConnectionImpl _conn = null;
    private JDBCConfiguration _conf = null;
    private boolean _ignoreErrs = false;
    private SchemaToolMetaData _schemaMeta = null;
    private Map _colNamesCache = new HashMap();
    private PrintWriter _sqlWriter = null;
    private boolean _cacheTables = true;
    private CaseInsensitiveSet _tableCache = null;

    /**
     * Constructor. Requires a {@link JDBCConfiguration}
     * for the connection information.
     */
    public SchemaTool(JDBCConfiguration conf)
    {
        JDOVersion.checkValid(true, conf.getLicenseKey());
        try
        {
            _conf = conf;
            _conn = new ConnectionImpl(conf.getConnectionURL(),
                conf.getConnectionUserName(),
                conf.getConnectionPassword());
            _schemaMeta = new ConfigurationSchemaMetaData(this);
            if (_schemaMeta.list() == null)
                _schemaMeta = new DBSchemaMetaData(this);
        }
        catch (SQLException se)
        {
            throw new JDOFatalDataStoreException(_loc.get("connect-error",
                new String[]
                    {
                    conf.getConnectionUserName(),
                    conf.getConnectionURL()
                    }), SQLExceptions.exceptions(se));
        }
    }

    /**
     * Return the configuration this {@link SchemaTool} is using.
     */
    public JDBCConfiguration getConfiguration()
    {
        return _conf;
    }

    /**
     * Return the connection this {@link SchemaTool} is using.
     */
    public Connection getConnection()
    {
        return _conn;
    }

    /**
     * Close the connection this {@link SchemaTool} was using.
     */
    public void close()
        throws SQLException
    {
        _conn.close();
    }

    /**
     * Return true if the schema tool will ignore SQL errors thrown
     * when altering the schema.
     */
    public boolean getIgnoreErrors()
    {
        return _ignoreErrs;
    }

    /**
     * Set whether table information retrieved from the
     * {@link java.sql.DatabaseMetaData} of the database is cached;
     * defaults to true.
     */
    public void setCacheTables(boolean cacheTables)
    {
        _cacheTables = cacheTables;
    }

    /**
     * Return true if table information retrieved from the
     * {@link java.sql.DatabaseMetaData} of the database is cached;
     * defaults to true.
     */
    public boolean getCacheTables()
    {
        return _cacheTables;
    }

    /**
     * Set whether the schema tool will ignore SQL errors thrown
     * when altering the schema.
     */
    public void setIgnoreErrors(boolean ignoreErrs)
    {
        _ignoreErrs = ignoreErrs; 
    }

    /**
     * Set the Writer to write SQL to.
     */
    public void setOutputWriter(PrintWriter out)
        throws IOException
    {
        _sqlWriter = out;
    }

    /**
     * Drop the table(s) for the given persistence-capable class.
     */
    public void drop(Class type)
        throws SQLException
    {
        drop(new Class[]{ type });
    }

    /**
     * Drop the table(s) for the given persistence-capable classes.
     */
    public void drop(Class[] types)
        throws SQLException
    {
        _schemaMeta.initializeSchema(this);
        createMappings(types);
        types = removeSubs(types);
        for (int i = 0; i < types.length; i++)
        {
            log(_loc.get("dropping", types[i]));
            ClassMetaData meta = getClassMetaData(types[i]);
            dropTables(getSecondaryTables(meta, false));
            Table[] primaryTables = getPrimaryTables(meta, false, false, false);
            if (meta.getPersistenceCapableSuperclass() != null)
            {
                // tables are shared with the superclass -- drop only
                // this class's columns
                for (int j = 0; j < primaryTables.length; j++)
                    dropColumns(primaryTables[j].getColumns());
            }
            else 
                // base class: drop the whole tables
                dropTables(primaryTables);

            _schemaMeta.removeClass(types[i].getName());
            Class[] subs = ClassMapping.getInstance(meta).getSubclasses();
            for (int j = 0; j < subs.length; j++)
                _schemaMeta.removeClass(subs[j].getName());
        }
    }

    /**
     * Add the table(s) for the given persistence-capable class.
     * Existing tables only get their missing columns added.
     */
    public void add(Class type)
        throws SQLException
    {
        add(new Class[]{ type });
    }

    /**
     * Add the table(s) for the given persistence-capable classes.
     * Existing tables only get their missing columns added.
     */
    public void add(Class[] types)
        throws SQLException
    {
        refresh(types, false);
    }

    /**
     * Refresh the table(s) for the given persistence-capable class.
     * Creates tables that don't exist, adds missing columns
     * to existing tables and removes unmatched columns.
     */
    public void refresh(Class type)
        throws SQLException
    {
        refresh(new Class[]{ type });
    }

    /**
     * Refresh the table(s) for the given persistence-capable classes.
     * Creates tables that don't exist, adds missing columns
     * to existing tables and removes unmatched columns.
     */
    public void refresh(Class[] types)
        throws SQLException
    {
        refresh(types, true);
    }

    /**
     * Refresh the schema for the given classes. The drop flag
     * indicates whether to remove unmatched columns.
     */
    private void refresh(Class[] types, boolean dropUnused)
        throws SQLException
    {
        _schemaMeta.initializeSchema(this);
        createMappings(types);
        types = removeSubs(types);
        for (int i = 0; i < types.length; i++)
        {
            if (dropUnused)
                log(_loc.get("refreshing", types[i]));
            else
                log(_loc.get("adding", types[i]));

            ClassMetaData meta = getClassMetaData(types[i]);
            Table[] tables = getSecondaryTables(meta, true);
            if (dropUnused)
                refreshTables(tables);
            else
                addTables(tables);

            tables = getPrimaryTables(meta, true, false, true);
            addTables(tables);
            if (dropUnused)
            {
                tables = getPrimaryTables(meta, true, true, true);
                alterTables(tables, false, true);
            }

            _schemaMeta.addClass(types[i].getName());
            Class[] subs = ClassMapping.getInstance(meta).getSubclasses();
            for (int j = 0; j < subs.length; j++)
                _schemaMeta.addClass(subs[j].getName());

            for (Class superClass=meta.getPersistenceCapableSuperclass();
                superClass != null;
                superClass = meta.getPersistenceCapableSuperclass())
            {
                _schemaMeta.addClass(superClass.getName());
                meta = ClassMetaData.getInstance(superClass);
            }
        }
    }

    private Class[] removeSubs(Class[] types)
    {
        Collection bases = new HashSet(Arrays.asList(types));

        for (int i = 0; i < types.length; i++)
        {
            ClassMapping cm = ClassMapping.getInstance
                (getClassMetaData(types[i]));

            // remove subclasses so we refresh them only via base class
            Class[] subs = cm.getSubclasses();
            for (int j = 0; j < subs.length; j++)
                bases.remove(subs[j]);
        }

        return (Class[]) bases.toArray(new Class[bases.size()]);
    }

    /**
     * Returns the list of classes currently registered in the 
     * database schema table.
     */
    public String[] list()
        throws SQLException
    {
        return _schemaMeta.list();
    }

    /**
     * Unregisters the given class. The name "all" also unregisters
     * every listed class.
     */
    public void unregister(String className)
        throws SQLException
    {
        _schemaMeta.initializeSchema(this);
        if ("all".equals(className))
            unregister(list());

        log(_loc.get("unregistering", className));
        _schemaMeta.removeClass(className);
    }

    /**
     * Unregisters the given classes.
     */
    public void unregister(String[] classNames)
        throws SQLException
    {
        for (int i = 0; i < classNames.length; i++)
            unregister(classNames[i]);
    }

    /**
     * Registers the given class.
     */
    public void register(String className)
        throws SQLException
    {
        _schemaMeta.initializeSchema(this);
        log(_loc.get("registering", className));
        _schemaMeta.addClass(className);
    }

    /**
     * Registers the given classes.
     */
    public void register(String[] classNames)
        throws SQLException
    {
        for (int i = 0; i < classNames.length; i++)
            register(classNames[i]);
    }

    /**
     * Drops the given table.
     */
    public void dropTable(Table table)
        throws SQLException
    {
        if (tableExists(table))
        {
            dropTableCacheData(table);
            executeSQL(_conf.getDictionary().getDropTableSQL(table));
            if (_cacheTables)
                getTables().remove(table.getName());
        }
    }

    /**
     * Drops the given tables.
     */
    public void dropTables(Table[] tables)
        throws SQLException
    {
        for (int i = 0; i < tables.length; i++)
            dropTable(tables[i]);
    }

    /**
     * Adds the given table. If the table already exists, any non-existent
     * columns are added.
     */
    public void addTable(Table table)
        throws SQLException
    {
        if (tableExists(table))
            alterTable(table, true, false);
        else
            createTable(table);
    }

    /**
     * Adds the given tables. If a table already exists, any non-existent
     * columns are added.
     */
    public void addTables(Table[] tables)
        throws SQLException
    {
        for (int i = 0; i < tables.length; i++)
            addTable(tables[i]);
    }

    /**
     * Refreshes the given table. Any non-existent columns are added, any
     * extra columns are removed.
     */
    public void refreshTable(Table table)
        throws SQLException
    {
        if (tableExists(table))
            alterTable(table, true, true);
        else
            createTable(table);
    }

    /**
     * Refreshes the given tables. Any non-existent columns are added, any
     * extra columns are removed.
     */
    public void refreshTables(Table[] tables)
        throws SQLException
    {
        for (int i = 0; i < tables.length; i++)
            refreshTable(tables[i]);
    }

    /**
     * Drop the given column if it exists. If the column does not
     * exist, take no action.
     *
     * If the dictionary has no SQL for dropping columns, log
     * and continue.
     */
    public void dropColumn(Column column)
        throws SQLException
    {
        if (columnExists(column))
        {
            String[] sql = _conf.getDictionary().getDropColumnSQL(column);
            if (sql == null || sql.length == 0)
                log(_loc.get("cant-drop-cols", column.getFullName()));
            else
            {
                dropTableCacheData(column.getTable());
                executeSQL(sql);
            }
        }
    }

    /**
     * Drop the given columns.
     */
    public void dropColumns(Column[] columns)
        throws SQLException
    {
        for (int i = 0; i < columns.length; i++)
            dropColumn(columns[i]);
    }

    /**
     * Adds the given column. If the column already exists, no action is
     * taken.
     */
    public void addColumn(Column column)
        throws SQLException
    {
        if (!columnExists(column))
        {
            if (!tableExists(column.getTable()))
                throw new SQLException(_loc.get("no-table",
                    column.getTable().getName()));

            dropTableCacheData(column.getTable());
            executeSQL(_conf.getDictionary().getAddColumnSQL(column));
        }
    }

    /**
     * Adds the given columns. If a column already exists, it is ignored.
     */
    public void addColumns(Column[] columns)
        throws SQLException
    {
        for (int i = 0; i < columns.length; i++)
            addColumn(columns[i]);
    }

    /**
     * Return all secondary tables defined for the given class,
     * its subclasses and optionally its superclasses.
     */
    private Table[] getSecondaryTables(ClassMetaData meta,
        boolean includeSupers)
    {
        FieldMetaData[] fmds = getFieldMetaDataForTree(meta, includeSupers);
        LinkedList tables = new LinkedList();
        FieldMapping fm;

        for (int i = 0; i < fmds.length; i++)
        {
            fm = FieldMapping.getInstance(fmds[i]);
            if (fm instanceof SecondaryTable)
                tables.add(((SecondaryTable) fm).getSecondaryTable());
        }

        return (Table[]) tables.toArray(new Table[tables.size()]);
    }

    /**
     * Return the primary tables for the given class.
     *
     * @param includeSupers whether to also keep columns of superclass fields
     * @param includeSibs whether to start from the topmost superclass
     * @param includeJDO whether to also keep jdo columns
     */
    private Table[] getPrimaryTables(ClassMetaData meta, boolean includeSupers,
        boolean includeSibs, boolean includeJDO)
    {
        // cant include sibs without supers
        if (!includeSupers && includeSibs)
            throw new IllegalArgumentException();

        ClassMapping cm = ClassMapping.getInstance(meta);

        // get the primary table
        Table[] tables = cm.getPrimaryTables();
        Column[] cols;

        // add and cache the primary tables and their columns
        HashMap allTables = new HashMap();
        for (int i = 0; i < tables.length; i++)
            allTables.put(tables[i].getName(), tables[i].clone());
        
        // walk the tree of subclasses, adding columns or tables as necessary
        Class[] subs = cm.getSubclasses();
        ClassMetaData subMeta;
        Table t;
        for (int i = 0; i < subs.length; i++)
        {
            // get primary tables for this subclass
            subMeta = ClassMetaData.getInstance(subs[i]);
            tables = ClassMapping.getInstance(subMeta).getPrimaryTables();

            for (int j = 0; j < tables.length; j++)
            {
                // add columns to existing table
                if (allTables.containsKey(tables[j].getName()))
                {
                    t = (Table) allTables.get(tables[j].getName());
                    cols = tables[j].getColumns();
                    for (int k = 0; k < cols.length; k++)
                        t.addColumn(cols[k]);
                }
                else // add this table as a new table
                    allTables.put(tables[j].getName(), tables[j].clone());
            }
        }

        tables = (Table[]) allTables.values().
            toArray(new Table[allTables.values().size()]);

        if (includeJDO && includeSupers && includeSibs)
            return tables;

        // now remove all columns that are not kept from the tables
        for (int i = 0; i < tables.length; i++)
        {
            cols = tables[i].getColumns();

            if (includeSibs)
            {
                // go to the top most class
                Class superClass = meta.getPersistenceCapableSuperclass();
                while (superClass != null)
                {
                    meta = ClassMetaData.getInstance(superClass);
                    superClass = meta.getPersistenceCapableSuperclass();
                }
            }

            Set keep = new HashSet();
            if (includeJDO)
            {
                Column jdoCol = cm.getClassIndicatorColumn();
                if (jdoCol != null)
                    keep.add(jdoCol.getFullName());

                jdoCol = cm.getLockColumn();
                if (jdoCol != null)
                    keep.add(jdoCol.getFullName());

                Column[] otherCols = cm.getPKColumns();
                if (otherCols != null)
                    for (int j = 0; j < otherCols.length; j++)
                        keep.add(otherCols[j].getFullName());
            }

            FieldMetaData[] fmds = getFieldMetaDataForTree(meta, includeSupers);
            FieldMapping fm;
            for (int j = 0; j < fmds.length; j++) {
                fm = FieldMapping.getInstance(fmds[j]);
                if (fm instanceof PrimaryTable) {
                    Column[] otherCols = ((PrimaryTable) fm).getColumns();
                    for (int k = 0; k < otherCols.length; k++)
                        keep.add(otherCols[k].getFullName());
                }
            }

            for (int j = 0; j < cols.length; j++)
            {
                String name = cols[j].getName();
                boolean jdo = (name.length() > 3) ?
                    name.substring(0, 3).equalsIgnoreCase("jdo") :
                    false;

                // remove the column if this is a jdo-column w/o jdo requested
                // or if its not a jdo column and is not found in the list
                if ((!includeJDO && jdo) ||
                    (!jdo && !keep.contains(cols[j].getFullName())))
                {
                    tables[i].removeColumn(cols[j]);
                }
            }
        }

        return tables;
    }

    /**
     * Return the field metadata for the given class (optionally with
     * inherited fields) and the declared fields of its subclasses.
     */
    private FieldMetaData[] getFieldMetaDataForTree(ClassMetaData meta,
        boolean includeSupers) 
    {
        FieldMetaData[] fmds;

        // get metadata for this class
        if (includeSupers)
            fmds = meta.getFields();
        else 
            fmds = meta.getDeclaredFields();

        Collection fmdList = new LinkedList(Arrays.asList(fmds));

        // collect up all fmds in the tree 
        Class[] subs = ClassMapping.getInstance(meta).getSubclasses();
        for (int i = 0; i < subs.length; i++) 
        {
            meta = getClassMetaData(subs[i]);
            // only the declared (not inherited) fields of each subclass
            fmdList.addAll(Arrays.asList(meta.getDeclaredFields()));
        }

        return (FieldMetaData[]) fmdList.toArray(new FieldMetaData[fmdList.size()]);
    }

    /**
     * Return metadata for the given type.
     */
    private ClassMetaData getClassMetaData(Class type)
    {
        ClassMetaData meta = ClassMetaData.getInstance(type);
        if (meta == null)
            throw new IllegalArgumentException(_loc.get("not-pers", type));

        return meta;
    }

    /**
     * Create the object mappings for the given types, along with any
     * superclasses. Also add any types that are in the database's list
     * of schemas.
     */
    private void createMappings(Class[] types)
        throws SQLException
    {
        Set set = new HashSet();
        set.addAll(Arrays.asList(types));

        ClassMetaData meta;
        Class superClass;
        for (int i = 0; i < types.length; i++)
        {
            meta = ClassMetaData.getInstance(types[i]);
            while (meta != null)
            {
                superClass = meta.getPersistenceCapableSuperclass();
                if (superClass == null || !set.add(superClass))
                    break;

                meta = ClassMetaData.getInstance(superClass);
            }
        }

        // also add the types registered in the schema
        String[] dbTypes = list();
        try
        {
            for (int i = 0; i < dbTypes.length; i++)
                set.add(Class.forName(dbTypes[i]));
        }
        catch (Exception e)
        {
            if (!_conf.getWarnOnPersistentTypeFailure())
                throw new SQLException(e.toString());

            log(e.toString());
        }

        // create mappings
        Class[] persTypes = (Class[]) set.toArray(new Class[set.size()]);
        Mapping.createMappings(persTypes, _conf);
    }

    /**
     * Create a new table with the given columns.
     */
    private void createTable(Table table)
        throws SQLException
    {
        if (table.getColumns().length == 0)
            return;

        dropTableCacheData(table);
        executeSQL(_conf.getDictionary().getCreateTableSQL(table));
        if (_cacheTables)
            getTables().add(table.getName());
    }

    /**
     * Alter the given existing tables. addNew specifies whether to add
     * missing columns; dropUnused specifies whether to drop columns that
     * exist in the database but not on the given table.
     */
    private void alterTables(Table[] tables, boolean addNew, boolean dropUnused)
        throws SQLException
    {
        for (int i = 0; i < tables.length; i++)
            alterTable(tables[i], addNew, dropUnused);
    }

    /**
     * Alter the given existing table. addNew specifies whether to add
     * missing columns; dropUnused specifies whether to drop columns that
     * exist in the database but not on the given table.
     */
    private void alterTable(Table table, boolean addNew, boolean dropUnused)
        throws SQLException
    {
        Collection columnNames = new CaseInsensitiveSet();
        columnNames.addAll(getColumnNames(table));

        Column[] cols = table.getColumns();
        for (int i = 0; i < cols.length; i++)
        {
            if (columnNames.remove(cols[i].getName()))
                continue;

            if (addNew)
            {
                dropTableCacheData(cols[i].getTable());
                executeSQL(_conf.getDictionary().getAddColumnSQL(cols[i]));
            }
        }

        // if there are columns left in the list, we haven't seen them and
        // they will have to be dropped
        if (dropUnused)
        {
            Iterator itr = columnNames.iterator();
            while (itr.hasNext())
                dropColumn(new Column((String) itr.next(), table));
        }
    }

    /**
     * Return true if the given table exists.
     */
    private boolean tableExists(Table table)
        throws SQLException
    {
        return getTables().contains(table.getName());
    }

    /**
     * Return the Set of all tables according to the database's 
     * {@link java.sql.DatabaseMetaData}
     */
    private CaseInsensitiveSet getTables()
        throws SQLException
    {
        if (_cacheTables && (_tableCache != null))
            return _tableCache;

        _tableCache = new CaseInsensitiveSet();
        try
        {
            _conn.getMetaData();
            ResultSet rs = _conf.getDictionary().getTables(_conn);
            List res = ResultListFactory.createResultList(_conf, rs,
                new DefaultResultObjectProvider()
            {
                public Object getResultObject(ResultSet rs)
                    throws SQLException
                {
                    return rs.getString("TABLE_NAME");
                }
            });
            _tableCache.addAll(res);
        }
        catch (SQLException se)
        {
            handleException(se);
            return new CaseInsensitiveSet();
        }

        return _tableCache;
    }

    /**
     * Return if a column exists.
     */
    private boolean columnExists(Column column)
        throws SQLException
    {
        if (column == null || !tableExists(column.getTable()))
            return false;

        return getColumnNames(column.getTable()).contains(column.getName());
    }

    /**
     * Drop cached data for the given table.
     */
    private void dropTableCacheData(Table t)
    {
        _colNamesCache.remove(t.getName());
    }

    /**
     * Return the Set of column names according to the database's 
     * {@link java.sql.DatabaseMetaData}.
     */
    private Collection getColumnNames(Table table)
        throws SQLException
    {
        Collection names = (Collection) _colNamesCache
            .get(table.getName());

        if (names != null)
            return names;

        try
        {
            CaseInsensitiveSet tables = getTables();
            if (!tables.contains(table.getName()))
                return new CaseInsensitiveSet();

            String tableName = (String) tables.getOriginal(table.getName());
            ResultSet rs = _conf.getDictionary().getColumns(tableName, _conn);
            names = new CaseInsensitiveSet();
            names.addAll(ResultListFactory.createResultList(_conf, rs,
                new DefaultResultObjectProvider()
            {
                public Object getResultObject(ResultSet rs)
                    throws SQLException
                {
                    return rs.getString("COLUMN_NAME");
                }
            }));

            _colNamesCache.put(table.getName(), names);
        }
        catch (SQLException se)
        {
            handleException(se);
            return new CaseInsensitiveSet();
        }

        return names;
    }

    /**
     * Execute the given SQL, ignoring errors if {@link #getIgnoreErrors}
     * returns true. If a writer has been set using {@link #setOutputWriter},
     * write the SQL to the writer instead of executing it.
     */
    void executeSQL(String[] sql)
        throws SQLException
    {
        if (_sqlWriter != null)
        {
            for (int i = 0; i < sql.length; i++)
            {
                _sqlWriter.write(sql[i]);
                _sqlWriter.write(";\n");
            }
            _sqlWriter.flush();
            return;
        }

        Statement statement = _conn.createStatement();
        try
        {
            for (int i = 0; i < sql.length; i++)
            {
                try
                {
                    statement.executeUpdate(sql[i]);
                }
                catch (SQLException se)
                {
                    log(sql[i]);
                    handleException(se);
                }
            }
        }
        finally
        {
            try
            {
                statement.close();
            }
            catch (SQLException se)
            {
            }
        }
    }
    
    /**
     * Handle the given exception; throw if {@link #getIgnoreErrors} returns
     * false, otherwise log to the configuration logger.
     */
    private void handleException(SQLException sql)
        throws SQLException
    {
        if (!_ignoreErrs)
            throw sql;

        log(sql.getMessage());
    }

    /**
     * Log the given text using the logger given in the configuration.
     */
    void log(String msg)
    {
        log(_conf, msg);
    }

    /**
     * Log the given text using the logger given in the configuration.
     */
    static void log(Configuration conf, String msg) {
        PrintWriter out = conf.getLogWriter();
        if (out != null)
        {
            out.println(msg);
            out.flush();
        }
    }

    /**
     * Command line entry point. Recognized options are
     * <code>action</code> (one of add, refresh, drop, unregister,
     * register, list), <code>db</code>, <code>ignoreErrors</code> and
     * <code>outfile</code> (a file to append the SQL to, or
     * "<tt>stdout</tt>"); all options also populate the configuration.
     * The remaining arguments name the classes to act on; if there are
     * none, the registered classes are used.
     */
    public static void main(final String[] args)
        throws SQLException, ClassNotFoundException, IOException
    {
        // get options
        final Options opts = new Options();

        String[] rem = opts.setFromCmdLine(args);
        String action = opts.getProperty("action");

        JDBCConfiguration conf;

        if (opts.getProperty("db") != null)
            conf = new JDBCSimpleConfiguration(opts.getProperty("db"));
        else
            conf = new JDBCSimpleConfiguration();
        Configurations.populateConfiguration(conf, opts);
        boolean ignoreErrors = opts.getBooleanProperty("ignoreErrors");
        String file = opts.getProperty("outfile");

        // keep log output apart from the SQL output
        if (file != null && file.length() > 0) {
            if (OUTPUT_STDOUT.equals(file)) {
                conf.setLogWriter(new PrintWriter(System.err, true));
            } else {
                conf.setLogWriter(new PrintWriter(System.out, true));
            }
        }
        SchemaTool.main(conf, action, ignoreErrors, file, rem,
                Thread.currentThread().getContextClassLoader(), false);
    }

    /**
     * Run the given action on the classes named by the given arguments.
     */
    public static void main(final JDBCConfiguration conf, String action,
        final boolean ignoreErrors, final String outFile, String[] args,
        ClassLoader loader, boolean dropCache)
        throws SQLException, ClassNotFoundException, IOException
    {
        if (dropCache)
        {
            ClassMetaData.dropCache();
            Mapping.dropCache();
            ObjectIds.dropCache();
            MetaDataParser.dropCache();
            JDOMetaDataParser.dropCache();
        }

        boolean add = ADD.equals(action);
        boolean refresh = REFRESH.equals(action);
        boolean drop = DROP.equals(action);
        boolean unregister = UNREGISTER.equals(action);
        boolean register = REGISTER.equals(action);
        boolean list = LIST.equals(action);

        if (!add && !refresh && !drop && !unregister && !register &&
            !list)
            throw new IllegalArgumentException(_loc.get("tool-usage"));

        run(new SchemaTool(conf), action, ignoreErrors, outFile, args, loader,
            dropCache);
    }

    /**
     * Run the given action with the given tool on the classes named by
     * the given arguments, then close the tool.
     */
    private static void run(SchemaTool tool, String action,
        final boolean ignoreErrors, final String outFile, String[] args,
        ClassLoader loader, boolean dropCache)
        throws SQLException, ClassNotFoundException, IOException
    {
        JDBCConfiguration conf = tool.getConfiguration();
        tool.setIgnoreErrors(ignoreErrors);
        PrintWriter out = conf.getLogWriter();
        if (out == null)
            out = new PrintWriter(System.out);

        if (OUTPUT_STDOUT.equals(outFile)) {
            tool.setOutputWriter(new PrintWriter(System.out));
        } else if (outFile != null && outFile.length() > 0) {
            out = new PrintWriter(new FileWriter(outFile, true), true);
            tool.setOutputWriter(out);
        }

        try
        {
            // print out list
            if (LIST.equals(action))
            {
                String[] classNames = tool.list();
                for (int i = 0; i < classNames.length; i++)
                    out.println(classNames[i]);
                out.flush();
            }
            else // do one or more of the operations
            {
                // get set of class names
                String[] classNames = null;
                if (args.length != 0)
                {
                    ClassArgParser parser = new ClassArgParser(loader);
                    Collection names = new LinkedList();
                    for (int i = 0; i < args.length; i++)
                        names.addAll(parser.parseClassNames(args[i]));

                    classNames = (String[]) names.toArray
                        (new String[names.size()]);
                }
                else // use the registered classes
                    classNames = tool.list();

                // unregistration works with class names
                if (UNREGISTER.equals(action))
                    tool.unregister(classNames);
                else if (REGISTER.equals(action))
                    tool.register(classNames);
                else // modifies schema, works with classes
                {
                    List typeList = new LinkedList();
                    for (int i = 0; i < classNames.length; i++)
                    {
                        try {
                            typeList.add(Class.forName(classNames[i], true,
                                loader));
                        }
                        catch (ClassNotFoundException cnfe) {
                            if (!ignoreErrors)
                                throw cnfe;
                            log(conf, cnfe.toString());
                        }
                    }

                    Class[] types = (Class[]) typeList.toArray(new Class[0]);
                    if (ADD.equals(action))
                        tool.add(types);
                    else if (REFRESH.equals(action))
                        tool.refresh(types);
                    else if (DROP.equals(action))
                        tool.drop(types);
                }
            }
        }
        finally
        {
            tool.close();

            if (dropCache)
            {
                ClassMetaData.dropCache();
                Mapping.dropCache();
                ObjectIds.dropCache();
                MetaDataParser.dropCache();
                JDOMetaDataParser.dropCache();
            }
        }
    }

    /**
     * Implementation of a {@link java.util.Set} that uses
     * upper case {@link java.lang.String}s to implement case
     * insensitivity.
     */
    private static class CaseInsensitiveSet
        extends AbstractSet
    {
        private Set _set = new HashSet();
        private Map _originals = new HashMap();

        public CaseInsensitiveSet()
        {
        }

        Object getOriginal(Object key)
        {
            return _originals.get(((String) key).toUpperCase());
        }

        public int size()
        {
            return _set.size();
        }

        public boolean contains(Object col)
        {
            if (col == null)
                return false;

            return _set.contains(((String) col).toUpperCase());
        }

        public boolean add(Object col)
        {
            if (col == null)
                return false;

            String val = ((String) col).toUpperCase();
            _originals.put(val, col);
            return _set.add(val);
        }

        public boolean remove(Object col)
        {
            if (col == null)
                return false;

            String val = ((String) col).toUpperCase();
            _originals.remove(val);
            return _set.remove(val);
        }

        public Iterator iterator()
        {
            return _set.iterator();
        }
    }
}
