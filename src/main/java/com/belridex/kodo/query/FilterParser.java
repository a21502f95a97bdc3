/*
 * Turns JDOQL filter and ordering text into a tree of Node objects and later replays that tree
 * into an ExpressionFactory. parse calls parseText once per text: tokenize splits the text into
 * tokens with their start offsets, then a recursive descent from parseBinary through parseUnary,
 * parseCast, parsePostfix and parsePrimary builds nodes, consuming tokens by advancing _idx. The
 * text, token and index fields are overwritten by each parseText call, so they describe only the
 * text currently being parsed. evaluate walks the root QUERY node, whose first child is the filter
 * and whose other children are the orderings, asking the resolver for sort directions and
 * parameter values as it goes.
 */
package com.belridex.kodo.query;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.jdo.JDOUserException;

import serp.util.Localizer;

/**
 * Parses JDOQL 1.0 filters and orderings, and evaluates the parsed form
 * with an {@link ExpressionFactory}. The parsed form is immutable and
 * serializable, so a query and its copies may keep it and evaluate it
 * any number of times, in memory and in the datastore. Parameter values
 * are taken from the {@link Resolver} when the parsed form is evaluated,
 * one {@link Resolver#getParameter} call for each occurrence, in the
 * order of the text.
 */
public class FilterParser {
    private static Localizer _loc = Localizer.forPackage(FilterParser.class);

    // node operators; those up to LAST_CONDITION are conditions
    private static final int OR = 0;
    private static final int AND = 1;
    private static final int EQ = 2;
    private static final int NE = 3;
    private static final int LT = 4;
    private static final int GT = 5;
    private static final int LE = 6;
    private static final int GE = 7;
    private static final int NOT = 8;
    private static final int CONTAINS = 9;
    private static final int IS_EMPTY = 10;
    private static final int STARTS_WITH = 11;
    private static final int ENDS_WITH = 12;
    /**
     * Every condition operator is numbered at or below LAST_CONDITION, so value() and condition()
     * tell conditions from values with a single comparison; a new condition operator has to be
     * numbered before ADD, with LAST_CONDITION moved to it.
     */
    private static final int LAST_CONDITION = ENDS_WITH;
    private static final int ADD = 13;
    private static final int SUB = 14;
    private static final int MUL = 15;
    private static final int DIV = 16;
    private static final int MOD = 17;
    private static final int NEG = 18;
    private static final int COMPLEMENT = 19;
    private static final int CAST = 20;
    private static final int LITERAL = 21;
    private static final int THIS = 22;
    private static final int PARAM = 23;
    private static final int VAR = 24;
    private static final int FIELD = 25;
    private static final int EXTENSION = 26;
    /**
     * Root node made only by parse; eval has no case for it because evaluate unpacks it directly.
     */
    private static final int QUERY = 27;

    // binary operators from the lowest precedence up, with their nodes;
    // in JDOQL & and | are the boolean operators
    private static final String[][] BINARY = {
        { "||" }, { "&&" }, { "|" }, { "&" }, { "==", "!=" },
        { "<", ">", "<=", ">=" }, { "+", "-" }, { "*", "/", "%" },
    };
    /**
     * Parallel to BINARY: the operator at BINARY[level][i] builds a node of BINARY_OPS[level][i],
     * so "<=", at BINARY[5][2], builds LE. The | and & levels reuse OR and AND, so "a | b" and "a
     * || b" give the same node.
     */
    private static final int[][] BINARY_OPS = {
        { OR }, { AND }, { OR }, { AND }, { EQ, NE }, { LT, GT, LE, GE },
        { ADD, SUB }, { MUL, DIV, MOD },
    };

    // methods JDOQL defines, with their argument counts
    private static final String[] METHODS =
        { "contains", "isEmpty", "startsWith", "endsWith" };
    private static final int[] METHOD_OPS =
        { CONTAINS, IS_EMPTY, STARTS_WITH, ENDS_WITH };
    /**
     * Counts exclude the target; parseMethod compares them with its child count minus one.
     */
    private static final int[] METHOD_ARGS = { 1, 0, 1, 1 };

    /**
     * Single-character tokens; tokenize rejects any other character that is outside identifiers,
     * numbers and quoted literals.
     */
    private static final String OPERATORS = "+-*/%<>!~&|(),.";
    /**
     * Tried before the single characters, so "<=" becomes one token rather than "<" and "="; a
     * lone "=" is in neither list and is rejected.
     */
    private static final String[] OPERATORS2 =
        { "==", "!=", "<=", ">=", "&&", "||" };

