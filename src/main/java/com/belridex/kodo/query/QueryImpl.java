/*
 * Runs a JDO query by parsing its filter once, then evaluating it either in the datastore through
 * subclass hooks or in memory against a candidate collection or extent. The declaration setters
 * parse import, variable, parameter and ordering strings into fields and drop any cached parse or
 * compiled form. internalCompile binds type names to classes and parses the filter, and
 * getExpression turns that parse into an expression. executeWithMap checks state and parameters,
 * chooses in-memory evaluation when needed, tries any precompiled form first, and records each
 * result for close and closeAll. SynchronizedQuery wraps an instance and locks around calls when
 * the manager is multithreaded.
 */
package com.belridex.kodo.query;

import com.belridex.kodo.meta.ClassMetaData;
import com.belridex.kodo.runtime.ClosurePoint;
import com.belridex.kodo.runtime.PersistenceManagerImpl;
import com.belridex.kodo.runtime.ResultList;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.jdo.Extent;
import javax.jdo.FetchPlan;
import javax.jdo.JDOException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOHelper;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import serp.util.Localizer;
import serp.util.Strings;
import serp.util.WeakCollection;

/**
 * A JDO query allowing in-memory and (optionally) datastore evaluation.
 */
public abstract class QueryImpl implements Query, Resolver {
    /**
     * Supplies, by key such as "bad-dec" or "unbound-param", the message of every JDOUserException
     * thrown in this class.
     */
    private static Localizer _loc = Localizer.forPackage(QueryImpl.class);

    /**
     * Transient, so a deserialized query has this null and checkSerialized then rejects
     * compilation and execution.
     */
    private transient PersistenceManagerImpl _pm = null;

    /**
     * The setCandidates overloads keep the candidate collection and the candidate extent
     * exclusive: setting one to a non-null value clears the other.
     */
    private transient Collection _collection = null;
    private transient Extent _extent = null;
    /**
     * Parameter values seen by getParameter only while getExpression is evaluating; they are
     * cleared in its finally block.
     */
    private transient Map _params = null;
    /**
     * Subclass-specific precompiled form built by compile(). It is passed to closeCompiled
     * whenever it is replaced or invalidated.
     */
    private transient Object _compiled = null;
    protected transient FilterExtensions _extensions =
        FilterExtensions.DefaultExtensions.newExtensions();
    /**
     * Non-null only during compile(). While it is set, getParameter records placeholder
     * ParameterData instead of looking up real values.
     */
    private transient Collection _paramData = null;

    /**
     * Parsed filter and ordering from FilterParser. It is not transient, so it survives
     * serialization; null means the next internalCompile must parse again.
     */
    private Object _parsed = null;
    private Class _class = null;
    private String _filter = null;
    private boolean _ignoreCache = false;

    /**
     * Import names from declareImports, such as "java.util.Date" or "java.util.*". classForName
     * consults them last.
     */
    private String[] _imports = null;

    /**
     * One {type, name} pair per declared parameter, in declaration order; executeWithArray relies
     * on this order to map positional values to names.
     */
    private String[][] _paramDecs = null;
    /**
     * Maps each parameter name to its type. Values start as type-name strings and
     * bindParameterClasses replaces them with Class objects, after which _paramsResolved is true.
     */
    private Map _paramTypes = null;
    private boolean _paramsResolved = false;

    /**
     * Maps each variable name to its type, resolved the same way as _paramTypes but tracked by
     * _varsResolved.
     */
    private Map _varTypes = null;
    private boolean _varsResolved = false;

    /**
     * Parallel arrays: the ordering expression at each index and whether that expression sorts
     * ascending.
     */
    private String[] _ordering = null;
    private boolean[] _ascending = null;

    // keep track of active results so we can close them when this query
    // is closed
    private Collection _results = new WeakCollection();

    // keep a stack trace of the call that closed this query, if an exception
    // arises later
    private transient ClosurePoint _closed = null;

    /**
     * Constructor for user construction. Allows the query to use the
     * persistence manager that created it.
     */
    public QueryImpl(PersistenceManagerImpl pm) {
        // The listeners are registered on the fresh default extensions from the field initializer,
        // using the manager's configuration and class loader.
        _pm = pm;
        _extensions.registerListeners(pm.getConfiguration(),
            pm.getClassLoader());
    }

