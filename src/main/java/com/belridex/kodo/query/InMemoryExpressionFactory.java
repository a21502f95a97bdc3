/*
 * Turns the factory calls of a parsed query into a tree of MemValue and Cond nodes, and orderBy
 * wraps the root condition and the ordering values in a Filter, the InMemoryExpression that
 * callers use. Filter.matches checks the candidate's type, then tests the root Cond with a fresh
 * variable map. Each Cond evaluates its MemValue operands, which read fields through getFieldValue
 * and compute through arith, compare, equal and cast. A conjunction binds each contains variable
 * to collection elements in turn, backtracking when the rest fails. The shared FALSE exception,
 * thrown where a null is navigated or a cast fails, is caught by the condition test that evaluated
 * it, which then yields false; during ordering it leaves a null value instead. The field cache and
 * the filter extensions belong to the factory and are shared by every tree it builds.
 */
package com.belridex.kodo.query;

import com.belridex.kodo.meta.FieldMetaData;
import com.belridex.kodo.runtime.PersistenceManagerImpl;
import com.belridex.kodo.runtime.StateManagerImpl;
import com.belridex.util.parse.StringConverter;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.jdo.JDOUserException;
import javax.jdo.spi.PersistenceCapable;

import serp.util.Localizer;

/**
 * Builds expressions that evaluate a query in memory, over the instances
 * at hand, with JDOQL's meaning: numbers are compared and computed after
 * Java's numeric promotion, persistent instances are equal when they are
 * the same instance, navigation through a null field makes the condition
 * that holds it false, and a variable stands for some element of the
 * collection it is bound to by <code>contains</code>.
 */
public class InMemoryExpressionFactory implements ExpressionFactory {
    /**
     * Supplies the messages of the JDOUserExceptions thrown here, looked up by keys such as
     * no-listener and unbound-var.
     */
    private static Localizer _loc = Localizer.forPackage
        (InMemoryExpressionFactory.class);

    // value operators
    private static final int ADD = 0;
    /**
     * The codes ADD through COMPLEMENT index the symbol string in badOperand, so their values must
     * stay 0 to 6 in this order, matching the characters of that string.
     */
    private static final int SUB = 1;
    private static final int MUL = 2;
    private static final int DIV = 3;
    private static final int MOD = 4;
    private static final int NEG = 5;
    private static final int COMPLEMENT = 6;
    private static final int CONST = 7;
    private static final int THIS = 8;
    private static final int VAR = 9;
    private static final int FIELD = 10;
    private static final int CAST = 11;
    private static final int EXTENSION = 12;

    // condition operators
    private static final int EQ = 0;
    /**
     * Condition codes reuse the numbers of the value codes; they are only read from Cond.op, while
     * value codes are only read from MemValue.op, so the two sets never meet.
     */
    private static final int NE = 1;
    private static final int LT = 2;
    private static final int GT = 3;
    private static final int LE = 4;
    private static final int GE = 5;
    private static final int AND = 6;
    private static final int OR = 7;
    private static final int NOT = 8;
    private static final int CONTAINS = 9;
    private static final int IS_EMPTY = 10;
    private static final int STARTS_WITH = 11;
    private static final int ENDS_WITH = 12;
    private static final int BOOL = 13;

    // numeric promotion, narrowest first
    private static final int INT = 0;
    /**
     * rank(Number, Number) takes the larger of two ranks as the promoted type, so this order is
     * the promotion order: Integer with Long gives LONG, and Long with Float gives FLOAT.
     */
    private static final int LONG = 1;
    private static final int FLOAT = 2;
    private static final int DOUBLE = 3;
    private static final int BIG_INTEGER = 4;
    private static final int BIG_DECIMAL = 5;

    // thrown where Java would throw a NullPointerException or a
    // ClassCastException: the condition that holds it is false
    private static final RuntimeException FALSE = new FalseException();

