package com.belridex.kodo.impl.jdbc.runtime;

import com.belridex.kodo.impl.jdbc.ormapping.ClassMapping;
import com.belridex.kodo.impl.jdbc.ormapping.CollectionMapping;
import com.belridex.kodo.impl.jdbc.ormapping.FieldMapping;
import com.belridex.kodo.impl.jdbc.ormapping.OneToManyMapping;
import com.belridex.kodo.impl.jdbc.ormapping.OneToOneMapping;
import com.belridex.kodo.impl.jdbc.ormapping.Relation;
import com.belridex.kodo.impl.jdbc.ormapping.ValueMapping;
import com.belridex.kodo.impl.jdbc.schema.Column;
import com.belridex.kodo.impl.jdbc.schema.DBDictionary;
import com.belridex.kodo.impl.jdbc.schema.Table;
import com.belridex.kodo.impl.jdbc.sql.ObjectSelect;
import com.belridex.kodo.meta.ClassMetaData;
import com.belridex.kodo.meta.FieldMetaData;
import com.belridex.kodo.query.Expression;
import com.belridex.kodo.query.ExpressionFactory;
import com.belridex.kodo.query.FilterExtensions;
import com.belridex.kodo.query.FilterListener;
import com.belridex.kodo.query.Value;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jdo.JDOHelper;
import javax.jdo.JDOUserException;
import javax.jdo.spi.PersistenceCapable;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * Builds the SQL of a JDOQL query of the {@link JDBCStoreManager}: the
 * filter becomes a WHERE condition and the ordering an ORDER BY of the
 * store's select of the candidate class, with JDOQL's meaning.
 *
 * <P>
 * A condition that navigates through relations is an
 * <code>EXISTS</code> subquery joining the related tables, so that a
 * navigation through a null field makes it false; a variable bound by
 * <code>contains</code> is an <code>EXISTS</code> over the collection's
 * tables holding the rest of its conjunction, so that some one element
 * meets all of it. Neither multiplies the candidate rows. As in Java,
 * <code>a != b</code> is <code>!(a == b)</code>, and a condition negated
 * by <code>!</code> is false, not unknown, for null columns.
 * Parameters and literals are written through the dictionary; a
 * decimal literal the dictionary quotes is made decimal in the SQL, so
 * that it is compared and computed with an integral column as Java
 * promotes it, and integral division truncates as in Java.
 * <code>startsWith</code> and <code>endsWith</code> are
 * <code>LIKE</code> with the argument's wildcards escaped.
 * </P>
 */
