package com.belridex.kodo.query;

/**
 * Builds the {@link Value}s and {@link Expression}s of one query while
 * {@link FilterParser#evaluate} walks a parsed filter and ordering.
 * A factory serves one evaluation; it is handed the query's
 * {@link FilterExtensions} before it.
 *
 * <P>
 * The parser calls the factory in a fixed order, so that a factory may
 * build its result on a stack (as an SQL select does): the operands of
 * an operator are built before it, left before right; a method's target
 * before its arguments; the filter before the ordering, and
 * {@link #orderBy} last. A navigation <code>a.b.c</code> is
 * <code>getField(getField(a, "b"), "c")</code>. Binary arithmetic and
 * casts are the operands' own {@link Value} methods. Each occurrence of a
 * parameter is one {@link #getParameter} call, after the query's
 * resolver has given its value; in the same order each time, so the
 * placeholders of a compiled query line up with the values given later.
 * </P>
 *
 * <P>
 * A value that is a condition of the filter (a boolean field, parameter
 * or extension) comes through {@link #asExpression}. Variables have
 * JDOQL's existential meaning: a condition
 * <code>coll.contains(var) && cond</code> holds when some element of
 * the collection, taken as the variable, meets <code>cond</code>.
 * Navigation through a null field makes the comparison or method call
 * that holds it false.
 * </P>
 */
public interface ExpressionFactory {
    /**
     * Set the listeners for methods JDOQL does not define.
     */
    public void setFilterExtensions(FilterExtensions extensions);

    /**
     * Return the candidate instance (<code>this</code>).
     */
    public Value getThis();

    /**
     * Return a literal: a String, Character, Boolean, Number, or null.
     */
    public Value getConstant(Object value);

    /**
     * Return a parameter of the given declared type.
     *
     * @param value the value bound to the parameter, or, while a query is
     *              compiled, the placeholder that its compileParameter gave
     */
    public Value getParameter(String name, Class type, Object value);

    /**
     * Return a variable of the given declared type.
     */
    public Value getVariable(String name, Class type);

    /**
     * Return the field of the given name of the target value.
     */
    public Value getField(Value target, String name);

    /**
     * Return the arithmetic negation (unary <code>-</code>) of a value.
     */
    public Value negate(Value value);

    /**
     * Return the bitwise complement (<code>~</code>) of an integral value.
     */
    public Value complement(Value value);

    /**
     * Return the result of a method that JDOQL does not define, answered
     * by the {@link FilterListener} registered for its name.
     */
    public Value extension(String tag, Value target, Value[] args);

    /**
     * Return a boolean value taken as a condition.
     */
    public Expression asExpression(Value value);

    public Expression equal(Value v1, Value v2);

    public Expression notEqual(Value v1, Value v2);

    public Expression lessThan(Value v1, Value v2);

    public Expression lessThanEqual(Value v1, Value v2);

    public Expression greaterThan(Value v1, Value v2);

    public Expression greaterThanEqual(Value v1, Value v2);

    /**
     * Both conditions (<code>&&</code> and <code>&</code>).
     */
    public Expression and(Expression exp1, Expression exp2);

    /**
     * Either condition (<code>||</code> and <code>|</code>).
     */
    public Expression or(Expression exp1, Expression exp2);

    public Expression not(Expression exp);

    /**
     * Whether the collection contains the element; where the element is a
     * variable, this binds the variable to the collection's elements.
     */
    public Expression contains(Value collection, Value element);

    public Expression isEmpty(Value collection);

    public Expression startsWith(Value str, Value prefix);

    public Expression endsWith(Value str, Value suffix);

    /**
     * Return the whole query: the filter (null to select every candidate)
     * and the values to order by, each ascending or not. What this returns
     * is what {@link FilterParser#evaluate} returns.
     */
    public Expression orderBy(Expression filter, Value[] orderings,
        boolean[] ascending);
}