    private final Class _candidate;
    /**
     * Consulted while parsing, for names and types, and again while evaluating, for parameter
     * values and sort directions.
     */
    private final Resolver _resolver;

    // state of the text being parsed
    private String _text = null;
    private String[] _tokens = null;
    /**
     * _positions[i] is the 0-based offset in _text where _tokens[i] starts; _idx is the index of
     * the next unread token.
     */
    private int[] _positions = null;
    private int _idx = 0;

    /**
     * Constructor.
     *
     * @param candidate the candidate class of the query
     * @param resolver  resolves the query's parameters, variables,
     *                  type names and ordering directions
     */
    public FilterParser(Class candidate, Resolver resolver) {
        _candidate = candidate;
        _resolver = resolver;
    }

    /**
     * Parse the given filter and ordering.
     *
     * @param filter   the filter; null or empty to select every candidate
     * @param ordering the expressions to order by, without their
     *                 directions; may be null
     * @return the parsed form, to be given to {@link #evaluate}
     * @throws JDOUserException on an error in the filter or ordering
     */
    public Object parse(String filter, String[] ordering) {
        // The root always has one child more than there are orderings; kids[0] stays null for a
        // null or blank filter, which evaluate passes on as a null filter.
        int count = (ordering == null) ? 0 : ordering.length;
        Node[] kids = new Node[count + 1];
        if (filter != null && filter.trim().length() > 0)
            kids[0] = parseText(filter);
        for (int i = 0; i < count; i++)
            kids[i + 1] = value(parseText(ordering[i]), 0);
        return new Node(QUERY, null, kids, null);
    }

    /**
     * Evaluate the parsed form with the given factory.
     *
     * @return the factory's {@link ExpressionFactory#orderBy} result
     */
    public Expression evaluate(Object parsed, ExpressionFactory factory) {
        Node query = (Node) parsed;
        // A filter that parsed to a value, such as a bare boolean field, still becomes an
        // Expression through condition().
        Expression filter = (query.kids[0] == null) ? null
            : condition(query.kids[0], factory);
        Value[] orderings = new Value[query.kids.length - 1];
        boolean[] ascending = new boolean[orderings.length];
        for (int i = 0; i < orderings.length; i++) {
            orderings[i] = (Value) eval(query.kids[i + 1], factory);
            // The resolver gives the direction of ordering i by its index, so directions line up
            // with the ordering array given to parse.
            ascending[i] = _resolver.getSortDirection(i);
        }
        return factory.orderBy(filter, orderings, ascending);
    }

    /////////////
    // Parsing //
    /////////////

    private Node parseText(String text) {
        _text = text;
        tokenize();
        Node node = parseBinary(0);
        // parseBinary stops at the first token it cannot use; a leftover token, such as the second
        // ")" in "(a))", is reported as a syntax error at that token.
        if (_idx < _tokens.length)
            throw syntaxError();
        return node;
    }

    /**
     * Split the text into identifiers, literals and operators.
     */
    private void tokenize() {
        List tokens = new ArrayList();
        List positions = new ArrayList();
        int len = _text.length();
        for (int i = 0; i < len;) {
            char c = _text.charAt(i);
            // i already points past the first character, so each branch below moves i to the end
            // of its token, and start is kept for the token text and its position.
            int start = i++;
            if (Character.isWhitespace(c))
                continue;

            if (Character.isJavaIdentifierStart(c)) {
                while (i < len && Character.isJavaIdentifierPart
                    (_text.charAt(i)))
                    i++;
            } else if (Character.isDigit(c) || (c == '.' && i < len
                && Character.isDigit(_text.charAt(i)))) {
                // digits, hex digits, suffixes, exponents
                for (; i < len; i++) {
                    char d = _text.charAt(i);
                    char prev = Character.toLowerCase(_text.charAt(i - 1));
                    // Letters, digits and dots continue the number, as does a sign right after an
                    // "e" unless the literal is hex: "1.5e-3f" is one token, but "0x1e+2" stops
                    // before the "+", because in hex the "e" is a digit.
                    if (!Character.isLetterOrDigit(d) && d != '.'
                        && !((d == '+' || d == '-') && prev == 'e'
                        && Character.toLowerCase(_text.charAt(start + 1))
                        != 'x'))
                        break;
                }
            } else if (c == '"' || c == '\'') {
                // A backslash skips the next character, so an escaped quote does not end the
                // literal; the token keeps its quotes and escapes for literal() to decode.
                for (; i < len && _text.charAt(i) != c; i++)
                    if (_text.charAt(i) == '\\')
                        i++;
                // Running off the end without a closing quote, as in "'abc", is an unexpected end;
                // otherwise i++ steps past the closing quote.
                if (i++ >= len)
                    throw new JDOUserException(_loc.get("unexpected-end",
                        _text));
            } else if (i < len && indexOf(OPERATORS2,
                _text.substring(start, i + 1)) != -1)
                i++;
            else if (OPERATORS.indexOf(c) == -1)
                throw new JDOUserException(_loc.get("bad-token",
                    new Object[]{ String.valueOf(c), new Integer(start + 1),
                    _text }));
            tokens.add(_text.substring(start, i));
            positions.add(new Integer(start));
        }

        _tokens = (String[]) tokens.toArray(new String[tokens.size()]);
        _positions = new int[_tokens.length];
        for (int i = 0; i < _positions.length; i++)
            _positions[i] = ((Integer) positions.get(i)).intValue();
        // Rewinding here makes each parseText call start at the first token of its own text.
        _idx = 0;
    }