class JDBCExpressionFactory
    implements ExpressionFactory
{
    private static Localizer _loc = Localizer.forPackage
        (JDBCExpressionFactory.class);

    // value kinds
    private static final int THIS = 0;
    private static final int VAR = 1;
    private static final int FIELD = 2;
    private static final int CONST = 3;
    private static final int ARITH = 4;
    private static final int NEG = 5;
    private static final int COMPLEMENT = 6;
    private static final int CAST = 7;
    private static final int EXTENSION = 8;

    // condition kinds
    private static final int AND = 0;
    private static final int OR = 1;
    private static final int NOT = 2;
    private static final int COMPARE = 3;
    private static final int CONTAINS = 4;
    private static final int IS_EMPTY = 5;
    private static final int LIKE = 6;
    private static final int BOOL = 7;

    // numeric types in the order of Java's promotion
    private static final Class[][] NUMBERS = {
        { int.class, Integer.class, short.class, Short.class, byte.class,
        Byte.class }, { long.class, Long.class }, { float.class,
        Float.class }, { double.class, Double.class }, { BigInteger.class },
        { BigDecimal.class } };

    // literal types and their dictionary type codes
    private static final Class[] LITERALS = { Boolean.class, Character.class,
        Double.class, Float.class, Integer.class, Long.class, Short.class,
        Byte.class, String.class, Date.class, BigDecimal.class,
        BigInteger.class, Locale.class };
    private static final int[] CODES = { 0, 2, 3, 4, 5, 6, 7, 7, 11, 12, 14,
        15, 16 };

    private final Class _candidate;
    private final JDBCStoreManager _store;
    private final DBDictionary _dict;
    private FilterExtensions _extensions = null;

    // state of the rendering of a query
    private Entity _this = null;
    private int _aliases = 0;

    /**
     * Constructor.
     *
     * @param candidate the candidate class of the query
     * @param store     the store the query runs in
     */
    public JDBCExpressionFactory(Class candidate, JDBCStoreManager store)
    {
        _candidate = candidate;
        _store = store;
        _dict = store.getDictionary();
    }

    public void setFilterExtensions(FilterExtensions extensions)
    {
        _extensions = extensions;
    }

    public Value getThis()
    {
        return new Val(THIS, _candidate, null, null);
    }

    public Value getConstant(Object value)
    {
        return new Val(CONST, (value == null) ? null : value.getClass(),
            value, null);
    }

    public Value getParameter(String name, Class type, Object value)
    {
        return getConstant(value);
    }

    public Value getVariable(String name, Class type)
    {
        return new Val(VAR, type, name, null);
    }

    /**
     * The field must be a persistent field of the target's type.
     */
    public Value getField(Value target, String name)
    {
        Val val = (Val) target;
        FieldMetaData fmd = (isObject(val)) ? ClassMetaData.getInstance
            (val.type).getField(name) : null;
        if (fmd == null || FieldMapping.getInstance(fmd) == null)
            throw new JDOUserException(_loc.get("not-persistent",
                new Object[]{ name, (val.type == null) ? null
                : val.type.getName() }));
        return new Val(FIELD, fmd.getType(), fmd, new Val[]{ val });
    }

    public Value negate(Value value)
    {
        return new Val(NEG, ((Val) value).type, null,
            new Val[]{ (Val) value });
    }

    public Value complement(Value value)
    {
        return new Val(COMPLEMENT, ((Val) value).type, null,
            new Val[]{ (Val) value });
    }

    public Value extension(String tag, Value target, Value[] args)
    {
        FilterListener listener = (_extensions == null) ? null
            : _extensions.getListener(tag);
        if (listener == null)
            throw new JDOUserException(_loc.get("no-listener", tag));

        Val[] kids = new Val[args.length + 1];
        kids[0] = (Val) target;
        System.arraycopy(args, 0, kids, 1, args.length);
        return new Val(EXTENSION, null, listener, kids);
    }

    public Expression asExpression(Value value)
    {
        return new Cond(BOOL, null, new Object[]{ value });
    }

    public Expression equal(Value v1, Value v2)
    {
        return new Cond(COMPARE, "=", new Object[]{ v1, v2 });
    }

    public Expression notEqual(Value v1, Value v2)
    {
        return not(equal(v1, v2));
    }

    public Expression lessThan(Value v1, Value v2)
    {
        return new Cond(COMPARE, "<", new Object[]{ v1, v2 });
    }

    public Expression lessThanEqual(Value v1, Value v2)
    {
        return new Cond(COMPARE, "<=", new Object[]{ v1, v2 });
    }

    public Expression greaterThan(Value v1, Value v2)
    {
        return new Cond(COMPARE, ">", new Object[]{ v1, v2 });
    }

    public Expression greaterThanEqual(Value v1, Value v2)
    {
        return new Cond(COMPARE, ">=", new Object[]{ v1, v2 });
    }

    /**
     * Nested conjunctions become one, so that a variable bound by a
     * <code>contains</code> holds for all the conditions after it.
     */
    public Expression and(Expression exp1, Expression exp2)
    {
        List kids = new ArrayList();
        Expression[] exps = { exp1, exp2 };
        for (int i = 0; i < exps.length; i++)
        {
            if (((Cond) exps[i]).kind == AND)
                kids.addAll(Arrays.asList(((Cond) exps[i]).kids));
            else
                kids.add(exps[i]);
        }
        return new Cond(AND, null, kids.toArray());
    }

    public Expression or(Expression exp1, Expression exp2)
    {
        return new Cond(OR, null, new Object[]{ exp1, exp2 });
    }

    public Expression not(Expression exp)
    {
        return new Cond(NOT, null, new Object[]{ exp });
    }

    public Expression contains(Value collection, Value element)
    {
        return new Cond(CONTAINS, null, new Object[]{ collection, element });
    }

    public Expression isEmpty(Value collection)
    {
        return new Cond(IS_EMPTY, null, new Object[]{ collection });
    }

    public Expression startsWith(Value str, Value prefix)
    {
        return new Cond(LIKE, Boolean.TRUE, new Object[]{ str, prefix });
    }

    public Expression endsWith(Value str, Value suffix)
    {
        return new Cond(LIKE, Boolean.FALSE, new Object[]{ str, suffix });
    }

    public Expression orderBy(Expression filter, Value[] orderings,
        boolean[] ascending)
    {
        return new SelectExpression((Cond) filter, orderings, ascending);
    }

    ///////////
    // Types //
    ///////////

    /**
     * Whether the value is a persistent instance.
     */
    private static boolean isObject(Val val)
    {
        return val.type != null
            && PersistenceCapable.class.isAssignableFrom(val.type);
    }

    private static boolean isNull(Val val)
    {
        return val.kind == CONST && val.arg == null;
    }

    /**
     * Whether the value is computed from constants only, so never null.
     */
    private static boolean isConstant(Val val)
    {
        if (val.kind == CONST)
            return val.arg != null;
        if (val.kind < ARITH || val.kind == EXTENSION)
            return false;
        for (int i = 0; i < val.kids.length; i++)
            if (!isConstant(val.kids[i]))
                return false;
        return true;
    }

    /**
     * Return the place of the given type in Java's numeric promotion, or
     * -1 if it is not a number.
     */
    private static int rank(Class type)
    {
        for (int i = 0; i < NUMBERS.length; i++)
            if (Arrays.asList(NUMBERS[i]).contains(type))
                return i;
        return -1;
    }

    /**
     * Whether the type of the given rank has a fraction.
     */
    private static boolean isDecimal(int rank)
    {
        return rank == 2 || rank == 3 || rank == 5;
    }

    /**
     * Return the type two numbers are promoted to.
     */
    private static Class promote(Class type1, Class type2)
    {
        int rank1 = rank(type1);
        int rank2 = rank(type2);
        int rank = Math.max(rank1, rank2);
        if (rank == 4 && (isDecimal(rank1) || isDecimal(rank2)))
            rank = 5;
        return (rank1 == -1 || rank2 == -1) ? null : NUMBERS[rank]
            [NUMBERS[rank].length - 1];
    }

    ///////////////
    // Rendering //
    ///////////////

    /**
     * Return the SQL literal of the given constant, written by the
     * dictionary for its type.
     */
    private String literal(Object val)
    {
        if (val == null)
            return "NULL";
        for (int i = 0; i < LITERALS.length; i++)
        {
            if (!LITERALS[i].isInstance(val))
                continue;
            String sql = String.valueOf(_dict.toSQL(CODES[i], val));

            // a quoted number would take the type of the column it meets
            if (isDecimal(rank(val.getClass())) && sql.startsWith("'"))
                sql = "(" + sql + " * 1.0)";
            return sql;
        }
        throw new JDOUserException(_loc.get("bad-value", new Object[]{ val,
            val.getClass().getName() }));
    }

    /**
     * Return the SQL of a value that is not a persistent instance.
     */
    private String sql(Val val, Scope scope)
    {
        switch (val.kind)
        {
            case CONST:
                if (!isObject(val))
                    return literal(val.arg);
                break;
            case VAR:
                Object var = scope.getVariable((String) val.arg);
                if (var instanceof String)
                    return (String) var;
                break;
            case FIELD:
                FieldMapping fm = FieldMapping.getInstance((FieldMetaData)
                    val.arg);
                if (fm instanceof ValueMapping)
                    return entity(val.kids[0], scope).column
                        (fm.getColumns()[0], scope);
                break;
            case ARITH:
                String sql1 = sql(val.kids[0], scope);
                String sql2 = sql(val.kids[1], scope);
                if (val.type == String.class)
                    return "CONCAT(" + sql1 + ", " + sql2 + ")";
                if ("%".equals(val.arg))
                    return "MOD(" + sql1 + ", " + sql2 + ")";
                String sql = "(" + sql1 + " " + val.arg + " " + sql2 + ")";
                int rank = rank(val.type);
                if ("/".equals(val.arg) && rank != -1 && !isDecimal(rank))
                    return truncate(sql);
                return sql;
            case NEG:
                return "(-(" + sql(val.kids[0], scope) + "))";
            case COMPLEMENT:
                return "(-(" + sql(val.kids[0], scope) + ") - 1)";
            case CAST:
                return cast(val, scope);
            case EXTENSION:
                String[] args = new String[val.kids.length - 1];
                for (int i = 0; i < args.length; i++)
                    args[i] = sql(val.kids[i + 1], scope);
                return ((FilterListener) val.arg).toSQL(sql(val.kids[0],
                    scope), args);
        }
        throw new JDOUserException(_loc.get("not-value", (val.type == null)
            ? null : val.type.getName()));
    }

    /**
     * Return the SQL of a numeric cast as Java casts: an integral value
     * made decimal, or a decimal one truncated.
     */
    private String cast(Val val, Scope scope)
    {
        String sql = sql(val.kids[0], scope);
        int from = rank(val.kids[0].type);
        int to = rank(val.type);
        if (from == -1 || to == -1 || isDecimal(from) == isDecimal(to))
            return sql;
        if (isDecimal(to))
            return "(" + sql + " * 1.0)";
        return truncate(sql);
    }

    /**
     * Return the SQL of the integral part of a number, as Java's integral
     * division and casts give it.
     */
    private static String truncate(String sql)
    {
        return "CASE WHEN " + sql + " < 0 THEN CEILING(" + sql
            + ") ELSE FLOOR(" + sql + ") END";
    }

    /**
     * Return the persistent instance the value stands for, joining the
     * related table of a navigation to the scope.
     */
    private Entity entity(Val val, Scope scope)
    {
        switch (val.kind)
        {
            case THIS:
                return _this;
            case VAR:
                Object var = scope.getVariable((String) val.arg);
                if (var instanceof Entity)
                    return (Entity) var;
                break;
            case CAST:
                return cast(entity(val.kids[0], scope), val.type, scope);
            case FIELD:
                FieldMapping fm = FieldMapping.getInstance((FieldMetaData)
                    val.arg);
                if (!(fm instanceof OneToOneMapping))
                    break;
                Entity owner = entity(val.kids[0], scope);
                List key = Arrays.asList(new Object[]{ owner, fm });
                Entity nav = scope.getNavigation(key);
                if (nav == null)
                {
                    Relation rel = (Relation) fm;
                    nav = join(rel.getRelationType(), rel.getRelatedColumns(),
                        owner.columns(rel.getJoinColumns(), scope), scope);
                    scope.navs.put(key, nav);
                }
                return nav;
        }
        throw new JDOUserException(_loc.get("not-object", (val.type == null)
            ? null : val.type.getName()));
    }

    /**
     * Join the table of the given columns to the scope where they equal
     * the given SQL; return the instance of the given class whose row
     * that is.
     */
    private Entity join(Class type, Column[] cols, String[] to, Scope scope)
    {
        Map aliases = new HashMap();
        aliases.put(cols[0].getTable(), scope.join(cols, to));
        return new Entity(_store.getMapping(ClassMetaData.getInstance(type)),
            aliases);
    }

    /**
     * Return the instance as one of the given type: the condition that
     * its class is that type or a subclass holds in the scope.
     */
    private Entity cast(Entity entity, Class type, Scope scope)
    {
        if (type.isAssignableFrom(entity.mapping.getMetaData()
            .getDescribedType()))
            return entity;

        ClassMapping cm = _store.getMapping(ClassMetaData.getInstance(type));
        StringBuffer names = new StringBuffer(literal(type.getName()));
        Class[] subs = cm.getSubclasses();
        for (int i = 0; i < subs.length; i++)
            names.append(", ").append(literal(subs[i].getName()));
        scope.where.add(entity.column(cm.getClassIndicatorColumn(), scope)
            + " IN (" + names + ")");
        return new Entity(cm, entity.aliases);
    }

    /**
     * Return the SQL of the columns that identify the persistent instance
     * the value stands for, or null for an instance not in the database.
     */
    private String[] columns(Val val, Scope scope)
    {
        if (val.kind == CONST)
        {
            ClassMapping cm = _store.getMapping(ClassMetaData.getInstance
                (val.type));
            Object oid = JDOHelper.getObjectId(val.arg);
            if (oid == null)
                return null;
            Object[] vals = cm.getPKValues(oid);
            String[] sql = new String[vals.length];
            for (int i = 0; i < vals.length; i++)
                sql[i] = String.valueOf(_dict.toSQL(cm.getPKColumns()[i]
                    .getType(), vals[i]));
            return sql;
        }

        // a relation field is its foreign key
        if (val.kind == FIELD)
        {
            Relation rel = (Relation) FieldMapping.getInstance
                ((FieldMetaData) val.arg);
            return entity(val.kids[0], scope).columns(rel.getJoinColumns(),
                scope);
        }
        Entity entity = entity(val, scope);
        return entity.columns(entity.mapping.getPKColumns(), scope);
    }

    /**
     * Join the tables of the collection to the given scope, its owner's
     * navigation to the other; return the element: a persistent instance,
     * or the SQL of the column holding it.
     */
    private Object element(Val coll, Scope owners, Scope scope)
    {
        FieldMetaData fmd = (coll.kind == FIELD) ? (FieldMetaData) coll.arg
            : null;
        FieldMapping fm = (fmd == null) ? null : FieldMapping.getInstance
            (fmd);
        if (fmd == null || fmd.getTypeCode() != FieldMetaData.TYPE_COLLECTION
            || !(fm instanceof OneToManyMapping
            || fm instanceof CollectionMapping))
            throw new JDOUserException(_loc.get("not-collection",
                (fmd == null) ? null : fmd.getName()));

        Entity owner = entity(coll.kids[0], owners);
        if (fm instanceof OneToManyMapping)
        {
            Relation rel = (Relation) fm;
            return join(rel.getRelationType(), rel.getRelatedColumns(),
                owner.columns(rel.getJoinColumns(), owners), scope);
        }

        CollectionMapping cm = (CollectionMapping) fm;
        String alias = scope.join(cm.getRefColumns(), owner.columns
            (owner.mapping.getPKColumns(), owners));
        Column[] data = cm.getJoinColumns();
        String[] to = new String[data.length];
        for (int i = 0; i < data.length; i++)
            to[i] = alias + "." + data[i].getName();
        if (!(fm instanceof Relation))
            return to[0];
        return join(cm.getRelationType(), cm.getRelatedColumns(), to, scope);
    }

    /**
     * Return the SQL of the condition; negated, it must be true or false
     * where its columns are null.
     */
    private String render(Cond cond, Scope parent, boolean negated)
    {
        switch (cond.kind)
        {
            case AND:
                return and(cond.kids, 0, parent, negated);
            case OR:
                return "(" + render((Cond) cond.kids[0], parent, negated)
                    + " OR " + render((Cond) cond.kids[1], parent, negated)
                    + ")";
            case NOT:
                return "NOT (" + render((Cond) cond.kids[0], parent, true)
                    + ")";
        }
        if (cond.binds(parent) != null)
            return and(new Object[]{ cond }, 0, parent, negated);

        Scope scope = new Scope(parent);
        return scope.wrap(test(cond, scope, negated));
    }

    /**
     * Return the SQL of the conjunction from the given condition on. A
     * <code>contains</code> of an unbound variable is an
     * <code>EXISTS</code> over the collection's tables where the rest of
     * the conjunction holds.
     */
    private String and(Object[] conds, int idx, Scope parent,
        boolean negated)
    {
        List sql = new ArrayList();
        for (; idx < conds.length; idx++)
        {
            Cond cond = (Cond) conds[idx];
            String var = cond.binds(parent);
            if (var == null)
            {
                sql.add(render(cond, parent, negated));
                continue;
            }

            Scope scope = new Scope(parent);
            Object elem = element(cond.val(0), scope, scope);
            if (elem instanceof Entity)
                elem = cast((Entity) elem, cond.val(1).type, scope);
            scope.vars.put(var, elem);
            String rest = and(conds, idx + 1, scope, false);
            sql.add(scope.wrap((rest.length() == 0) ? null : rest));
            break;
        }
        return (sql.size() == 1) ? (String) sql.get(0)
            : "(" + Strings.join(sql.toArray(), " AND ") + ")";
    }

    /**
     * Return the SQL of a comparison or method, joining the tables it
     * navigates to the scope.
     */
    private String test(Cond cond, Scope scope, boolean negated)
    {
        List operands = new ArrayList();
        String sql;
        switch (cond.kind)
        {
            case COMPARE:
                return compare(cond, scope, negated);
            case IS_EMPTY:
                Scope elems = new Scope(scope);
                element(cond.val(0), scope, elems);
                return "NOT " + elems.wrap(null);
            case CONTAINS:
                Object elem = element(cond.val(0), scope, scope);
                if (isNull(cond.val(1)))
                    return "1 = 0";
                String[] vals = (elem instanceof Entity) ? columns
                    (cond.val(1), scope) : new String[]{ sql(cond.val(1),
                    scope) };
                if (vals == null)
                    return "1 = 0";
                String[] members = (elem instanceof Entity) ? ((Entity) elem)
                    .columns(((Entity) elem).mapping.getPKColumns(), scope)
                    : new String[]{ (String) elem };
                return compare(members, "=", vals);
            case LIKE:
                operands.add(sql(cond.val(0), scope));
                Val arg = cond.val(1);
                boolean starts = ((Boolean) cond.arg).booleanValue();
                String pattern;
                if (arg.kind == CONST && arg.arg instanceof String)
                {
                    String str = ((String) arg.arg).replaceAll
                        ("([\\\\%_])", "\\\\$1");
                    pattern = literal((starts) ? str + "%" : "%" + str);
                }
                else
                {
                    String str = sql(arg, scope);
                    if (!isConstant(arg))
                        operands.add(str);
                    pattern = (starts) ? "CONCAT(" + str + ", '%')"
                        : "CONCAT('%', " + str + ")";
                }
                sql = operands.get(0) + " LIKE " + pattern + " ESCAPE "
                    + literal("\\");
                break;
            default: // BOOL
                Val val = cond.val(0);
                if (val.kind == CONST)
                    return (Boolean.TRUE.equals(val.arg)) ? "1 = 1" : "1 = 0";
                sql = sql(val, scope);
                if (val.kind == EXTENSION)
                    return sql;
                operands.add(sql);
                sql += " = " + _dict.booleanToSQL(true);
        }
        return guard(sql, operands, scope, negated);
    }

    /**
     * Return the SQL of a comparison. Persistent instances are equal when
     * their identities are.
     */
    private String compare(Cond cond, Scope scope, boolean negated)
    {
        String op = (String) cond.arg;
        Val v1 = cond.val(0);
        Val v2 = cond.val(1);
        boolean objs = isObject(v1) || isObject(v2);
        if (objs && (!"=".equals(op) || !(isObject(v1) || isNull(v1))
            || !(isObject(v2) || isNull(v2))))
            throw new JDOUserException(_loc.get("not-comparable"));
        if (isNull(v1) || isNull(v2))
        {
            if (!"=".equals(op))
                return "1 = 0";
            Val val = (isNull(v1)) ? v2 : v1;
            if (isNull(val))
                return "1 = 1";
            String[] cols = (objs) ? columns(val, scope)
                : new String[]{ sql(val, scope) };
            return (cols == null) ? "1 = 0" : Strings.join(cols,
                " IS NULL AND ") + " IS NULL";
        }

        String[] sql1 = (objs) ? columns(v1, scope)
            : new String[]{ sql(v1, scope) };
        String[] sql2 = (objs) ? columns(v2, scope)
            : new String[]{ sql(v2, scope) };
        if (sql1 == null || sql2 == null)
            return "1 = 0";
        String sql = compare(sql1, op, sql2);

        List operands = new ArrayList();
        if (!isConstant(v1))
            operands.addAll(Arrays.asList(sql1));
        if (!isConstant(v2))
            operands.addAll(Arrays.asList(sql2));
        sql = guard(sql, operands, scope, negated);

        // as in Java, two nulls are equal
        if ("=".equals(op) && !isConstant(v1) && !isConstant(v2))
            sql = "(" + sql + " OR (" + Strings.join(sql1, " IS NULL AND ")
                + " IS NULL AND " + Strings.join(sql2, " IS NULL AND ")
                + " IS NULL))";
        return sql;
    }

    private static String compare(String[] sql1, String op, String[] sql2)
    {
        List sql = new ArrayList();
        for (int i = 0; i < sql1.length; i++)
            sql.add(sql1[i] + " " + op + " " + sql2[i]);
        return Strings.join(sql.toArray(), " AND ");
    }

    /**
     * A negated condition on columns inline must be false, not unknown,
     * where they are null; within an <code>EXISTS</code> it is.
     */
    private static String guard(String sql, List operands, Scope scope,
        boolean negated)
    {
        if (!negated || !scope.from.isEmpty() || operands.isEmpty())
            return sql;
        return "(" + sql + " AND " + Strings.join(operands.toArray(),
            " IS NOT NULL AND ") + " IS NOT NULL)";
    }

    ////////////
    // Inners //
    ////////////

    /**
     * The whole query: its filter and ordering.
     */
    class SelectExpression
        implements Expression
    {
        private final Cond _filter;
        private final Value[] _orderings;
        private final boolean[] _ascending;

        SelectExpression(Cond filter, Value[] orderings, boolean[] ascending)
        {
            _filter = filter;
            _orderings = orderings;
            _ascending = ascending;
        }

        /**
         * AND the filter to a select of the instances of the given class
         * made by {@link JDBCStoreManager#newSelect(ClassMapping,boolean)},
         * and order it.
         */
        void select(ObjectSelect sel, ClassMapping cm)
        {
            Map aliases = new HashMap();
            Table[] tables = cm.getPrimaryTables();
            for (int i = 0; i < tables.length; i++)
            {
                String col = sel.getColumnAlias(cm.getPKColumns(tables[i])
                    [0]);
                aliases.put(tables[i], col.substring(0, col.indexOf('.')));
            }
            _this = new Entity(cm, aliases);

            if (_filter != null)
            {
                sel.where(render(_filter, new Scope(null), false));
                sel.and(sel);
            }

            // a navigation orders by a subquery, null where it is; as in
            // memory, nulls order first when ascending
            for (int i = 0; i < _orderings.length; i++)
            {
                Val val = (Val) _orderings[i];
                Scope scope = new Scope(null);
                String sql = sql(val, scope);
                String dir = (_ascending[i]) ? " ASC" : " DESC";
                if (!scope.from.isEmpty())
                    sql = "(" + _dict.toSelect(new String[]{ sql },
                        scope.getFrom(), Strings.join(scope.where.toArray(),
                        " AND "), null, false, false) + ")";
                else if (!scope.where.isEmpty())
                    sql = "CASE WHEN " + Strings.join(scope.where
                        .toArray(), " AND ") + " THEN " + sql + " END";
                else if (val.type != null && val.type.isPrimitive())
                {
                    sel.orderBy(sql + dir);
                    continue;
                }
                sel.orderBy("CASE WHEN " + sql + " IS NULL THEN 0 ELSE 1 END"
                    + dir);
                sel.orderBy(sql + dir);
            }
        }
    }

    /**
     * A value of the query, rendered as SQL when the query runs.
     */
    private class Val
        implements Value
    {
        final int kind;
        final Class type;
        final Object arg;
        final Val[] kids;

        Val(int kind, Class type, Object arg, Val[] kids)
        {
            this.kind = kind;
            this.type = type;
            this.arg = arg;
            this.kids = kids;
        }

        public Value add(Value value)
        {
            return arith("+", value);
        }

        public Value subtract(Value value)
        {
            return arith("-", value);
        }

        public Value multiplyBy(Value value)
        {
            return arith("*", value);
        }

        public Value divideBy(Value value)
        {
            return arith("/", value);
        }

        public Value mod(Value value)
        {
            return arith("%", value);
        }

        public Value castTo(Class cls)
        {
            return new Val(CAST, cls, null, new Val[]{ this });
        }

        private Value arith(String op, Value value)
        {
            Val val = (Val) value;
            Class res = ("+".equals(op) && (type == String.class
                || val.type == String.class)) ? String.class
                : promote(type, val.type);
            return new Val(ARITH, res, op, new Val[]{ this, val });
        }
    }

    /**
     * A condition of the query, rendered as SQL when the query runs.
     */
    private class Cond
        implements Expression
    {
        final int kind;
        final Object arg;
        final Object[] kids;

        Cond(int kind, Object arg, Object[] kids)
        {
            this.kind = kind;
            this.arg = arg;
            this.kids = kids;
        }

        Val val(int idx)
        {
            return (Val) kids[idx];
        }

        /**
         * The variable this <code>contains</code> binds, if unbound in the
         * given scope.
         */
        String binds(Scope scope)
        {
            if (kind != CONTAINS || val(1).kind != VAR
                || scope.isBound((String) val(1).arg))
                return null;
            return (String) val(1).arg;
        }
    }

    /**
     * A persistent instance of the query: the aliases of its tables.
     */
    private class Entity
    {
        final ClassMapping mapping;
        final Map aliases;

        Entity(ClassMapping mapping, Map aliases)
        {
            this.mapping = mapping;
            this.aliases = aliases;
        }

        /**
         * Return the SQL of the column; a table of the instance's class
         * that has no alias yet (a subclass's) is joined to the scope on
         * the primary key.
         */
        String column(Column col, Scope scope)
        {
            String alias = (String) aliases.get(col.getTable());
            if (alias == null)
            {
                Table table = (Table) aliases.keySet().iterator().next();
                alias = scope.join(mapping.getPKColumns(col.getTable()),
                    columns(mapping.getPKColumns(table), scope));
            }
            return alias + "." + col.getName();
        }

        String[] columns(Column[] cols, Scope scope)
        {
            String[] sql = new String[cols.length];
            for (int i = 0; i < cols.length; i++)
                sql[i] = column(cols[i], scope);
            return sql;
        }
    }

    /**
     * The tables joined for a condition, and the join conditions: the
     * FROM and WHERE of its <code>EXISTS</code>; within it, the variables
     * bound and the navigations joined of the scopes it is in.
     */
    private class Scope
    {
        final Scope parent;
        final Map vars = new HashMap();
        final Map navs = new HashMap();
        final List from = new ArrayList();
        final List where = new ArrayList();

        Scope(Scope parent)
        {
            this.parent = parent;
        }

        boolean isBound(String var)
        {
            for (Scope scope = this; scope != null; scope = scope.parent)
                if (scope.vars.containsKey(var))
                    return true;
            return false;
        }

        Object getVariable(String var)
        {
            for (Scope scope = this; scope != null; scope = scope.parent)
                if (scope.vars.containsKey(var))
                    return scope.vars.get(var);
            throw new JDOUserException(_loc.get("unbound-var", var));
        }

        Entity getNavigation(List key)
        {
            for (Scope scope = this; scope != null; scope = scope.parent)
                if (scope.navs.containsKey(key))
                    return (Entity) scope.navs.get(key);
            return null;
        }

        /**
         * Add the table of the given columns where they equal the given
         * SQL; return its alias.
         */
        String join(Column[] cols, String[] to)
        {
            String alias = "s" + _aliases++;
            from.add(cols[0].getTable().getName() + " " + alias);
            for (int i = 0; i < cols.length; i++)
                where.add(alias + "." + cols[i].getName() + " = " + to[i]);
            return alias;
        }

        String[] getFrom()
        {
            return (String[]) from.toArray(new String[from.size()]);
        }

        /**
         * Return the SQL of the given condition (or none) in this scope.
         */
        String wrap(String cond)
        {
            List conds = new ArrayList(where);
            if (cond != null)
                conds.add(cond);
            String sql = Strings.join(conds.toArray(), " AND ");
            if (!from.isEmpty())
                return "EXISTS (" + _dict.toSelect(new String[]{ "1" },
                    getFrom(), sql, null, false, false) + ")";
            return (conds.size() == 1) ? sql : "(" + sql + ")";
        }
    }
}
