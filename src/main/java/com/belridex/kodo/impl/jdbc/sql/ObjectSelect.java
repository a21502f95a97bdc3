/*
 * Builds a SELECT whose columns, conditions and orderings are given as schema columns, giving each
 * table a short alias keyed by the relation path that reached it. traverseRelation, joinRelation
 * and endRelationTraversal extend or reset a dotted path and collect equality join conditions in a
 * pending set. Each where or order-by call pushes that pending set onto a stack, so and and or can
 * keep join sets paired with the expressions they serve. getWhere and or fold these joins into the
 * SQL text.
 */
package com.belridex.kodo.impl.jdbc.sql;

import com.belridex.kodo.impl.jdbc.ormapping.ClassMapping;
import com.belridex.kodo.impl.jdbc.ormapping.Relation;
import com.belridex.kodo.impl.jdbc.schema.Column;
import com.belridex.kodo.impl.jdbc.schema.DBDictionary;
import com.belridex.kodo.impl.jdbc.schema.Table;
import com.belridex.kodo.meta.ClassMetaData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;

/**
 * A SELECT statement that supports object manipulation, performing
 * automatic table aliasing and joins.
 *
 */
public class ObjectSelect
    extends Select
{
    /**
     * Dotted names of the relations traversed so far; part of every alias key.
     */
    private StringBuffer _path = new StringBuffer();
    private String _relationName = "";
    /**
     * Extra alias key part, applied by getColumnAlias only while the path is non-empty.
     */
    private String _relationVariable = null;
    /**
     * Maps "variable|path|table" keys to the aliases t0, t1 and so on.
     */
    private Map _aliases = null;
    /**
     * Join sets, one pushed for each where or order-by call; _joinSet holds joins not yet pushed.
     */
    private Stack _joins = null;
    private SortedSet _joinSet = null;

    public ObjectSelect(DBDictionary dict)
    {
        super(dict);
        _aliases = new HashMap();
        _joins = new Stack();
        _joinSet = new TreeSet();
    }

    /**
     * Copy constructor.
     */
    public ObjectSelect(ObjectSelect copy)
    {
        super(copy);

        _aliases = new HashMap(copy._aliases);
        _relationName = copy._relationName;
        _relationVariable = copy._relationVariable;
        _aliases = copy._aliases;

        // Each join set is copied, so later additions to one select's sets do not reach the
        // other's.
        _joins = new Stack();
        Iterator itr = copy._joins.iterator();
        while (itr.hasNext())
            _joins.add(new TreeSet((Set) itr.next()));

        _joinSet = new TreeSet(copy._joinSet);
    }

    public Select select(Column col)
    {
        String table = col.getTable().getName();
        String alias = addAlias(col.getTable(), null);
        // The table is registered with its alias, for example "FOO t0", and the column is selected
        // as "t0.BAR".
        return super.selectInternal(table + " " + alias,
            alias + "." + col.getName());
    }

    public Select orderBy(Column col, boolean asc)
    {
        // Pushes the pending joins, then merges the top two join sets before the superclass
        // combines the expressions.
        beforeWhere();
        and(this);

        String table = col.getTable().getName();
        String alias = addAlias(col.getTable(), null);
        return super.orderByInternal(table + " " + alias,
            alias + "." + col.getName(), asc);
    }

    public SQLStatement where(String clause)
    {
        beforeWhere();
        return super.where(clause);
    }

    public SQLStatement where(Column col, Object value)
    {
        beforeWhere();
        // Null and the QMARK placeholder pass through unconverted; other values become SQL text
        // through the dictionary.
        if (value != null && value != SQLStatement.QMARK)
            value = _dict.toSQL(col.getType(), value);
        String table = col.getTable().getName();
        String alias = addAlias(col.getTable(), null);
        return super.whereInternal(table + " " + alias,
            alias + "." + col.getName(), value);
    }

    /**
     * Each primitive overload converts through the dictionary's type-specific method and then
     * shares the private whereInternal.
     */
    public SQLStatement where(Column col, boolean value)
    {
        beforeWhere();
        return whereInternal(col, _dict.booleanToSQL(value));
    }

    public SQLStatement where(Column col, byte value)
    {
        beforeWhere();
        return whereInternal(col, _dict.byteToSQL(value));
    }

    public SQLStatement where(Column col, char value)
    {
        beforeWhere();
        return whereInternal(col, _dict.charToSQL(value));
    }

    public SQLStatement where(Column col, double value)
    {
        beforeWhere();
        return whereInternal(col, _dict.doubleToSQL(value));
    }

    public SQLStatement where(Column col, float value)
    {
        beforeWhere();
        return whereInternal(col, _dict.floatToSQL(value));
    }

    public SQLStatement where(Column col, int value)
    {
        beforeWhere();
        return whereInternal(col, _dict.intToSQL(value));
    }

    public SQLStatement where(Column col, long value)
    {
        beforeWhere();
        return whereInternal(col, _dict.longToSQL(value));
    }

    public SQLStatement where(Column col, short value)
    {
        beforeWhere();
        return whereInternal(col, _dict.shortToSQL(value));
    }

    public SQLStatement where(Column[] col, Object[] value)
    {
        // beforeWhere runs only once for the whole array, and value must hold at least col.length
        // entries.
        beforeWhere();
        for (int i = 0; i < col.length; i++) {
            Object val = value[i];
            if (val != null && val != SQLStatement.QMARK)
                val = _dict.toSQL(col[i].getType(), val);
            whereInternal(col[i], val);
            // From the second pair on, the superclass and combines the conditions; this class's
            // and is bypassed, so join sets are not merged here.
            if (i > 0)
                super.and(this);
        }
        return this;
    }

    private void beforeWhere()
    {
        // Joins collected so far become the stack entry for the condition that is about to be
        // added.
        _joins.push(_joinSet);
        _joinSet = new TreeSet();
    }

    private SQLStatement whereInternal(Column col, Object value)
    {
        String table = col.getTable().getName();
        String alias = addAlias(col.getTable(), null);
        return super.whereInternal(table + " " + alias,
            alias + "." + col.getName(), value);
    }

    public String getWhere()
    {
        String superWhere = super.getWhere();
        if (!_joinSet.isEmpty())
            _joins.push(_joinSet);

        if (_joins.isEmpty())
            return superWhere;
        // Only the top join set is folded into the clause; when no join sets exist, the superclass
        // clause is returned as is.
        return addJoins(superWhere, (Set) _joins.peek());
    }

    public void clear()
    {
        super.clear();
        _aliases.clear();
        _joins.clear();
        _joinSet.clear();
        _path = new StringBuffer();
    }

    public void clearWhere()
    {
        super.clearWhere();
        _joins.clear();
        _joinSet.clear();
    }

    public SQLStatement and(SQLStatement same)
    {
        // The union of the top two join sets replaces them, so the combined expression carries the
        // joins of both sides; with fewer than two sets nothing is merged.
        if (_joins.size() > 1) {
            Set j2 = (Set) _joins.pop();
            Set j1 = (Set) _joins.pop();
            j1.addAll(j2);
            _joins.push(j1);
        }

        return super.and(same);
    }

    public SQLStatement or(SQLStatement same)
    {
        // With fewer than two expressions nothing changes; the join stack must also hold two sets,
        // or Stack.pop throws EmptyStackException.
        if (_where.size() < 2)
            return this;

        String exp2 = (String) _where.pop();
        String exp1 = (String) _where.pop();
        Set j2 = (Set) _joins.pop();
        Set j1 = (Set) _joins.pop();
        // For example, "t0.x = 1" with joins {"t0.id = t1.id"} and "t2.y = 2" with none give
        // "((t0.x = 1 AND t0.id = t1.id) OR t2.y = 2)".
        _where.push("(" + addJoins(exp1, j1) + " OR " + addJoins(exp2, j2)
            + ")");
        // The empty set stands for the combined expression, whose joins are already inline.
        _joins.push(new TreeSet());
        return this;
    }

    private String addJoins(String exp, Set joins)
    {
        // An empty set returns exp unchanged, even when it is null.
        if (joins.size() == 0)
            return exp;

        StringBuffer where = new StringBuffer();
        where.append('(');
        if (exp != null)
            where.append(exp);
        Iterator itr = joins.iterator();
        while (itr.hasNext()) {
            // The length check skips a leading AND when exp is null or empty, and TreeSet
            // iteration puts the joins in sorted order; null with {"a = b", "c = d"} gives "(a = b
            // AND c = d)".
            if (where.length() > 1)
                where.append(" AND ");
            where.append(itr.next());
        }
        where.append(')');
        return where.toString();
    }

    /**
     * Set the field name of the next relation traversal.
     */
    public ObjectSelect traverseRelation(String name)
    {
        // The next joinRelation reads this name to extend the path.
        _relationName = name;
        return this;
    }

    public ObjectSelect endRelationTraversal()
    {
        // Later aliases resolve at the root again; _relationName is kept.
        _path = new StringBuffer();
        _relationVariable = null;
        return this;
    }

    public void setRelationVariable(String var)
    {
        _relationVariable = var;
    }

    public ObjectSelect join(Column[] col1, Column[] col2)
    {
        String alias1, alias2;
        for (int i = 0; i < col1.length; i++) {
            alias1 = getColumnAlias(col1[i]);
            alias2 = getColumnAlias(col2[i]);
            // col2 needs at least col1.length entries, and identical condition strings are stored
            // only once.
            _joinSet.add(alias1 + " = " + alias2);
        }
        return this;
    }

    public ObjectSelect joinRelation(Relation rel, Column[] col1,
        Column[] col2)
    {
        String alias2;

        // aliases of the source columns are taken before the path is extended
        String[] alias = new String[col1.length];
        for (int i = 0; i < col1.length; i++)
            alias[i] = getColumnAlias(col1[i]);

        // The path grows from "" to "owner", then to "owner.address"; because the target columns
        // are aliased after this, they get new aliases under the longer path.
        if (_path.length() > 0)
            _path.append('.');
        _path.append(_relationName);

        for (int i = 0; i < col2.length; i++) {
            alias2 = getColumnAlias(col2[i]);
            _joinSet.add(alias[i] + " = " + alias2);
        }

        ClassMapping cm = ClassMapping.getInstance
            (ClassMetaData.getInstance(rel.getRelationType()));
        Table[] tables = cm.getPrimaryTables();
        Table t = col2[0].getTable();
        Column[] pkCols = cm.getPKColumns(t);
        // When the related class spans several primary tables, the key columns of the target table
        // are joined to those of every other primary table under the same path.
        if (tables.length > 1) {
            for (int i = 0; i < tables.length; i++) {
                if (t != tables[i])
                    join(pkCols, cm.getPKColumns(tables[i]));
            }
            return this;
        }

        return this;
    }

    public String getColumnAlias(Column col)
    {
        return addAlias(col.getTable(), _relationVariable)
            + "." + col.getName();
    }

    private String addAlias(Table t, String key)
    {
        String table = t.getName();
        String path = _path.toString();
        // Root-level tables ignore the variable, so each table has only one alias there.
        if (path.length() == 0)
            key = null;
        key = key + "|" + path + "|" + table;

        String alias = (String) _aliases.get(key);
        if (alias == null) {
            // Aliases are numbered by map size; for example, the first table FOO at the root has
            // key "null||FOO", gets t0, and adds "FOO t0" to the tables.
            alias = "t" + _aliases.size();
            _aliases.put(key, alias);
            _tables.add(table + " " + alias);
        }
        return alias;
    }

    public String toString()
    {
        // An invalid select renders as an empty string; otherwise the dictionary assembles all of
        // the parts.
        if (!isValid())
            return "";

        return _dict.toSelect(getSelects(), getTables(), getWhere(), 
            getOrderBy(), isDistinct(), isUpdate());
    }
}