    /**
     * Constructor for user construction by a copy constructor. Allows the
     * query to use the persistence manager that created it.
     */
    public QueryImpl(PersistenceManagerImpl pm, Object copy) {
        this(pm);
        if (copy == null)
            return;
        // A SynchronizedQuery is unwrapped so that its inner query is copied; any other type fails
        // with ClassCastException at the cast below.
        if (copy instanceof SynchronizedQuery)
            copy = ((SynchronizedQuery) copy).getQuery();

        // The parsed filter, declaration arrays and filter extensions are shared by reference with
        // the source. Candidates, the compiled form and the closed marker are not copied.
        QueryImpl q = (QueryImpl) copy;
        _class = q._class;
        _filter = q._filter;
        _parsed = q._parsed;
        _ignoreCache = q._ignoreCache;

        _paramDecs = q._paramDecs;
        _paramsResolved = q._paramsResolved;
        _varsResolved = q._varsResolved;
        _ordering = q._ordering;
        _ascending = q._ascending;
        _imports = q._imports;
        _extensions = q._extensions;

        // The type maps are copied rather than shared because bindClasses replaces their values in
        // place; with copies, binding changes only this query's maps.
        if (q._varTypes != null)
            _varTypes = new HashMap(q._varTypes);
        if (q._paramTypes != null)
            _paramTypes = new HashMap(q._paramTypes);
    }

    /**
     * Returns null on a deserialized query, since the field is transient.
     */
    public PersistenceManager getPersistenceManager() {
        return _pm;
    }

    public void setClass(Class candidateClass) {
        checkClosed();
        // The filter is parsed against the candidate class, so changing the class drops the cached
        // parse.
        _class = candidateClass;
        invalidateCompilation();
    }

    public void setCandidates(Collection candidateCollection) {
        checkClosed();
        // No invalidation is needed here: a collection always forces in-memory evaluation, which
        // never uses the compiled form. A null collection leaves any extent in place.
        _collection = candidateCollection;
        if (_collection != null)
            _extent = null;
    }

    public void setCandidates(Extent candidateExtent) {
        checkClosed();
        // A non-null extent drops the collection and, when no candidate class is set, adopts the
        // extent's class. A null extent changes nothing else and keeps the cached compilation.
        _extent = candidateExtent;
        if (_extent != null) {
            _collection = null;
            if (_class == null)
                _class = candidateExtent.getCandidateClass();
            invalidateCompilation();
        }
    }

    public void setFilter(String filter) {
        checkClosed();
        // Setting the filter forces a fresh parse on the next compile or execute.
        _filter = filter;
        invalidateCompilation();
    }

    public void declareImports(String imports) {
        checkClosed();
        // Imports are separated by semicolons, and each entry is a keyword and a name split at the
        // first space. For example, "import java.util.Date; import a.b.*" gives _imports of
        // {"java.util.Date", "a.b.*"}, keeping only the second word.
        String[][] imps = null;
        // JDO exceptions from parsing pass through unchanged; any other runtime exception is
        // wrapped as a fatal internal error. The other declaration setters follow the same
        // pattern.
        try {
            imps = parseDeclaration(imports, false);
        } catch (JDOException je) {
            throw je;
        } catch (RuntimeException re) {
            throw new JDOFatalInternalException(re.toString(), re);
        }

        if (imps != null) {
            _imports = new String[imps.length];
            for (int i = 0; i < imps.length; i++)
                _imports[i] = imps[i][1];
        } else
            _imports = null;
        invalidateCompilation();
    }

    public void declareVariables(String variables) {
        checkClosed();
        String[][] vars = null;
        try {
            // Variables are separated by semicolons, like imports. "Employee e; Project p" maps e
            // to "Employee" and p to "Project"; bindVariableClasses later turns these names into
            // classes.
            vars = parseDeclaration(variables, false);
        } catch (JDOException je) {
            throw je;
        } catch (RuntimeException re) {
            throw new JDOFatalInternalException(re.toString(), re);
        }

        if (vars != null) {
            // Because the capacity equals the entry count and the load factor is 1, the map does
            // not resize while it is filled.
            _varTypes = new HashMap(vars.length, 1);
            for (int i = 0; i < vars.length; i++)
                _varTypes.put(vars[i][1], vars[i][0]);
            // Clearing the flag makes the next internalCompile bind the new string types.
            _varsResolved = false;
        } else
            _varTypes = null;

        invalidateCompilation();
    }

    public void declareParameters(String parameters) {
        checkClosed();
        String[][] decs = null;
        try {
            // Parameters are separated by commas. "String name, int age" yields
            // {{"String","name"},{"int","age"}}, kept in order for positional execution and also
            // mapped from name to type name for later binding.
            decs = parseDeclaration(parameters, true);
        } catch (JDOException je) {
            throw je;
        } catch (RuntimeException re) {
            throw new JDOFatalInternalException(re.toString(), re);
        }

        _paramDecs = decs;
        if (_paramDecs != null) {
            _paramTypes = new HashMap(_paramDecs.length, 1);
            for (int i = 0; i < _paramDecs.length; i++)
                _paramTypes.put(_paramDecs[i][1], _paramDecs[i][0]);
            _paramsResolved = false;
        } else
            _paramTypes = null;
        invalidateCompilation();

    }

