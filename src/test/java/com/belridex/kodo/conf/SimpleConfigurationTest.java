/*
 * Tests SimpleConfiguration and Configurations on several paths: settings read from a
 * kodo.properties or system.prefs resource, a round trip through Properties, the refusal of
 * changes after freeze, and beans built and set from a property string or command-line options.
 * The load helper points the thread's context class loader at a temporary folder only while the
 * configuration is constructed.
 */
package com.belridex.kodo.conf;

import static org.junit.Assert.*;

import com.belridex.kodo.util.ChangeTracker;
import com.belridex.kodo.util.SimpleProxyManager;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOUserException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import serp.util.Options;

/**
 * Settings of a configuration: from kodo.properties, system preferences,
 * Properties; frozen configurations; bean properties of named objects.
 */
public class SimpleConfigurationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Construct a configuration with a context class loader that sees
     * only the given file, holding the given text.
     */
    private SimpleConfiguration load(String file, String text)
        throws Exception {
        File dir = tmp.newFolder();
        FileWriter out = new FileWriter(new File(dir, file));
        out.write(text);
        out.close();

        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // With a null parent the loader sees only the folder and bootstrap classes, so resources
        // elsewhere on the test classpath cannot leak into the loaded settings.
        thread.setContextClassLoader(new URLClassLoader(new URL[]{
            dir.toURI().toURL() }, null));
        try {
            return new SimpleConfiguration();
        } finally {
            // Restored in finally so a failing constructor cannot leave the temporary loader in
            // place for later tests.
            thread.setContextClassLoader(loader);
        }
    }

    @Test
    public void loadsKodoPropertiesFromTheClasspath() throws Exception {
        SimpleConfiguration conf = load("kodo.properties",
            "javax.jdo.option.Optimistic=false\n"
            + "javax.jdo.option.MaxPool=3\n"
            + "javax.jdo.option.ConnectionURL=jdbc:hsqldb:mem:test\n"
            + "com.belridex.kodo.ProxyManagerProperties=TrackChanges=false\n");
        assertFalse(conf.getOptimistic());
        // RetainValues is not in the file, so this checks that an unset setting keeps its default
        // of true.
        assertTrue(conf.getRetainValues());
        assertEquals(3, conf.getMaxPool());
        assertEquals("jdbc:hsqldb:mem:test", conf.getConnectionURL());

        // the proxy manager named by default, with the properties set
        SimpleProxyManager pm = (SimpleProxyManager) conf.getProxyManager();
        // TrackChanges=false reaches the proxy manager from ProxyManagerProperties, so its
        // collection proxies are not ChangeTracker instances.
        assertFalse(pm.getCollectionProxy(null, Set.class, null, null, null,
            null) instanceof ChangeTracker);
        assertNull(conf.getDataCache());
    }

    @Test
    public void readsSystemPrefsWhenNoKodoProperties() throws Exception {
        // No kodo.properties exists in this folder, so the license key comes from the
        // kodo-license-key element of system.prefs.
        SimpleConfiguration conf = load("system.prefs",
            "<prefs><kodo-license-key>from-prefs</kodo-license-key></prefs>");
        assertEquals("from-prefs", conf.getLicenseKey());
    }

    @Test
    public void propertiesRoundTripAndFreeze() {
        SimpleConfiguration conf = new SimpleConfiguration(false);
        conf.setConnectionUserName("sa");
        conf.setIgnoreCache(true);
        conf.setMsWait(500);
        conf.setDataCacheClass("x.Cache");

        Properties props = conf.toProperties();
        SimpleConfiguration copy = new SimpleConfiguration(props);
        // Equality here needs every setting made above to survive toProperties and the Properties
        // constructor.
        assertEquals(conf, copy);
        assertEquals("sa", copy.getConnectionUserName());
        assertTrue(copy.getIgnoreCache());
        assertEquals(500, copy.getMsWait());

        copy.freeze();
        try {
            // Once frozen, a setter throws JDOUserException with the localized "frozen" message
            // and leaves the value alone, so Optimistic is still true below.
            copy.setOptimistic(false);
            fail();
        } catch (JDOUserException jue) {
            assertEquals(DefaultConfiguration._loc.get("frozen"),
                jue.getMessage());
        }
        assertTrue(copy.getOptimistic());
    }

    /**
     * A bean that logs its configuration.
     */
    public static class Bean implements Configurable {
        /**
         * Records each call in order, showing that the setters run between startConfiguration and
         * endConfiguration.
         */
        public List log = new ArrayList();

        public void startConfiguration() {
            log.add("start");
        }

        public void endConfiguration() {
            log.add("end");
        }

        public void setSize(int size) {
            log.add("size " + size);
        }

        public void setName(String name) {
            log.add("name " + name);
        }

        public void setOn(boolean on) {
            log.add("on " + on);
        }
    }

    @Test
    public void setsBeanProperties() {
        // Pairs are split on runs of spaces or a tab, and each value is converted to its setter's
        // type, int and boolean here.
        Bean bean = (Bean) Configurations.createInstance(Bean.class.getName(),
            "size=3  name=x\ton=true");
        assertEquals("[start, size 3, name x, on true, end]",
            bean.log.toString());
        // A null class name gives null rather than an exception.
        assertNull(Configurations.createInstance(null, "size=3"));
        assertNull(Configurations.lookup(null));

        try {
            // "many" does not convert to int, so the bad-property message names the whole pair and
            // the bean class.
            Configurations.configureInstance(bean, "size=many");
            fail();
        } catch (JDOFatalUserException jfue) {
            assertEquals(Configurations._loc.get("bad-property",
                new Object[]{ "size=many", Bean.class.getName() }),
                jfue.getMessage());
        }

        // a tool's options and settings on one command line
        Options opts = new Options();
        opts.setFromCmdLine(new String[]{ "-action", "add",
            "-javax.jdo.option.Optimistic", "false", "-MaxPool", "4", "A" });
        SimpleConfiguration conf = new SimpleConfiguration(false);
        // Both the full javax.jdo.option.Optimistic key and the short MaxPool name are applied,
        // while the -action option and the trailing "A" do not stop it.
        Configurations.populateConfiguration(conf, opts);
        assertFalse(conf.getOptimistic());
        assertEquals(4, conf.getMaxPool());
    }
}