    /**
     * Each level parses its operands at the next tighter level and loops, so operators of one
     * level associate to the left: "a - b - c" becomes SUB(SUB(a, b), c). At level BINARY.length
     * the operands are unary expressions.
     */
    private Node parseBinary(int level) {
        if (level == BINARY.length)
            return parseUnary();

        int start = _idx;
        Node left = parseBinary(level + 1);
        for (int i; (i = indexOf(BINARY[level], peek())) != -1;) {
            _idx++;
            int op = BINARY_OPS[level][i];
            // start and rstart are the first tokens of the operands, so an error can point at the
            // operand: in "a == b < c" the right side of == is the LT condition and is reported at
            // "b".
            int rstart = _idx;
            Node right = parseBinary(level + 1);
            // AND and OR accept conditions or values, since condition() wraps a value with
            // asExpression at evaluation; every other binary operator needs values on both sides.
            if (op != AND && op != OR) {
                left = value(left, start);
                right = value(right, rstart);
            }
            left = new Node(op, null, new Node[]{ left, right }, null);
        }
        return left;
    }

    private Node parseUnary() {
        int start = _idx;
        // NOT takes any operand; -, ~ and + need values, reported at start + 1, the token after
        // the sign. Unary + checks its operand but adds no node.
        if (accept("!"))
            return new Node(NOT, null, new Node[]{ parseUnary() }, null);
        if (accept("-"))
            return new Node(NEG, null,
                new Node[]{ value(parseUnary(), start + 1) }, null);
        if (accept("~"))
            return new Node(COMPLEMENT, null,
                new Node[]{ value(parseUnary(), start + 1) }, null);
        if (accept("+"))
            return value(parseUnary(), start + 1);

        // A cast's operand is a unary expression, so "(int) a + b" casts only a.
        Class cast = parseCast();
        if (cast == null)
            return parsePostfix();
        start = _idx;
        return new Node(CAST, null, new Node[]{ value(parseUnary(), start) },
            cast);
    }

    /**
     * Return the type of a cast at the current token and move past it,
     * or return null and stay.
     */
    private Class parseCast() {
        int start = _idx;
        // A parenthesised name that is "this", a parameter, a variable or a field of the candidate
        // is never a cast, so "(price) * 2" stays a grouped expression.
        if (!accept("(") || !isIdentifier(peek()) || isName(peek())) {
            _idx = start;
            return null;
        }

        StringBuffer name = new StringBuffer(_tokens[_idx++]);
        while (accept(".") && isIdentifier(peek()))
            name.append('.').append(_tokens[_idx++]);
        Class type = null;
        // Without a closing parenthesis after the name, or with a null type from the resolver,
        // type stays null and the parse backtracks.
        if (accept(")"))
            type = _resolver.classForName(name.toString());

        // as in Java, (Name) -x is a subtraction unless Name is primitive
        String next = peek();
        if (type != null && (type.isPrimitive() || (next != null
            && (isIdentifier(next) || "(!~\"'.".indexOf(next.charAt(0)) != -1
            || Character.isDigit(next.charAt(0))))))
            return type;
        // Rewinding to the "(" lets parsePrimary read it as a grouping instead.
        _idx = start;
        return null;
    }

