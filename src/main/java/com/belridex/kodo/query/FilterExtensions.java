package com.belridex.kodo.query;

import com.belridex.kodo.conf.Configuration;

import java.util.HashMap;
import java.util.Map;

import javax.jdo.JDOFatalUserException;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * The {@link FilterListener}s of a query, by the method name each
 * answers for.
 */
public class FilterExtensions {
    private static Localizer _loc = Localizer.forPackage
        (FilterExtensions.class);

    private final Map _listeners = new HashMap();

    /**
     * Register a listener; it replaces any listener for the same name.
     */
    public synchronized void registerListener(FilterListener listener) {
        _listeners.put(listener.getTag(), listener);
    }

    /**
     * Return the listener for the given method name, or null if none.
     */
    public synchronized FilterListener getListener(String tag) {
        return (FilterListener) _listeners.get(tag);
    }

    /**
     * Register a new instance of each class named in the
     * <code>QueryFilterListeners</code> setting of the given configuration,
     * if its <code>EnableQueryExtensions</code> setting is true.
     */
    public void registerListeners(Configuration conf, ClassLoader loader) {
        if (!conf.getEnableQueryExtensions()
            || conf.getQueryFilterListeners() == null)
            return;

        String[] names = Strings.split(conf.getQueryFilterListeners(), ",", 0);
        for (int i = 0; i < names.length; i++) {
            String name = names[i].trim();
            if (name.length() == 0)
                continue;
            try {
                registerListener((FilterListener) Strings.toClass
                    (name, loader).newInstance());
            } catch (Exception e) {
                throw new JDOFatalUserException(_loc.get("bad-listener",
                    name), e);
            }
        }
    }

    /**
     * Makes the extensions a query starts with.
     */
    public static class DefaultExtensions {
        /**
         * Return new extensions without listeners.
         */
        public static FilterExtensions newExtensions() {
            return new FilterExtensions();
        }
    }
}