    public void setOrdering(String ordering) {
        checkClosed();
        String[][] order = null;
        try {
            // Ordering reuses the comma parser, but the pair now means expression then direction.
            // "name ascending, age descending" gives ordering {"name","age"} and ascending
            // {true,false}.
            order = parseDeclaration(ordering, true);
        } catch (JDOException je) {
            throw je;
        } catch (RuntimeException re) {
            throw new JDOFatalInternalException(re.toString(), re);
        }

        if (order != null) {
            _ordering = new String[order.length];
            _ascending = new boolean[order.length];
            for (int i = 0; i < order.length; i++) {
                _ordering[i] = order[i][0];
                // Any word other than exactly "descending" counts as ascending, including a
                // misspelling.
                _ascending[i] = !"descending".equals(order[i][1]);
            }
        } else {
            _ordering = null;
            _ascending = null;
        }
        invalidateCompilation();
    }

    /**
     * Parses the given declaration.
     *
     * @param dec       content to parse
     * @param useCommas whether to split on commas instead of semicolons
     * @return 2-dimensional array, with each entry being an array with the
     *         first element type, second name; empty if no declaration.
     */
    private String[][] parseDeclaration(String dec, boolean useCommas) {
        // all jdo query methods treat null and 0-length as no declaraiton
        if (dec == null || dec.length() == 0)
            return new String[0][];

        // Each declaration kind accepts one separator and rejects the other below. A parameter
        // list written with semicolons therefore fails with bad-dec instead of being read as a
        // single entry.
        String splitChar = (useCommas) ? "," : ";";
        String notSplitChar = (useCommas) ? ";" : ",";

        // check for wrong split char being used because it is sadly common
        // get before we split up
        if (dec.indexOf(notSplitChar) > 0)
            throw new JDOUserException(_loc.get("bad-dec", dec));

        // Each entry is trimmed and cut at its first space, and the name is trimmed again. "int
        // age" gives type "int" and name "age"; an entry with no space, such as "age", fails with
        // bad-dec.
        String[] parsed = Strings.split(dec, splitChar, 0);
        String[][] decs = new String[parsed.length][2];
        for (int i = 0; i < parsed.length; i++) {
            parsed[i] = parsed[i].trim();
            int idx = parsed[i].indexOf(" ");
            if (idx == -1)
                throw new JDOUserException(_loc.get("bad-dec", dec));

            decs[i][0] = parsed[i].substring(0, idx);
            decs[i][1] = parsed[i].substring(idx + 1).trim();
        }
        return decs;
    }

    public void setIgnoreCache(boolean flag) {
        checkClosed();
        // executeWithMap reads this flag on each call, so no invalidation is needed. When it is
        // true, dirty transactional objects do not force in-memory evaluation.
        _ignoreCache = flag;
    }

    public boolean getIgnoreCache() {
        return _ignoreCache;
    }

    /**
     * Precompile the query, replacing any previous compilation.
     */
    public void compile() {
        // Parsing runs before the try, so its exceptions reach the caller with the wrapping
        // already done by internalCompile.
        internalCompile();
        // Setting this list puts getParameter into recording mode. Each parameter lookup then
        // becomes a ParameterData placeholder from compileParameter instead of a value lookup.
        _paramData = new LinkedList();
        try {
            // throw away old compilation
            if (_compiled != null)
                closeCompiled(_compiled);
            _compiled = null;

            // only pre-compile in-datastore queries
            if (_extent != null) {
                // No parameter values are supplied here, so any parameter lookup made during this
                // evaluation is recorded rather than resolved.
                Expression exp = getExpression(null, false);
                // The recorded placeholders go to the subclass compile hook in the order they were
                // looked up.
                ParameterData[] data = (ParameterData[])
                    _paramData.toArray(new ParameterData[_paramData.size()]);
                _compiled = compile(ClassMetaData.getInstance
                    (getCandidateClass()), exp, data, _extent);
            }
        } catch (JDOException je) {
            throw je;
        } catch (RuntimeException re) {
            // Unlike the other entry points, this one turns an unexpected runtime exception into a
            // plain JDOException.
            throw new JDOException(re.toString(), re);
        } finally {
            // The list is cleared in every case, so later executions resolve real values instead
            // of recording them.
            _paramData = null;
        }
    }

    /**
     * Compile the filter string. The rest will be compiled at the first
     * call to the query.
     */
    private void internalCompile() {
        // A cached parse skips all checks; the setters null _parsed to force this path again.
        if (_parsed != null)
            return;
        checkSerialized();
        checkClosed();
        checkCandidateClass();

        try {
            // Types are bound before the parser is built with this object as its Resolver, because
            // getParameterClass and getVariableClass cast the stored values to Class.
            bindParameterClasses();
            bindVariableClasses();
            FilterParser parser = new FilterParser(_class, this);
            _parsed = parser.parse(_filter, _ordering);
        } catch (JDOException je) {
            throw je;
        } catch (RuntimeException re) {
            throw new JDOFatalInternalException(re.toString(), re);
        }
    }

    public Object execute() {
        // Runs with no parameter map, so checkParams rejects the call if any parameter is
        // declared.
        return executeWithMap(null);
    }