    /**
     * May be null; getFieldValue then reads every field by reflection.
     */
    private final PersistenceManagerImpl _pm;
    /**
     * Caches reflected fields under the key "class name.field name"; it is filled lazily and
     * reused across every evaluation of every tree this factory builds.
     */
    private final Map _fields = new HashMap();
    /**
     * Stays null until setFilterExtensions is called; until then extension rejects every tag.
     */
    private FilterExtensions _extensions = null;

    /**
     * Constructor.
     *
     * @param pm the persistence manager of the instances evaluated
     */
    public InMemoryExpressionFactory(PersistenceManagerImpl pm) {
        _pm = pm;
    }

    /**
     * Must be called before the filter is parsed, because extension resolves the listener when the
     * node is built, not when it is evaluated.
     */
    public void setFilterExtensions(FilterExtensions extensions) {
        _extensions = extensions;
    }

    /**
     * At evaluation this node returns the candidate being tested, or the match being ordered.
     */
    public Value getThis() {
        return new MemValue(THIS, null, null);
    }

    public Value getConstant(Object value) {
        return new MemValue(CONST, value, null);
    }

    /**
     * The name and type are dropped, so the parameter's value is fixed into the tree when the tree
     * is built; other values need a new tree.
     */
    public Value getParameter(String name, Class type, Object value) {
        return getConstant(value);
    }

    /**
     * Keeps only the name. At evaluation the value is looked up in the variable map, which only a
     * contains earlier in the same conjunction fills.
     */
    public Value getVariable(String name, Class type) {
        return new MemValue(VAR, name, null);
    }

    /**
     * The target must be a value built by this factory, since it is cast to MemValue.
     */
    public Value getField(Value target, String name) {
        return new MemValue(FIELD, name, new MemValue[]{ (MemValue) target });
    }

    public Value negate(Value value) {
        return new MemValue(NEG, null, new MemValue[]{ (MemValue) value });
    }

    public Value complement(Value value) {
        return new MemValue(COMPLEMENT, null,
            new MemValue[]{ (MemValue) value });
    }

    /**
     * Example with two arguments: kids has length 3, with the target in kids[0] and the arguments
     * in kids[1] and kids[2].
     */
    public Value extension(String tag, Value target, Value[] args) {
        FilterListener listener = (_extensions == null) ? null
            : _extensions.getListener(tag);
        if (listener == null)
            throw new JDOUserException(_loc.get("no-listener", tag));

        MemValue[] kids = new MemValue[args.length + 1];
        kids[0] = (MemValue) target;
        // Copying from Value[] into MemValue[] checks each element, so an argument not built by
        // this factory throws ArrayStoreException.
        System.arraycopy(args, 0, kids, 1, args.length);
        return new MemValue(EXTENSION, listener, kids);
    }

    /**
     * Holds only when the value evaluates to Boolean.TRUE; null, FALSE or any other object fails
     * the test.
     */
    public Expression asExpression(Value value) {
        return new Cond(BOOL, new Object[]{ value });
    }

    public Expression equal(Value v1, Value v2) {
        return new Cond(EQ, new Object[]{ v1, v2 });
    }

    public Expression notEqual(Value v1, Value v2) {
        return new Cond(NE, new Object[]{ v1, v2 });
    }

    public Expression lessThan(Value v1, Value v2) {
        return new Cond(LT, new Object[]{ v1, v2 });
    }

    public Expression lessThanEqual(Value v1, Value v2) {
        return new Cond(LE, new Object[]{ v1, v2 });
    }

    public Expression greaterThan(Value v1, Value v2) {
        return new Cond(GT, new Object[]{ v1, v2 });
    }

    public Expression greaterThanEqual(Value v1, Value v2) {
        return new Cond(GE, new Object[]{ v1, v2 });
    }

