package com.belridex.kodo.query;

/**
 * A condition of a query, built by an {@link ExpressionFactory} while
 * a parsed filter is evaluated. Each factory defines what its expressions
 * hold.
 */
public interface Expression {
}