    private Node parsePostfix() {
        Node target = parsePrimary();
        while (accept(".")) {
            int start = _idx;
            String name = identifier();
            // A name followed by "(" is a method on the result so far; otherwise it navigates a
            // field, so "a.b.c()" calls c on the navigation a.b.
            target = "(".equals(peek()) ? parseMethod(target, name)
                : field(target, name, start);
        }
        return target;
    }

    private Node parsePrimary() {
        int start = _idx;
        String tok = peek();
        if (tok == null)
            throw syntaxError();
        if (accept("(")) {
            Node node = parseBinary(0);
            expect(")");
            return node;
        }
        if (!isIdentifier(tok)) {
            char c = tok.charAt(0);
            // Besides identifiers, only numbers, quoted literals and dotted numbers such as ".5"
            // may start a primary; a lone "." or an operator is a syntax error.
            if (!Character.isDigit(c) && c != '"' && c != '\''
                && (c != '.' || tok.length() == 1))
                throw syntaxError();
            _idx++;
            return new Node(LITERAL, literal(tok), null, null);
        }

        // Identifiers are tried in a fixed order: true, false, null, this, a bare method call on
        // this, parameter, variable, and last a field of the candidate, so a parameter with a
        // field's name hides the field.
        _idx++;
        if ("true".equals(tok) || "false".equals(tok))
            return new Node(LITERAL, Boolean.valueOf(tok), null, null);
        if ("null".equals(tok))
            return new Node(LITERAL, null, null, null);
        // Typing the implicit this with the candidate class lets field() check bare names against
        // it.
        Node self = new Node(THIS, null, null, _candidate);
        if ("this".equals(tok))
            return self;
        if ("(".equals(peek()))
            return parseMethod(self, tok);
        if (_resolver.isParameter(tok))
            return new Node(PARAM, tok, null, _resolver.getParameterClass
                (tok));
        if (_resolver.isVariable(tok))
            return new Node(VAR, tok, null, _resolver.getVariableClass(tok));
        return field(self, tok, start);
    }

    /**
     * Parse the arguments of a method call on the given target.
     */
    private Node parseMethod(Node target, String name) {
        List args = new ArrayList();
        // The target must be a value; a condition target is reported at the "(" token, the current
        // one.
        args.add(value(target, _idx));
        expect("(");
        if (!accept(")")) {
            do {
                int start = _idx;
                args.add(value(parseBinary(0), start));
            } while (accept(","));
            expect(")");
        }

        // an unknown method, or a known one with other arguments, is
        // left to the filter listeners
        Node[] kids = (Node[]) args.toArray(new Node[args.size()]);
        int i = indexOf(METHODS, name);
        // For example "name.startsWith(p, 1)" has three children, but METHOD_ARGS for startsWith
        // is 1, so it becomes an EXTENSION node named startsWith.
        if (i != -1 && METHOD_ARGS[i] == kids.length - 1)
            return new Node(METHOD_OPS[i], null, kids, null);
        return new Node(EXTENSION, name, kids, null);
    }

    /**
     * Return a navigation to the given field. Where the target's type is
     * known, the field must be one of it.
     */
    private Node field(Node target, String name, int start) {
        Class type = target.type;
        // Only a known class type other than Object is checked; interfaces and untyped targets
        // give a null type, so the next navigation from them is not checked either.
        if (type != null && type != Object.class && !type.isInterface()) {
            Field field = findField(type, name);
            if (field == null)
                throw new JDOUserException(_loc.get("no-field", new Object[]{
                    name, type.getName(), position(start), _text }));
            // The field's declared type becomes this node's type, so each further step of "a.b.c"
            // is checked against the type of the step before.
            type = field.getType();
        } else
            type = null;
        return new Node(FIELD, name, new Node[]{ value(target, start) }, type);
    }

    /**
     * Return the field of the given name that the type declares or
     * inherits, or null if none.
     */
    static Field findField(Class type, String name) {
        // getDeclaredField finds fields of any access, and walking up the superclasses finds the
        // nearest declaration first.
        for (; type != null; type = type.getSuperclass()) {
            try {
                return type.getDeclaredField(name);
            } catch (NoSuchFieldException nsfe) {
            }
        }
        return null;
    }