    /**
     * Nested conjunctions become one, so that a variable bound by a
     * <code>contains</code> holds for all the conditions after it.
     */
    public Expression and(Expression exp1, Expression exp2) {
        // Example: and(and(a, b), c) yields one AND with kids [a, b, c], so a variable bound by a
        // is still bound while c is tested. Both expressions must be Conds from this factory.
        Object[] kids1 = (((Cond) exp1).op == AND) ? ((Cond) exp1).kids
            : new Object[]{ exp1 };
        Object[] kids2 = (((Cond) exp2).op == AND) ? ((Cond) exp2).kids
            : new Object[]{ exp2 };
        Object[] kids = new Object[kids1.length + kids2.length];
        System.arraycopy(kids1, 0, kids, 0, kids1.length);
        System.arraycopy(kids2, 0, kids, kids1.length, kids2.length);
        return new Cond(AND, kids);
    }

    /**
     * Not flattened; each side is tested on its own, so a contains inside a disjunction cannot
     * bind a variable for conditions outside it.
     */
    public Expression or(Expression exp1, Expression exp2) {
        return new Cond(OR, new Object[]{ exp1, exp2 });
    }

    /**
     * The inner condition catches its own FALSE, so negating a failed navigation gives true: when
     * x is null, !(x.f == 1) holds.
     */
    public Expression not(Expression exp) {
        return new Cond(NOT, new Object[]{ exp });
    }

    /**
     * The collection comes first and the element second. When the element is a variable not yet
     * bound, and() or test treats this condition as "some element" instead of a membership test.
     */
    public Expression contains(Value collection, Value element) {
        return new Cond(CONTAINS, new Object[]{ collection, element });
    }

    public Expression isEmpty(Value collection) {
        return new Cond(IS_EMPTY, new Object[]{ collection });
    }

    /**
     * Both operands must evaluate to strings; a null on either side makes the condition false.
     */
    public Expression startsWith(Value str, Value prefix) {
        return new Cond(STARTS_WITH, new Object[]{ str, prefix });
    }

    public Expression endsWith(Value str, Value suffix) {
        return new Cond(ENDS_WITH, new Object[]{ str, suffix });
    }

    public Expression orderBy(Expression filter, Value[] orderings,
        boolean[] ascending) {
        // The filter may be null, and then every instance of the candidate type matches. orderings
        // and ascending are parallel arrays, read by the same index in compare.
        return new Filter((Cond) filter, orderings, ascending);
    }

    /**
     * Return the value of the named field of the given instance: through
     * its state manager, which loads it, where the instance is managed by
     * this factory's persistence manager; else as Java holds it.
     */
    private Object getFieldValue(Object obj, String name) {
        // Navigation through null: the condition being tested becomes false.
        if (obj == null)
            throw FALSE;

        // A state manager is sought only for persistence-capable instances, and only when there is
        // a persistence manager.
        StateManagerImpl sm = (obj instanceof PersistenceCapable
            && _pm != null) ? _pm.getState(obj) : null;
        // The state manager is used only when it manages this very instance; otherwise, or when
        // its metadata has no such field, the field is read by reflection below.
        FieldMetaData fmd = (sm == null || sm.getPersistenceCapable() != obj)
            ? null : sm.getMetaData().getField(name);
        if (fmd != null) {
            // The return value of isLoaded is discarded; the call must come before fetchField.
            sm.isLoaded((PersistenceCapable) obj, fmd.getIndex());
            return sm.fetchField(fmd.getIndex());
        }

        // The key includes the runtime class, so a subclass gets its own entry even for an
        // inherited field: the field name of class a.Person is cached under "a.Person.name".
        String key = obj.getClass().getName() + "." + name;
        Field field = (Field) _fields.get(key);
        if (field == null) {
            field = FilterParser.findField(obj.getClass(), name);
            if (field == null)
                throw new JDOUserException(_loc.get("no-field-value",
                    new Object[]{ name, obj.getClass().getName() }));
            // Lets private fields be read; this is done once, when the field enters the cache.
            field.setAccessible(true);
            _fields.put(key, field);
        }
        try {
            return field.get(obj);
        } catch (IllegalAccessException iae) {
            // Wraps the reflection failure so that callers see only JDO exceptions.
            throw new JDOUserException(iae.toString(), iae);
        }
    }

    ////////////////
    // Arithmetic //
    ////////////////