    public Object execute(Object p1) {
        // executeWithArray matches positional values to the declared names.
        return executeWithArray(new Object[]{p1});
    }

    public Object execute(Object p1, Object p2) {
        return executeWithArray(new Object[]{p1, p2});
    }

    public Object execute(Object p1, Object p2, Object p3) {
        return executeWithArray(new Object[]{p1, p2, p3});
    }

    public Object executeWithArray(Object[] params) {
        // A null array, or no declarations at all, falls back to execution with no map.
        if (params == null || _paramDecs == null)
            return executeWithMap(null);

        // Only the overlap is mapped. With the declaration "String a, int b", execute("x") maps a
        // to "x" and leaves b for checkParams to report as unbound; values beyond the declared
        // count are dropped.
        int min = Math.min(_paramDecs.length, params.length);
        Map map = new HashMap(min, 1);
        for (int i = 0; i < min; i++) {
            if (_paramDecs[i].length < 2) {
                throw new JDOFatalInternalException("_paramDecs[" + i + "]" +

                    ".length == " + _paramDecs[i].length);
            }
            map.put(_paramDecs[i][1], params[i]);
        }
        return executeWithMap(map);
    }

    public Object executeWithMap(Map params) {
        _pm.checkNontransactionalRead();
        checkSerialized();
        checkClosed();
        checkCandidateClass();
        checkParams(params);

        // if no collections/extents specified, assume all instances of class
        if (_extent == null && _collection == null)
            _extent = getPersistenceManager().getExtent(_class, true);

        try {
            // A null candidate class means the extent type and the candidate class are unrelated,
            // so the query answers with an empty list without evaluating anything.
            Class queryType = getCandidateClass();
            if (queryType == null)
                return Collections.EMPTY_LIST;
            ClassMetaData meta = ClassMetaData.getInstance(queryType);

            // check if we need to evaluate in memory because we have dirty
            // transactional objects that need to be included.
            boolean inMem = _collection != null;
            if (!inMem && !_ignoreCache && _pm.isActive()) {
                Collection objs = _pm.getTransactionalObjects();
                for (Iterator i = objs.iterator(); i.hasNext();) {
                    if (JDOHelper.isDirty(i.next())) {
                        inMem = true;
                        break;
                    }
                }
            }

            // first try to run compiled query
            Collection result = null;
            // The precompiled form is tried only for datastore runs. The default executeQuery for
            // a compiled form returns null, and execution falls through to the parsed expression.
            if (!inMem && _compiled != null)
                result = executeQuery(meta, _compiled, params, _extent);

            // if compiled query wasn't run, then run JDOQL query
            if (result != null) {
                // Every result handed out is tracked so that closeAll can close it later.
                _results.add(result);
                return result;
            }

            // Parameter values are bound only while this expression is built.
            Expression exp = getExpression(params, inMem);
            if (!inMem) {
                Collection res = executeQuery(meta, exp, _extent);
                _results.add(res);
                return res;
            }

            InMemoryExpression mem = (InMemoryExpression) exp;
            if (_collection != null) {
                Collection res = execute(mem, queryType, _collection.iterator
                    ());
                _results.add(res);
                return res;
            }

            // The extent iterator is closed in finally, so an exception during matching still
            // releases it.
            Iterator itr = _extent.iterator();
            try {
                Collection res = execute(mem, queryType, itr);
                _results.add(res);
                return res;
            } finally {
                _extent.close(itr);
            }
        } catch (JDOException je) {
            throw je;
        } catch (RuntimeException re) {
            // Any other runtime exception is wrapped as a fatal internal error, so callers see
            // only JDO exceptions.
            throw new JDOFatalInternalException(re.toString(), re);
        }
    }

    private List execute(InMemoryExpression exp, Class queryType,
        Iterator itr) {
        // Each candidate is tested against the candidate type. Matches keep iteration order until
        // ordering is applied to the list in place.
        List matches = new LinkedList();
        Object obj;
        while (itr.hasNext()) {
            obj = itr.next();
            if (exp.matches(queryType, obj))
                matches.add(obj);
        }

        // order results
        if (_ordering != null)
            exp.order(matches);
        return matches;
    }

    /**
     * Return an execution expression built from the parsed
     * query info.
     */
    protected Expression getExpression(Map params, boolean inMemory) {
        // Parses on demand, so execution works without a prior call to compile().
        internalCompile();
        try {
            // An empty map is treated like null and leaves _params unset. Any parameter lookup
            // then throws unbound-param unless compile() is recording.
            if (params != null && !params.isEmpty())
                _params = params;
            ExpressionFactory factory;
            // In-memory evaluation uses the generic factory over the persistence manager;
            // datastore evaluation asks the subclass for a factory built for the candidate class's
            // metadata.
            if (inMemory)
                factory = new InMemoryExpressionFactory(_pm);
            else
                factory = getExpressionFactory(ClassMetaData.getInstance
                    (_class), _pm);
            // Both kinds of factory receive this query's filter extensions, so registered
            // listeners apply either way.
            factory.setFilterExtensions(_extensions);
            // A new parser is built on each call, and the cached parse is evaluated rather than
            // parsed again.
            FilterParser parser = new FilterParser(_class, this);
            return parser.evaluate(_parsed, factory);
        } finally {
            // Clearing in finally keeps one execution's values from being seen by a later compile
            // or execution.
            _params = null;
        }
    }

