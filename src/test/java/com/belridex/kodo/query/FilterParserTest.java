/*
 * Tests the parsing of JDOQL filters and orderings by FilterParser, and their evaluation in memory
 * against Item objects. compile parses a filter and its orderings against Item with the
 * TestResolver in _res. It then evaluates the parsed form through an InMemoryExpressionFactory,
 * giving an expression that can match one candidate or sort a list. The resolver answers
 * parameter, variable, class-name and sort-direction lookups from maps the tests fill, and it logs
 * each parameter fetch. The tests cover precedence and numeric promotion, strings, navigation
 * through null, existential variables, the order of parameter fetches, serialization, sorting and
 * error messages.
 */
package com.belridex.kodo.query;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOUserException;

import org.junit.Test;

import serp.util.Strings;

/**
 * The rules of JDOQL filters, parsed by FilterParser and evaluated in
 * memory, over plain objects.
 */
public class FilterParserTest {

    /**
     * Candidate type: i and name come from the constructor, the other fields keep their defaults,
     * ref starts null and items starts empty.
     */
    public static class Item {
        int i = 1;
        long l = 1;
        double d = 2.7;
        char c = 'a';
        boolean flag = true;
        BigDecimal big = new BigDecimal("2.00");
        String name;
        Item ref;
        List items = new ArrayList();

        Item(String name, int i) {
            this.name = name;
            this.i = i;
        }
    }

    /**
     * Parameters, variables and orderings as a query declares them; logs
     * the parameters asked for.
     */
    static class TestResolver implements Resolver {
        /**
         * params holds the values and paramTypes the declared types; only paramTypes decides
         * whether a name is a parameter.
         */
        Map params = new HashMap();
        Map paramTypes = new HashMap();
        Map vars = new HashMap();
        /**
         * One direction per ordering, by position; it must be at least as long as the ordering
         * list, or getSortDirection throws ArrayIndexOutOfBoundsException.
         */
        boolean[] ascending = new boolean[0];
        /**
         * Each getParameter call appends the name here, so tests see how many times, and in what
         * order, parameters are fetched.
         */
        List asked = new ArrayList();

        /**
         * Returns this so that declarations can be chained.
         */
        TestResolver param(String name, Class type, Object value) {
            paramTypes.put(name, type);
            params.put(name, value);
            return this;
        }

        public boolean isParameter(String name) {
            return paramTypes.containsKey(name);
        }

        public boolean isVariable(String name) {
            return vars.containsKey(name);
        }

        public Object getParameter(String name) {
            asked.add(name);
            return params.get(name);
        }

        public Class getParameterClass(String name) {
            return (Class) paramTypes.get(name);
        }

        public Class getVariableClass(String name) {
            return (Class) vars.get(name);
        }

        /**
         * Tries the name as given, then in this package, then in java.lang; the first name
         * Strings.toClass resolves wins. For example, "FilterParserTest$Item" resolves as
         * com.belridex.kodo.query.FilterParserTest$Item. IllegalArgumentException means the lookup
         * failed, and null is returned when no prefix works.
         */
        public Class classForName(String name) {
            String[] prefixes = { "", "com.belridex.kodo.query.",
                "java.lang." };
            for (int i = 0; i < prefixes.length; i++) {
                try {
                    return Strings.toClass(prefixes[i] + name, null);
                } catch (IllegalArgumentException iae) {
                }
            }
            return null;
        }

        public boolean getSortDirection(int index) {
            return ascending[index];
        }
    }

    /**
     * JUnit makes a new test instance for each test method, so each test starts with an empty
     * resolver.
     */
    private TestResolver _res = new TestResolver();

    /**
     * filter or ordering may be null; the ordering tests pass a null filter.
     */
    private InMemoryExpression compile(String filter, String[] ordering) {
        FilterParser parser = new FilterParser(Item.class, _res);
        Object parsed = parser.parse(filter, ordering);
        InMemoryExpressionFactory factory = new InMemoryExpressionFactory
            (null);
        return (InMemoryExpression) parser.evaluate(parsed, factory);
    }

    private boolean matches(String filter, Item item) {
        return compile(filter, null).matches(Item.class, item);
    }

    private void assertMatches(Item item, String[] filters) {
        for (int i = 0; i < filters.length; i++)
            assertTrue(filters[i], matches(filters[i], item));
    }

    /**
     * fail throws an AssertionError, which the JDOUserException catch does not take; the return
     * after it only satisfies the compiler.
     */
    private String error(String filter) {
        try {
            matches(filter, new Item("x", 1));
            fail(filter);
            return null;
        } catch (JDOUserException jue) {
            return jue.getMessage();
        }
    }