    private static Object arith(int op, Object val1, Object val2) {
        // String concatenation when either side is a String; a null side becomes "null", so null +
        // "b" gives "nullb" and "a" + 1 gives "a1".
        if (op == ADD && (val1 instanceof String || val2 instanceof String))
            return String.valueOf(val1) + val2;

        // Throws FALSE for a null operand and a JDOUserException for a non-numeric one. A unary
        // operator has no second operand, so num1 stands in for num2 when ranking.
        Number num1 = number(op, val1);
        Number num2 = (op == NEG || op == COMPLEMENT) ? num1
            : number(op, val2);
        switch (rank(num1, num2)) {
            case INT:
                // Computed in long and narrowed, which wraps the same way int arithmetic does:
                // Integer.MAX_VALUE + 1 gives 2147483648L, narrowed to -2147483648. An integer
                // division or remainder by zero throws ArithmeticException, which no test here
                // catches.
                return new Integer((int) arith(op, num1.longValue(),
                    num2.longValue()));
            case LONG:
                return new Long(arith(op, num1.longValue(),
                    num2.longValue()));
            case FLOAT:
                // Computed in double and narrowed to float; num1 is passed only to name its type
                // if the operator is ~.
                return new Float((float) arith(op, num1.doubleValue(),
                    num2.doubleValue(), num1));
            case DOUBLE:
                return new Double(arith(op, num1.doubleValue(),
                    num2.doubleValue(), num1));
            // No BigDecimal can reach here, since that would have ranked BIG_DECIMAL, so the
            // conversions are exact; ~ maps to BigInteger.not.
            case BIG_INTEGER:
                BigInteger i1 = bigInteger(num1);
                BigInteger i2 = bigInteger(num2);
                switch (op) {
                    case ADD:
                        return i1.add(i2);
                    case SUB:
                        return i1.subtract(i2);
                    case MUL:
                        return i1.multiply(i2);
                    case DIV:
                        return i1.divide(i2);
                    case MOD:
                        return i1.remainder(i2);
                    case NEG:
                        return i1.negate();
                    default:
                        return i1.not();
                }
            default:
                BigDecimal d1 = bigDecimal(num1);
                BigDecimal d2 = bigDecimal(num2);
                switch (op) {
                    case ADD:
                        return d1.add(d2);
                    case SUB:
                        return d1.subtract(d2);
                    case MUL:
                        return d1.multiply(d2);
                    case DIV:
                        // DECIMAL128 rounds to 34 digits, so a quotient that does not terminate,
                        // such as 1 / 3, is rounded instead of throwing ArithmeticException.
                        return d1.divide(d2, MathContext.DECIMAL128);
                    case MOD:
                        return d1.remainder(d2);
                    case NEG:
                        return d1.negate();
                    default:
                        // Complement has no meaning for decimals.
                        throw badOperand(op, num1);
                }
        }
    }

    private static long arith(int op, long num1, long num2) {
        switch (op) {
            case ADD:
                return num1 + num2;
            case SUB:
                return num1 - num2;
            case MUL:
                return num1 * num2;
            case DIV:
                return num1 / num2;
            case MOD:
                return num1 % num2;
            case NEG:
                return -num1;
            default:
                // Reached only for COMPLEMENT: the bitwise not.
                return ~num1;
        }
    }

    private static double arith(int op, double num1, double num2,
        Number operand) {
        switch (op) {
            case ADD:
                return num1 + num2;
            case SUB:
                return num1 - num2;
            case MUL:
                return num1 * num2;
            case DIV:
                return num1 / num2;
            case MOD:
                return num1 % num2;
            case NEG:
                return -num1;
            default:
                // Complement has no floating-point meaning.
                throw badOperand(op, operand);
        }
    }

    private static JDOUserException badOperand(int op, Object val) {
        // The operator's symbol is the character at index op: MOD, which is 4, gives "%". SUB and
        // NEG both show "-".
        return new JDOUserException(_loc.get("bad-operand", new Object[]{
            "+-*/%-~".substring(op, op + 1), val.getClass().getName() }));
    }