    /**
     * Decode a number, string or character literal.
     */
    private Object literal(String tok) {
        char quote = tok.charAt(0);
        try {
            if (quote == '"' || quote == '\'') {
                String str = unescape(tok.substring(1, tok.length() - 1));
                // A double-quoted literal is a String; a single-quoted one is a Character only
                // when it decodes to exactly one character, so 'ab' falls through to the
                // bad-literal error.
                if (quote == '"')
                    return str;
                if (str.length() == 1)
                    return new Character(str.charAt(0));
            } else {
                String num = tok.toLowerCase();
                char last = num.charAt(num.length() - 1);
                boolean hex = num.startsWith("0x");
                // Hex is excluded because its digits include e, d and f: "0x1f" stays an integer
                // while "2.5f" is a Float and "1e3" a Double.
                if (!hex && (num.indexOf('.') != -1 || num.indexOf('e') != -1
                    || last == 'f' || last == 'd'))
                    return (last == 'f') ? (Object) Float.valueOf(num)
                        : Double.valueOf(num);

                if (last == 'l')
                    num = num.substring(0, num.length() - 1);
                // A leading zero with more digits means octal: "017" is 15, while "08" fails to
                // parse and becomes a bad-literal error.
                int radix = (hex) ? 16 : (num.length() > 1
                    && num.charAt(0) == '0') ? 8 : 10;
                long val = Long.parseLong((hex) ? num.substring(2) : num,
                    radix);
                if (last == 'l')
                    return new Long(val);
                // Without an L suffix the value must fit in an int: "3000000000" is rejected,
                // while "3000000000L" gives a Long. Signs are separate tokens, so val is never
                // negative here.
                if (val <= Integer.MAX_VALUE)
                    return new Integer((int) val);
            }
        } catch (RuntimeException re) {
            // a malformed number or escape
        }
        // Reached for an unsupported literal and for every RuntimeException thrown while decoding.
        throw new JDOUserException(_loc.get("bad-literal",
            new Object[]{ tok, _text }));
    }

    private static String unescape(String str) {
        StringBuffer buf = new StringBuffer(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Only \n, \t, \b, \r, \f and the escaped backslash and quotes are known; any other
            // escape throws, and literal() reports it as a bad literal.
            if (c == '\\') {
                c = str.charAt(++i);
                int esc = "ntbrf".indexOf(c);
                if (esc != -1)
                    c = "\n\t\b\r\f".charAt(esc);
                else if ("\\'\"".indexOf(c) == -1)
                    throw new IllegalArgumentException(str);
            }
            buf.append(c);
        }
        return buf.toString();
    }

    /**
     * Check that the node parsed from the given token is a value, not a
     * condition.
     */
    private Node value(Node node, int start) {
        // start is a token index, turned into a 1-based text position for the message.
        if (node.op <= LAST_CONDITION)
            throw new JDOUserException(_loc.get("not-value",
                new Object[]{ position(start), _text }));
        return node;
    }

    /**
     * Whether the identifier names a parameter, variable or field.
     */
    private boolean isName(String id) {
        // Used by parseCast to tell a grouped name from a type name.
        return "this".equals(id) || _resolver.isParameter(id)
            || _resolver.isVariable(id) || findField(_candidate, id) != null;
    }

    private static boolean isIdentifier(String tok) {
        return tok != null && Character.isJavaIdentifierStart(tok.charAt(0));
    }

    private String identifier() {
        if (!isIdentifier(peek()))
            throw syntaxError();
        return _tokens[_idx++];
    }

    private String peek() {
        return (_idx < _tokens.length) ? _tokens[_idx] : null;
    }

    private boolean accept(String tok) {
        if (!tok.equals(peek()))
            return false;
        _idx++;
        return true;
    }

    private void expect(String tok) {
        if (!accept(tok))
            throw syntaxError();
    }

    private JDOUserException syntaxError() {
        // An error past the last token is an unexpected end; otherwise the message names the
        // current token and its position.
        if (_idx >= _tokens.length)
            return new JDOUserException(_loc.get("unexpected-end", _text));
        return new JDOUserException(_loc.get("bad-token", new Object[]{
            _tokens[_idx], position(_idx), _text }));
    }

    /**
     * The 1-based position in the text of the given token.
     */
    private Integer position(int token) {
        // An index past the last token reports one past the end of the text: for a 7-character
        // text that is 8.
        return new Integer((token < _positions.length)
            ? _positions[token] + 1 : _text.length() + 1);
    }