    @Test
    public void operatorPrecedenceAndNumericPromotion() {
        Item item = new Item("A", 1);
        // With i = 1: 1 + 2 * 3 = 7 shows * binding before +; 1 - 1 - 1 = -1 groups left; 7 % 4 *
        // 2 = 3 * 2 = 6; ~1 = -2; && binds before ||, so flag alone makes the third filter true.
        // Also, 1 / 2 = 0 but 1 / 2.0 = 0.5, 'a' compares as 97, (int) 2.7 = 2, octal 010 = 8, and
        // big 2.00 equals 2 numerically.
        assertMatches(item, new String[]{
            "i + 2 * 3 == 7", "(i + 2) * 3 == 9", "-i * 2 == -2",
            "i - 1 - 1 == -1", "7 % 4 * 2 == 6", "~i == -2",
            "flag || i == 5 && i == 6", "!(i == 5) && !(i > 3)",
            "i == 1L", "i == 1.0", "l == 1.0f", "d > i", "big == 2",
            "big * i == 2.0", "i / 2 == 0", "i / 2.0 == 0.5",
            "c == 97", "c + 1 == 98", "(int) d == 2", "(long) (d * 10) == 27",
            "0x1F == 31", "010 == 8", "1e1 == 10", "flag == true",
            "name + 1 == \"A1\"", "this.i == i",
        });
        assertFalse(matches("i == 5 && i == 5 || i == 5", item));
        // The parentheses force (true) && false, which is false.
        assertFalse(matches("(flag || i == 5) && i == 6", item));
    }

    @Test
    public void stringMethodsAndComparisons() {
        Item item = new Item("Apple", 1);
        // Strings compare lexicographically and case-sensitively; a char concatenates into a
        // String, and \" inside a literal is an escaped quote.
        assertMatches(item, new String[]{
            "name.startsWith(\"Ap\")", "name.endsWith(\"ple\")",
            "!name.startsWith(\"pl\")", "name < \"B\"", "name >= \"Apple\"",
            "name != \"apple\"", "name == \"App\" + 'l' + \"e\"",
            "name.startsWith(\"\\\"\") || name.endsWith(\"e\")",
        });
        // With name null, a method call or comparison on it evaluates to false instead of
        // throwing.
        item.name = null;
        assertFalse(matches("name.startsWith(\"A\")", item));
        assertFalse(matches("name < \"B\"", item));
    }

    @Test
    public void navigationThroughNullIsFalse() {
        Item item = new Item("A", 1);
        // Through a null ref, every comparison is false, even == null, and so is arithmetic; only
        // the negation of the whole term, ref == null itself, or another true branch of || gives
        // true.
        assertFalse(matches("ref.name == \"B\"", item));
        assertFalse(matches("ref.name == null", item));
        assertFalse(matches("ref.i + 1 > 0", item));
        assertTrue(matches("!(ref.name == \"B\")", item));
        assertTrue(matches("ref == null", item));
        assertTrue(matches("ref.name == \"B\" || i == 1", item));

        item.ref = new Item("B", 2);
        assertTrue(matches("ref.name == \"B\" && ref.ref == null", item));
        // The cast's class name resolves through classForName; casting an Item to String yields
        // false rather than an exception.
        assertTrue(matches("((FilterParserTest$Item) ref).i == 2", item));
        assertFalse(matches("((String) ref) == \"B\"", item));

        // ordering: a null navigation orders as null, first when ascending
        Item other = new Item("C", 3);
        List list = new LinkedList(Arrays.asList(new Object[]{ item, other }));
        // item's ref.name is "B" but other's ref is null, so other orders first when ascending.
        _res.ascending = new boolean[]{ true };
        compile(null, new String[]{ "ref.name" }).order(list);
        assertEquals(Arrays.asList(new Object[]{ other, item }), list);
    }