    /**
     * Return the given operand as a number; a character counts as one.
     */
    private static Number number(int op, Object val) {
        // A null operand makes the condition false, as an unboxing NullPointerException would in
        // Java.
        if (val == null)
            throw FALSE;
        // A character counts as its code, so 'A' becomes 65.
        if (val instanceof Character)
            return new Integer(((Character) val).charValue());
        if (!(val instanceof Number))
            throw badOperand(op, val);
        return (Number) val;
    }

    private static boolean isNumber(Object val) {
        return val instanceof Number || val instanceof Character;
    }

    /**
     * Short, Byte and any Number subclass not named here rank INT and are computed through
     * longValue.
     */
    private static int rank(Number num) {
        if (num instanceof BigDecimal)
            return BIG_DECIMAL;
        if (num instanceof BigInteger)
            return BIG_INTEGER;
        if (num instanceof Double)
            return DOUBLE;
        if (num instanceof Float)
            return FLOAT;
        if (num instanceof Long)
            return LONG;
        return INT;
    }

    /**
     * The type both operands are promoted to.
     */
    private static int rank(Number num1, Number num2) {
        // Mixing BigInteger with float or double promotes to BigDecimal so the fraction is kept:
        // BigInteger 2 plus Double 0.5 gives BigDecimal 2.5.
        int rank = Math.max(rank(num1), rank(num2));
        int min = Math.min(rank(num1), rank(num2));
        if (rank == BIG_INTEGER && (min == FLOAT || min == DOUBLE))
            return BIG_DECIMAL;
        return rank;
    }

    private static BigInteger bigInteger(Number num) {
        // A BigDecimal is truncated toward zero, so a cast of 2.7 gives 2; other numbers go
        // through longValue, so a Double 2.9 also gives 2.
        if (num instanceof BigInteger)
            return (BigInteger) num;
        if (num instanceof BigDecimal)
            return ((BigDecimal) num).toBigInteger();
        return BigInteger.valueOf(num.longValue());
    }

    private static BigDecimal bigDecimal(Number num) {
        if (num instanceof BigDecimal)
            return (BigDecimal) num;
        // Goes through the decimal string, so Float 0.1f becomes exactly 0.1, not the binary
        // fraction the float holds.
        return new BigDecimal(num.toString());
    }

    ////////////////
    // Comparison //
    ////////////////

    private static boolean equal(Object val1, Object val2) {
        // Two nulls are equal; a null and a non-null are not.
        if (val1 == null || val2 == null)
            return val1 == val2;
        // Numbers are equal by value after promotion, so Integer 1 equals Long 1 and 'A' equals
        // 65.
        if (isNumber(val1) && isNumber(val2))
            return compare(val1, val2) == 0;
        // Persistent instances are equal only when they are the same object; their equals methods
        // are not consulted.
        if (val1 instanceof PersistenceCapable)
            return val1 == val2;
        return val1.equals(val2);
    }

    private static int compare(Object val1, Object val2) {
        if (isNumber(val1) && isNumber(val2)) {
            Number num1 = number(LT, val1);
            Number num2 = number(LT, val2);
            // int and long are compared as long, float and double as double. Example: Float 1.5
            // against Integer 1 ranks FLOAT and gives 1. A NaN is neither less nor greater than
            // anything, so it compares as 0.
            switch (rank(num1, num2)) {
                case INT:
                case LONG:
                    long l1 = num1.longValue();
                    long l2 = num2.longValue();
                    return (l1 < l2) ? -1 : (l1 > l2) ? 1 : 0;
                case FLOAT:
                case DOUBLE:
                    double d1 = num1.doubleValue();
                    double d2 = num2.doubleValue();
                    return (d1 < d2) ? -1 : (d1 > d2) ? 1 : 0;
                case BIG_INTEGER:
                    return bigInteger(num1).compareTo(bigInteger(num2));
                default:
                    return bigDecimal(num1).compareTo(bigDecimal(num2));
            }
        }

        try {
            // Any pair other than two numbers uses compareTo; a number against a string falls
            // through to here as well.
            return ((Comparable) val1).compareTo(val2);
        } catch (ClassCastException cce) {
            // A ClassCastException, whether val1 is not Comparable or rejects val2, becomes a user
            // error here instead of a false condition.
            throw new JDOUserException(_loc.get("not-comparable",
                new Object[]{ val1.getClass().getName(),
                val2.getClass().getName() }));
        }
    }