    /**
     * Return the datastore candidate class for this query.
     */
    private Class getCandidateClass() {
        // With candidate class Person, an extent of a Person subclass returns that subclass. An
        // extent of a Person superclass returns Person only if it includes subclasses. Any other
        // extent returns null, which executeWithMap turns into an empty list.
        if (_extent != null) {
            Class extentType = _extent.getCandidateClass();
            if (_class.isAssignableFrom(extentType))
                return extentType;
            else if (extentType.isAssignableFrom(_class)
                && _extent.hasSubclasses())
                return _class;
            else
                return null;
        } else
            return _class;
    }

    /**
     * Invalidate any cached compilation of this query's filter.
     */
    private void invalidateCompilation() {
        // The class, extent, filter, declaration and ordering setters call this, so the next
        // compile or execute parses again.
        _parsed = null;
        if (_compiled != null)
            closeCompiled(_compiled);
        _compiled = null;
    }

    public void close(Object queryResult) {
        // Only ResultList values are closed; null and any other value are ignored.
        if (queryResult == null)
            return;
        if (!(queryResult instanceof ResultList))
            return;

        ResultList res = (ResultList) queryResult;
        res.close();

        // remove from our active selections so weak collection won't hang
        // around
        for (Iterator itr = _results.iterator(); itr.hasNext();) {
            // Removal is by identity and stops at the first match.
            if (itr.next() == res) {
                itr.remove();
                break;
            }
        }
    }

    public void closeAll() {
        // to avoid concurrent modifications, copy active results to a separate
        // list  then close this list
        LinkedList ll = new LinkedList();
        for (Iterator i = _results.iterator(); i.hasNext();)
            ll.add(i.next());

        for (Iterator i = ll.iterator(); i.hasNext();)
            close(i.next());
    }

    public void registerListener(FilterListener listener) {
        // Listeners go to the current extensions object, which the copy constructor may share with
        // another query, so one registration can affect both queries.
        _extensions.registerListener(listener);
    }

    /**
     * Compile this query for datastore execution. Subclasses may
     * return null instead of pre-compiling a query.
     */
    protected Object compile(ClassMetaData type, Expression exp,
        ParameterData[] params, Extent candidates) {
        // Returning null leaves _compiled null, so executeWithMap evaluates the parsed expression
        // every time.
        return null;
    }

    /**
     * Compile the given paramater. Subclasses may return null instead
     * of doing anything.
     */
    protected Object compileParameter(String name, Class type) {
        // The returned value is stored in ParameterData.compiled, and getParameter returns it in
        // place of a parameter value while compile() is recording.
        return null;
    }

    /**
     * Close the given compiled query. Default implementation is no-op.
     */
    protected void closeCompiled(Object compiled) {
    }

    /**
     * Execute query in datastore using precompiled query. If not overridden,
     * this method will simply ignore the precompiled query.
     */
    protected ResultList executeQuery(ClassMetaData type, Object compiled,
        Map params, Extent candidates) {
        // Returning null makes executeWithMap build and run the parsed expression instead.
        return null;
    }

    /**
     * Execute query in datastore.
     */
    protected abstract ResultList executeQuery(ClassMetaData type,
        Expression exp, Extent candidates);

    /**
     * Return expression factory to generate datastore expressions
     * of type <code>type</code>.
     */
    protected abstract ExpressionFactory getExpressionFactory
        (ClassMetaData type, PersistenceManagerImpl pm);

    /**
     * Set the filter extension implementors.
     */
    protected void setFilterExtensions(FilterExtensions extensions) {
        // Replacing the extensions drops the listeners the constructor registered, unless the new
        // object carries its own.
        _extensions = extensions;
    }

    public boolean getSortDirection(int orderingIndex) {
        // The index follows the ordering expressions in the order setOrdering parsed them.
        return _ascending[orderingIndex];
    }

    public boolean isParameter(String name) {
        // Declared names are the map keys, so this answers true from declaration on, before the
        // types are bound.
        return _paramTypes != null && _paramTypes.containsKey(name);
    }

    public boolean isVariable(String name) {
        return _varTypes != null && _varTypes.containsKey(name);
    }