    @Test
    public void variablesAreExistential() {
        _res.vars.put("v", Item.class);
        _res.vars.put("w", Item.class);
        Item item = new Item("A", 1);
        // With items empty, no element can bind v, so contains is false and its negation is true.
        assertFalse(matches("items.contains(v)", item));
        assertTrue(matches("!(items.contains(v) && v.i > 5)", item));

        Item low = new Item("low", 2);
        Item high = new Item("high", 9);
        item.items.add(low);
        item.items.add(high);
        high.items.add(low);
        assertTrue(matches("items.contains(v)", item));
        assertTrue(matches("items.contains(v) && v.i > 5", item));
        // both hold for some element, not one element each
        assertFalse(matches("items.contains(v) && v.i > 5 && v.i < 8", item));
        // high meets both v.i > 8 and the "h" prefix.
        assertTrue(matches("items.contains(v) && (v.i < 3 || v.i > 8) "
            + "&& v.name.startsWith(\"h\")", item));
        // nested: an element of an element
        assertTrue(matches("items.contains(v) && v.items.contains(w) "
            + "&& w.name == \"low\"", item));
        assertFalse(matches("items.contains(v) && v.items.contains(w) "
            + "&& w.name == \"high\"", item));
        // The test expects true here; low's items are empty.
        assertTrue(matches("items.contains(v) && !(v.items.contains(w))",
            item));
        // A variable used before a contains binds it is an error whose message quotes "v".
        assertTrue(error("v.i > 5 && items.contains(v)").indexOf("\"v\"")
            != -1);
    }

    @Test
    public void parametersAreAskedInTheSameOrderEachTime() throws Exception {
        _res.param("p1", Integer.class, new Integer(1))
            .param("p2", String.class, "A");
        FilterParser parser = new FilterParser(Item.class, _res);
        // Parameters appear in the filter as p2, p1, p2.
        Object parsed = parser.parse("name == p2 && i >= p1 || p2 == "
            + "\"x\" + name", new String[]{ "i" });
        _res.ascending = new boolean[]{ false };
        parser.evaluate(parsed, new InMemoryExpressionFactory(null));
        // One fetch per occurrence, in textual order, so p2 is asked for twice.
        assertEquals(Arrays.asList(new Object[]{ "p2", "p1", "p2" }),
            _res.asked);

        // the parsed form is serializable and evaluates again the same way
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Round-trips the parsed form through Java serialization; a second evaluation must fetch
        // the parameters in the same sequence.
        new ObjectOutputStream(bytes).writeObject(parsed);
        parsed = new ObjectInputStream(new ByteArrayInputStream
            (bytes.toByteArray())).readObject();
        _res.asked.clear();
        InMemoryExpression exp = (InMemoryExpression) parser.evaluate(parsed,
            new InMemoryExpressionFactory(null));
        assertEquals(Arrays.asList(new Object[]{ "p2", "p1", "p2" }),
            _res.asked);
        // Item("A", 1) meets name == "A" and 1 >= 1. For Item("A", 0), the first branch fails on
        // i, and "A" == "x" + "A" = "xA" is false. A String candidate is not an Item and does not
        // match.
        assertTrue(exp.matches(Item.class, new Item("A", 1)));
        assertFalse(exp.matches(Item.class, new Item("A", 0)));
        assertFalse(exp.matches(Item.class, "A"));
    }

    @Test
    public void orderingAscendingAndDescending() {
        Item a = new Item("a", 2);
        Item b = new Item("b", 1);
        Item c = new Item("c", 2);
        List list = new LinkedList(Arrays.asList(new Object[]{ a, b, c }));
        // First i descending, then name ascending: a and c (i 2) precede b (i 1), and a precedes c
        // by name. The second ordering sorts i ascending, then name descending: b, c, a. Its
        // filter i > 0 does not change the order.
        _res.ascending = new boolean[]{ false, true };
        compile(null, new String[]{ "i", "name" }).order(list);
        assertEquals(Arrays.asList(new Object[]{ a, c, b }), list);
        _res.ascending = new boolean[]{ true, false };
        compile("i > 0", new String[]{ "i", "name" }).order(list);
        assertEquals(Arrays.asList(new Object[]{ b, c, a }), list);
    }

    @Test
    public void badFiltersGiveLocalizedErrors() {
        // Positions count from 1: in "i = 1" the lone = is the third character, and in "i == 1)"
        // the stray ) is the seventh.
        assertTrue(error("i == ").indexOf("ends before") != -1);
        assertTrue(error("i = 1").indexOf("position 3") != -1);
        assertTrue(error("i == 1)").indexOf("position 7") != -1);
        assertTrue(error("nosuch == 1").indexOf("no field \"nosuch\"") != -1);
        assertTrue(error("ref.nosuch == 1").indexOf(Item.class.getName())
            != -1);
        assertTrue(error("(i > 1) + 2 == 3").indexOf("position 1") != -1);
        assertTrue(error("name == \"open").indexOf("ends before") != -1);
        assertTrue(error("c == 'ab'").indexOf("'ab'") != -1);
        // 99999999999 is larger than the int range and has no L suffix; the message quotes the
        // literal.
        assertTrue(error("i == 99999999999").indexOf("99999999999") != -1);
        assertTrue(error("name * 2 == 1").indexOf("*") != -1);
    }
}