    /**
     * Cast the value as Java would; a failed cast makes the condition
     * false.
     */
    private static Object cast(Object val, Class type) {
        // A primitive type is replaced by the class StringConverter gives for its name, which the
        // checks below compare against the wrapper classes.
        if (type.isPrimitive() && type != void.class)
            type = StringConverter.getClass(type.getName(), true);
        // A null survives any cast, and a value already of the type is returned unchanged.
        if (val == null || type.isInstance(val))
            return val;
        if (!isNumber(val))
            throw FALSE;

        // Narrows as Java does: Long 300 cast to Byte gives 44, Double 3.9 cast to Integer gives
        // 3, and Integer 65 cast to Character gives 'A'. A number cast to any other type fails the
        // condition.
        Number num = number(CAST, val);
        if (type == Integer.class)
            return new Integer(num.intValue());
        if (type == Long.class)
            return new Long(num.longValue());
        if (type == Short.class)
            return new Short(num.shortValue());
        if (type == Byte.class)
            return new Byte(num.byteValue());
        if (type == Double.class)
            return new Double(num.doubleValue());
        if (type == Float.class)
            return new Float(num.floatValue());
        if (type == Character.class)
            return new Character((char) num.intValue());
        if (type == BigInteger.class)
            return bigInteger(num);
        if (type == BigDecimal.class)
            return bigDecimal(num);
        throw FALSE;
    }

    ////////////
    // Inners //
    ////////////

    /**
     * A value evaluated for a candidate and the bound variables.
     */
    private class MemValue implements Value {
        /**
         * The operator code, from the value codes above.
         */
        final int op;
        /**
         * Depends on op: the value for CONST, the name for VAR and FIELD, the target Class for
         * CAST, and the FilterListener for EXTENSION.
         */
        final Object arg;
        /**
         * The operands, evaluated before the operator applies; null for CONST, THIS and VAR.
         */
        final MemValue[] kids;

        MemValue(int op, Object arg, MemValue[] kids) {
            this.op = op;
            this.arg = arg;
            this.kids = kids;
        }

        public Value add(Value value) {
            return binary(ADD, value);
        }

        public Value subtract(Value value) {
            return binary(SUB, value);
        }

        public Value multiplyBy(Value value) {
            return binary(MUL, value);
        }

        public Value divideBy(Value value) {
            return binary(DIV, value);
        }

        public Value mod(Value value) {
            return binary(MOD, value);
        }

        public Value castTo(Class cls) {
            return new MemValue(CAST, cls, new MemValue[]{ this });
        }

        private Value binary(int op, Value value) {
            // The receiver is always the left operand, which matters for SUB, DIV and MOD.
            return new MemValue(op, null,
                new MemValue[]{ this, (MemValue) value });
        }

        /**
         * Evaluates the subtree recursively for one candidate; vars maps the names of bound
         * variables to their current elements.
         */
        Object eval(Object candidate, Map vars) {
            switch (op) {
                case CONST:
                    return arg;
                case THIS:
                    return candidate;
                case VAR:
                    // containsKey, not a null check, because a variable may be bound to a null
                    // element.
                    if (!vars.containsKey(arg))
                        throw new JDOUserException(_loc.get("unbound-var",
                            arg));
                    return vars.get(arg);
                case FIELD:
                    // The target is evaluated first; a null target throws FALSE inside
                    // getFieldValue.
                    return getFieldValue(kids[0].eval(candidate, vars),
                        (String) arg);
                case CAST:
                    return cast(kids[0].eval(candidate, vars), (Class) arg);
                case EXTENSION:
                    Object target = kids[0].eval(candidate, vars);
                    // A null target fails the condition before any argument is evaluated; the
                    // arguments are then evaluated left to right before the listener runs.
                    if (target == null)
                        throw FALSE;
                    Object[] args = new Object[kids.length - 1];
                    for (int i = 0; i < args.length; i++)
                        args[i] = kids[i + 1].eval(candidate, vars);
                    return ((FilterListener) arg).evaluate(target, args);
                case NEG:
                case COMPLEMENT:
                    // The second operand is null here; arith ignores it for unary operators.
                    return arith(op, kids[0].eval(candidate, vars), null);
                default:
                    return arith(op, kids[0].eval(candidate, vars),
                        kids[1].eval(candidate, vars));
            }
        }
    }