    private static int indexOf(String[] strs, String str) {
        for (int i = 0; i < strs.length; i++)
            if (strs[i].equals(str))
                return i;
        return -1;
    }

    ////////////////
    // Evaluation //
    ////////////////

    private Expression condition(Node node, ExpressionFactory factory) {
        // Condition nodes are built directly; any value node is built and handed to asExpression,
        // so "active && !deleted" works with boolean fields.
        if (node.op <= LAST_CONDITION)
            return (Expression) eval(node, factory);
        return factory.asExpression((Value) eval(node, factory));
    }

    private Value value(Node node, int kid, ExpressionFactory factory) {
        return (Value) eval(node.kids[kid], factory);
    }

    /**
     * Build the node with the factory: operands first, left to right.
     */
    private Object eval(Node node, ExpressionFactory factory) {
        // The first switch covers nodes that are not two plain values; the second covers
        // comparisons and the one-argument methods, whose children are target then argument.
        switch (node.op) {
            case LITERAL:
                return factory.getConstant(node.val);
            case THIS:
                return factory.getThis();
            case PARAM:
                // The resolver is asked at every evaluation and once per occurrence, so a
                // parameter written twice is asked for twice, in tree order.
                return factory.getParameter((String) node.val, node.type,
                    _resolver.getParameter((String) node.val));
            case VAR:
                return factory.getVariable((String) node.val, node.type);
            case FIELD:
                return factory.getField(value(node, 0, factory),
                    (String) node.val);
            case CAST:
                // Casts and binary arithmetic are Value methods; the receiver expression is built
                // before the argument, keeping operands left to right.
                return value(node, 0, factory).castTo(node.type);
            case NEG:
                return factory.negate(value(node, 0, factory));
            case COMPLEMENT:
                return factory.complement(value(node, 0, factory));
            case ADD:
                return value(node, 0, factory).add(value(node, 1, factory));
            case SUB:
                return value(node, 0, factory).subtract
                    (value(node, 1, factory));
            case MUL:
                return value(node, 0, factory).multiplyBy
                    (value(node, 1, factory));
            case DIV:
                return value(node, 0, factory).divideBy
                    (value(node, 1, factory));
            case MOD:
                return value(node, 0, factory).mod(value(node, 1, factory));
            case EXTENSION:
                // kids[0] is the target and the rest are the arguments, built in order.
                Value target = value(node, 0, factory);
                Value[] args = new Value[node.kids.length - 1];
                for (int i = 0; i < args.length; i++)
                    args[i] = value(node, i + 1, factory);
                return factory.extension((String) node.val, target, args);
            case NOT:
                return factory.not(condition(node.kids[0], factory));
            case AND:
                return factory.and(condition(node.kids[0], factory),
                    condition(node.kids[1], factory));
            case OR:
                return factory.or(condition(node.kids[0], factory),
                    condition(node.kids[1], factory));
            case IS_EMPTY:
                return factory.isEmpty(value(node, 0, factory));
        }

        // v1 is built before v2, so the factory sees operands left to right.
        Value v1 = value(node, 0, factory);
        Value v2 = value(node, 1, factory);
        switch (node.op) {
            case EQ:
                return factory.equal(v1, v2);
            case NE:
                return factory.notEqual(v1, v2);
            case LT:
                return factory.lessThan(v1, v2);
            case GT:
                return factory.greaterThan(v1, v2);
            case LE:
                return factory.lessThanEqual(v1, v2);
            case GE:
                return factory.greaterThanEqual(v1, v2);
            case CONTAINS:
                return factory.contains(v1, v2);
            case STARTS_WITH:
                return factory.startsWith(v1, v2);
            default:
                // Every other operator returned earlier, so only ENDS_WITH reaches this default.
                return factory.endsWith(v1, v2);
        }
    }

    /**
     * A node of the parsed form: an operator, its operands, the name or
     * value it holds, and the type of its value where that is known.
     */
    private static class Node implements Serializable {
        final int op;
        final Object val;
        final Node[] kids;
        final Class type;

        /**
         * kids is null for leaves; val is the literal or the name; type is set only where known,
         * for this, parameters, variables, casts and checked fields.
         */
        Node(int op, Object val, Node[] kids, Class type) {
            this.op = op;
            this.val = val;
            this.kids = kids;
            this.type = type;
        }
    }
}