    public Object getParameter(String name) {
        // While compile() is recording, each lookup creates a new placeholder, so a parameter used
        // twice in the filter is recorded twice.
        if (_paramData != null) // compiling query, need to be resolved later
        {
            ParameterData data = new ParameterData();
            data.name = name;
            data.type = getParameterClass(name);
            data.compiled = compileParameter(data.name, data.type);
            _paramData.add(data);
            return data.compiled;
        }

        // Checking containsKey lets a parameter bound to null return null instead of failing.
        if (_params != null && _params.containsKey(name))
            return _params.get(name);

        throw new JDOUserException(_loc.get("unbound-param", name));
    }

    public Class getParameterClass(String name) {
        // Returns null when no parameters are declared or the name is undeclared.
        if (_paramTypes == null)
            return null;
        else
            return (Class) _paramTypes.get(name);
    }

    public Class getVariableClass(String name) {
        if (_varTypes == null)
            return null;
        return (Class) _varTypes.get(name);
    }

    public Class classForName(String name) {
        // Resolution order is the name as given, the candidate class's package, java.lang, then
        // each import. For "Date" with candidate class a.b.Person, this tries "Date", "a.b.Date"
        // and "java.lang.Date"; then an import "java.util.Date" matches by its ".Date" suffix, and
        // a wildcard "java.util.*" becomes "java.util.Date".
        Class type = toClass(name);
        if (type != null)
            return type;

        // try with candidate class package
        String fullName =
            _class.getName().substring(0, _class.getName().lastIndexOf('.') + 1)
            + name;
        type = toClass(fullName);
        if (type != null)
            return type;

        // try with 'java.lang.'
        type = toClass("java.lang." + name);
        if (type != null)
            return type;

        // try with any imports
        String dotName = ("." + name);
        if (_imports != null) {
            String importName;
            for (int i = 0; i < _imports.length; i++) {
                importName = _imports[i];

                // A single-type import matches only on the suffix "." plus the name, so "Date"
                // does not match an import ending in "UpdateDate".
                if (importName.endsWith(dotName))
                    type = toClass(importName);
                else if (importName.endsWith(".*")) {
                    // Only the "*" is dropped; the trailing dot stays before the name is appended.
                    importName = importName.substring(0,
                        importName.length() - 1);
                    type = toClass(importName + name);
                }

                if (type != null)
                    return type;
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Convert the given class name to a class. Returns null if no such class
     * can be found.
     */
    private Class toClass(String name) {
        // Tries the candidate class's loader, then a null loader, then the persistence manager's
        // loader. An IllegalArgumentException from Strings.toClass means the class was not found
        // with that loader, and the next loader is tried.
        try {
            return Strings.toClass(name, _class.getClassLoader());
        } catch (IllegalArgumentException iae) {
        }

        try {
            return Strings.toClass(name, null);
        } catch (IllegalArgumentException iae) {
        }

        try {
            return Strings.toClass(name, _pm.getClassLoader());
        } catch (IllegalArgumentException iae) {
        }
        return null;
    }

    /**
     * Return the candidate extent for the query.
     * My return null. Subclasses should use this method over {@link
     * #getCandidateCollection} instead of referencing {@link _extent}
     * to allow proper operation of close.
     */
    protected Extent getCandidateExtent() {
        return _extent;
    }

    /**
     * Return the candidate collection for the query.
     * May return null. Subclasses should use this method over
     * {@link #getCandidateExtent} instead of referencing {@link _collection}
     * to allow proper operation of close.
     */
    protected Collection getCandidateCollection() {
        return _collection;
    }

    /**
     * Convert any parameters with String values to their values.
     */
    private void bindParameterClasses() {
        // The resolved flag makes binding happen once per declaration; declareParameters resets
        // it.
        if (_paramTypes == null || _paramsResolved)
            return;
        bindClasses(_paramTypes);
        _paramsResolved = true;
    }

    /**
     * Convert any variables with String values to their values.
     */
    private void bindVariableClasses() {
        if (_varTypes == null || _varsResolved)
            return;
        bindClasses(_varTypes);
        _varsResolved = true;
    }

    /**
     * Convert string class names to classes.
     */
    private void bindClasses(Map map) {
        Map.Entry entry;
        Object val;
        Class type;
        for (Iterator itr = map.entrySet().iterator(); itr.hasNext();) {
            entry = (Map.Entry) itr.next();
            val = entry.getValue();
            // Converted values are skipped, so a rerun over a partly bound map, such as after a
            // bad-type failure, retries only the remaining strings.
            if (val instanceof Class) // already bound
                continue;

            String typeName = (String) val;
            type = classForName(typeName);
            if (type == null)
                throw new JDOUserException(_loc.get("bad-type", typeName));
            // setValue updates the map in place, which is why the copy constructor copies these
            // maps.
            entry.setValue(type);
        }
    }

    /**
     * Throw exception if this query has been serialized and deserialized.
     */
    private void checkSerialized() {
        if (_pm == null)
            throw new JDOUserException(_loc.get("serialized"));
    }

    /**
     * Throw exception if query has been closed.
     */
    private void checkClosed() {
        if (_closed != null)
            throw new JDOUserException(_loc.get("query-closed"), _closed);

        // also check if the pm is closed
        _pm.checkClosed();
    }

    /**
     * Throw exception if no instance class has been set.
     */
    private void checkCandidateClass() {
        if (_class == null)
            throw new JDOUserException(_loc.get("no-class"));
    }

    /**
     * Check the parameters for correctness.
     */
    private void checkParams(Map params) {
        // Every declared name must appear as a key, though its value may be null. After that, the
        // map may not hold more entries than there are declarations.
        if (_paramDecs != null) {
            for (int i = 0; i < _paramDecs.length; i++) {
                if (params == null || !params.containsKey(_paramDecs[i][1]))
                    throw new JDOUserException(_loc.get("unbound-param",
                        _paramDecs[i][1]));
            }
        }

        int paramCount = 0;
        if (params != null)
            paramCount = params.size();

        int paramTypeCount = 0;
        if (_paramDecs != null)
            paramTypeCount = _paramDecs.length;
        // With the declaration "String a" and a map holding a and b, a is found, but two entries
        // exceed one declaration, so extra-params is thrown.
        if (paramCount > paramTypeCount)
            throw new JDOUserException(_loc.get("extra-params"));
    }

    public void setGrouping(String grouping) {
        // The grouping, uniqueness, result, range, extension, fetch plan, delete-by-query and
        // unmodifiable options here all throw JDOUnsupportedOptionException.
        throw new JDOUnsupportedOptionException();
    }

    public void setUnique(boolean unique) {
        throw new JDOUnsupportedOptionException();
    }

    public void setResult(String data) {
        throw new JDOUnsupportedOptionException();
    }

    public void setResultClass(Class cls) {
        throw new JDOUnsupportedOptionException();
    }

    public void setRange(long fromIncl, long toExcl) {
        throw new JDOUnsupportedOptionException();
    }

    public void setRange(String fromInclToExcl) {
        throw new JDOUnsupportedOptionException();
    }

    public void addExtension(String key, Object value) {
        throw new JDOUnsupportedOptionException();
    }

    public void setExtensions(Map extensions) {
        throw new JDOUnsupportedOptionException();
    }

    public FetchPlan getFetchPlan() {
        throw new JDOUnsupportedOptionException();
    }

    public long deletePersistentAll(Object[] parameters) {
        throw new JDOUnsupportedOptionException();
    }

    public long deletePersistentAll(Map parameters) {
        throw new JDOUnsupportedOptionException();
    }

    public long deletePersistentAll() {
        throw new JDOUnsupportedOptionException();
    }

    public void setUnmodifiable() {
        throw new JDOUnsupportedOptionException();
    }

    public boolean isUnmodifiable() {
        throw new JDOUnsupportedOptionException();
    }

    /**
     * Debugging string.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer(64);
        // Includes Object.toString, so two queries with the same class and filter can be told
        // apart.
        buf.append("Query: ").append(super.toString());
        buf.append(". candidate class: ").append(_class);
        buf.append("; filter: ").append(_filter);
        return buf.toString();
    }

    //////////////
    // Builders //
    //////////////

    /**
     * Return a thread-safe version of this query.
     */
    public static SynchronizedQuery synchronizedQuery(QueryImpl impl) {
        // The wrapper fixes its locking choice from the manager's multithreaded flag at this
        // moment.
        return new SynchronizedQuery(impl);
    }

    ////////////
    // Inners //
    ////////////

    /**
     * Parameter data for precompiled queries.
     */
    public static class ParameterData {
        /**
         * getParameter fills these fields while compile() is recording: the name, the bound type
         * and the subclass placeholder from compileParameter.
         */
        public String name;
        public Class type;
        public Object compiled;
    }

    /**
     * A thread-safe Query.
     */
    public static class SynchronizedQuery implements Query {
        /**
         * All locking goes through the private _lock object rather than the wrapped query, so
         * calls made directly on the query are not serialized with calls through the wrapper.
         */
        private final QueryImpl _query;
        private final boolean _mt;
        private final Object _lock = new Integer(0);

        private SynchronizedQuery(QueryImpl query) {
            _query = query;
            // Read once, so changing the manager's multithreaded setting later does not switch
            // locking on or off for this wrapper.
            _mt = query.getPersistenceManager().getMultithreaded();
        }

        public QueryImpl getQuery() {
            return _query;
        }

        public void close(Object queryResult) {
            // Single-threaded managers skip the lock. Each supported method below follows the same
            // pattern.
            if (!_mt)
                _query.close(queryResult);
            else
                synchronized (_lock) {
                    _query.close(queryResult);
                }
        }

        public void closeAll() {
            if (!_mt)
                _query.closeAll();
            else
                synchronized (_lock) {
                    _query.closeAll();
                }
        }

        public void compile() {
            if (!_mt)
                _query.compile();
            else
                synchronized (_lock) {
                    _query.compile();
                }
        }

        public void registerListener(FilterListener listener) {
            if (!_mt)
                _query.registerListener(listener);
            else
                synchronized (_lock) {
                    _query.registerListener(listener);
                }
        }

        public void declareImports(String imports) {
            if (!_mt)
                _query.declareImports(imports);
            else
                synchronized (_lock) {
                    _query.declareImports(imports);
                }
        }

        public void declareParameters(String parameters) {
            if (!_mt)
                _query.declareParameters(parameters);
            else
                synchronized (_lock) {
                    _query.declareParameters(parameters);
                }
        }

        public void declareVariables(String variables) {
            if (!_mt)
                _query.declareVariables(variables);
            else
                synchronized (_lock) {
                    _query.declareVariables(variables);
                }
        }

        public Object execute() {
            if (!_mt)
                return _query.execute();
            else
                synchronized (_lock) {
                    return _query.execute();
                }
        }

        public Object execute(Object p1) {
            if (!_mt)
                return _query.execute(p1);
            else
                synchronized (_lock) {
                    return _query.execute(p1);
                }
        }

        public Object execute(Object p1, Object p2) {
            if (!_mt)
                return _query.execute(p1, p2);
            else
                synchronized (_lock) {
                    return _query.execute(p1, p2);
                }
        }

        public Object execute(Object p1, Object p2, Object p3) {
            if (!_mt)
                return _query.execute(p1, p2, p3);
            else
                synchronized (_lock) {
                    return _query.execute(p1, p2, p3);
                }
        }

        public Object executeWithArray(Object[] parameters) {
            if (!_mt)
                return _query.executeWithArray(parameters);
            else
                synchronized (_lock) {
                    return _query.executeWithArray(parameters);
                }
        }

        public Object executeWithMap(Map parameters) {
            if (!_mt)
                return _query.executeWithMap(parameters);
            else
                synchronized (_lock) {
                    return _query.executeWithMap(parameters);
                }
        }

        public boolean getIgnoreCache() {
            if (!_mt)
                return _query.getIgnoreCache();
            else
                synchronized (_lock) {
                    return _query.getIgnoreCache();
                }
        }

        public PersistenceManager getPersistenceManager() {
            if (!_mt)
                return _query.getPersistenceManager();
            else
                synchronized (_lock) {
                    return _query.getPersistenceManager();
                }
        }

        public void setCandidates(Collection pcs) {
            if (!_mt)
                _query.setCandidates(pcs);
            else
                synchronized (_lock) {
                    _query.setCandidates(pcs);
                }
        }

        public void setCandidates(Extent pcs) {
            if (!_mt)
                _query.setCandidates(pcs);
            else
                synchronized (_lock) {
                    _query.setCandidates(pcs);
                }
        }

        public void setClass(Class cls) {
            if (!_mt)
                _query.setClass(cls);
            else
                synchronized (_lock) {
                    _query.setClass(cls);
                }
        }

        public void setFilter(String filter) {
            if (!_mt)
                _query.setFilter(filter);
            else
                synchronized (_lock) {
                    _query.setFilter(filter);
                }
        }

        public void setIgnoreCache(boolean ignoreCache) {
            if (!_mt)
                _query.setIgnoreCache(ignoreCache);
            else
                synchronized (_lock) {
                    _query.setIgnoreCache(ignoreCache);
                }
        }

        public void setOrdering(String ordering) {
            if (!_mt)
                _query.setOrdering(ordering);
            else
                synchronized (_lock) {
                    _query.setOrdering(ordering);
                }
        }

        public void setGrouping(String grouping) {
            // The unsupported options delegate without locking, since the wrapped methods only
            // throw.
            _query.setGrouping(grouping);
        }

        public void setUnique(boolean unique) {
            _query.setUnique(unique);
        }

        public void setResult(String data) {
            _query.setResult(data);
        }

        public void setResultClass(Class cls) {
            _query.setResultClass(cls);
        }

        public void setRange(long fromIncl, long toExcl) {
            _query.setRange(fromIncl, toExcl);
        }

        public void setRange(String fromInclToExcl) {
            _query.setRange(fromInclToExcl);
        }

        public void addExtension(String key, Object value) {
            _query.addExtension(key, value);
        }

        public void setExtensions(Map extensions) {
            _query.setExtensions(extensions);
        }

        public FetchPlan getFetchPlan() {
            return _query.getFetchPlan();
        }

        public long deletePersistentAll(Object[] parameters) {
            return _query.deletePersistentAll(parameters);
        }

        public long deletePersistentAll(Map parameters) {
            return _query.deletePersistentAll(parameters);
        }

        public long deletePersistentAll() {
            return _query.deletePersistentAll();
        }

        public void setUnmodifiable() {
            _query.setUnmodifiable();
        }

        public boolean isUnmodifiable() {
            return _query.isUnmodifiable();
        }
    }
}