    /**
     * A condition tested for a candidate and the bound variables.
     */
    private class Cond implements Expression {
        final int op;
        /**
         * Child Conds for AND, OR and NOT; otherwise MemValues, read through value(idx).
         */
        final Object[] kids;

        Cond(int op, Object[] kids) {
            this.op = op;
            this.kids = kids;
        }

        /**
         * The logical operators are handled outside the try because each child catches its own
         * FALSE; a failed navigation inside NOT therefore gives true.
         */
        boolean test(Object candidate, Map vars) {
            switch (op) {
                case AND:
                    return and(0, candidate, vars);
                case OR:
                    return ((Cond) kids[0]).test(candidate, vars)
                        || ((Cond) kids[1]).test(candidate, vars);
                case NOT:
                    return !((Cond) kids[0]).test(candidate, vars);
            }

            try {
                Object val1 = value(0).eval(candidate, vars);
                switch (op) {
                    case BOOL:
                        // Only Boolean.TRUE passes; null and other objects fail.
                        return Boolean.TRUE.equals(val1);
                    case IS_EMPTY:
                        // A null collection fails through collection(), so isEmpty on a null field
                        // is false, not true.
                        return collection(val1).isEmpty();
                    case CONTAINS:
                        // an unbound variable: some element
                        if (unboundVariable(vars) != null)
                            return !collection(val1).isEmpty();
                        // Uses the collection's own contains, so membership follows equals, not
                        // the numeric or identity rules of equal above.
                        return collection(val1).contains
                            (value(1).eval(candidate, vars));
                }

                // The second operand is evaluated only for the binary conditions.
                Object val2 = value(1).eval(candidate, vars);
                switch (op) {
                    case EQ:
                        return equal(val1, val2);
                    case NE:
                        return !equal(val1, val2);
                }
                // EQ and NE were handled above, so null == null still holds; every ordering and
                // string test with a null side is false.
                if (val1 == null || val2 == null)
                    return false;
                switch (op) {
                    case STARTS_WITH:
                        return ((String) val1).startsWith((String) val2);
                    case ENDS_WITH:
                        return ((String) val1).endsWith((String) val2);
                }
                // The default case is GE; the other operators were handled above.
                int cmp = compare(val1, val2);
                switch (op) {
                    case LT:
                        return cmp < 0;
                    case GT:
                        return cmp > 0;
                    case LE:
                        return cmp <= 0;
                    default:
                        return cmp >= 0;
                }
            } catch (FalseException fe) {
                return false;
            }
        }

        /**
         * Test the conjunction from the given condition on. A
         * <code>contains</code> of an unbound variable binds it to each
         * element in turn, until the rest holds.
         */
        private boolean and(int idx, Object candidate, Map vars) {
            // Every condition held with the current bindings.
            if (idx == kids.length)
                return true;
            Cond cond = (Cond) kids[idx];
            // A condition that binds nothing is tested as is; && stops at the first failure.
            String var = cond.unboundVariable(vars);
            if (var == null)
                return cond.test(candidate, vars)
                    && and(idx + 1, candidate, vars);

            Collection coll;
            try {
                // A null collection has no element to bind, so the whole conjunction fails.
                coll = collection(cond.value(0).eval(candidate, vars));
            } catch (FalseException fe) {
                return false;
            }
            try {
                // Backtracking: each element is bound in turn and the rest is retested. Example:
                // emps.contains(e) && e.age > 30 over [a aged 25, b aged 40] binds a, fails, binds
                // b, and holds. An empty collection gives false.
                for (Iterator itr = coll.iterator(); itr.hasNext();) {
                    vars.put(var, itr.next());
                    if (and(idx + 1, candidate, vars))
                        return true;
                }
                return false;
            } finally {
                // Removes the binding even on success or on an exception, so the shared map no
                // longer holds it for the outer recursion and for later conditions.
                vars.remove(var);
            }
        }

        /**
         * The variable this <code>contains</code> binds, if unbound.
         */
        private String unboundVariable(Map vars) {
            // Only a contains whose element is a variable absent from the map binds; in every
            // other case this returns null.
            if (op != CONTAINS || value(1).op != VAR
                || vars.containsKey(value(1).arg))
                return null;
            return (String) value(1).arg;
        }

        private MemValue value(int idx) {
            return (MemValue) kids[idx];
        }

        private Collection collection(Object val) {
            if (val == null)
                throw FALSE;
            // A non-null value must be a Collection; the cast is not guarded.
            return (Collection) val;
        }
    }

    /**
     * The filter and ordering of a query.
     */
    private class Filter implements InMemoryExpression, Comparator {
        private final Cond _filter;
        private final Value[] _orderings;
        private final boolean[] _ascending;

        Filter(Cond filter, Value[] orderings, boolean[] ascending) {
            _filter = filter;
            _orderings = orderings;
            _ascending = ascending;
        }

        /**
         * The type check comes first, so the filter never sees a candidate of the wrong type. Each
         * candidate gets a fresh map, so no bindings carry over.
         */
        public boolean matches(Class candidateType, Object candidate) {
            return candidateType.isInstance(candidate) && (_filter == null
                || _filter.test(candidate, new HashMap()));
        }

        /**
         * Sorts by the ordering values of each match, nulls first when
         * ascending; a null navigation orders as null.
         */
        public void order(List matches) {
            // Each row holds the ordering values followed by the match in the last slot, so each
            // value is computed once per match, not once per comparison: with two orderings a row
            // is [v0, v1, match].
            Object[][] rows = new Object[matches.size()][];
            int i = 0;
            for (Iterator itr = matches.iterator(); itr.hasNext(); i++) {
                Object match = itr.next();
                rows[i] = new Object[_orderings.length + 1];
                rows[i][_orderings.length] = match;
                for (int j = 0; j < _orderings.length; j++) {
                    try {
                        // A failed navigation leaves the slot null, which sorts as a null value.
                        rows[i][j] = ((MemValue) _orderings[j]).eval(match,
                            new HashMap());
                    } catch (FalseException fe) {
                    }
                }
            }

            // Arrays.sort on objects is stable, so matches that tie on every ordering keep their
            // order in the list.
            Arrays.sort(rows, this);
            // The list keeps its size; it must support ListIterator.set, since the sorted matches
            // are written back in place.
            ListIterator itr = matches.listIterator();
            for (i = 0; i < rows.length; i++) {
                itr.next();
                itr.set(rows[i][_orderings.length]);
            }
        }

        public int compare(Object o1, Object o2) {
            Object[] row1 = (Object[]) o1;
            Object[] row2 = (Object[]) o2;
            for (int i = 0; i < _orderings.length; i++) {
                int cmp;
                // A null sorts before a non-null, and the sign is flipped below when descending,
                // so nulls come last: descending, null against 5 gives -1, returned as 1.
                if (row1[i] == null || row2[i] == null)
                    cmp = (row1[i] == null) ? ((row2[i] == null) ? 0 : -1) : 1;
                else
                    cmp = InMemoryExpressionFactory.compare(row1[i], row2[i]);
                if (cmp != 0)
                    return (_ascending[i]) ? cmp : -cmp;
            }
            // Rows that tie on every ordering compare equal, and the stable sort keeps them in
            // place.
            return 0;
        }
    }

    /**
     * Only the one shared FALSE instance is thrown; it carries no message, and the condition test
     * or ordering that evaluated it catches it.
     */
    private static class FalseException extends RuntimeException {
    }
}
