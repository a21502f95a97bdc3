package com.belridex.kodo.enhance;

import com.belridex.kodo.meta.ClassMetaData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

/**
 * Test helper: makes the persistent test model (package
 * <code>com.belridex.kodo.test</code>, described by its
 * <code>package.jdo</code>) persistence-capable. It runs the enhancer on each
 * class file of the model in <code>target/test-classes</code>, in place and
 * past the license check, as {@link JDOEnhancer#enhance} does after a valid
 * key, then loads and initializes the model classes, which registers them
 * with <code>JDOImplHelper</code>. Files enhanced already are left as they
 * are, and later calls do nothing.
 *
 * <P>
 * A class is loaded once in a JVM, and all tests share one JVM: a model class
 * loaded before the call stays unenhanced, and the call then fails. So call
 * it first, from the static initializer or <code>@BeforeClass</code> method
 * of every test class that uses the model (making a
 * <code>MemoryStore.Factory</code> calls it too):
 * </P>
 * <pre>
 *  &#64;BeforeClass
 *  public static void enhance() {
 *      TestEnhancer.enhanceTestModel();
 *  }
 * </pre>
 * <P>
 * and keep the model types out of what the JVM loads with the test class
 * itself: no fields, method parameters or return types of model types in
 * the test class (JUnit reads them by reflection), no <code>X.class</code>
 * in its static initializer, and no code that hands a model object where
 * another model type is expected (e.g. an <code>Employee</code> stored in
 * a <code>Person</code> variable or passed as a <code>Person</code>): the
 * verifier loads both types when it checks such code. Put such code in a
 * nested class of the test, which is loaded only when first used.
 * Declaring locals of model types, creating model objects and calling their
 * methods in the test methods is fine.
 * </P>
 */
public class TestEnhancer
{
    private static final String MODEL = "com.belridex.kodo.test.";

    private static boolean _done = false;

    public static synchronized void enhanceTestModel ()
    {
        if (_done)
            return;
        try
        {
            URL root = TestEnhancer.class.getProtectionDomain ().
                getCodeSource ().getLocation ();
            File[] files = new File (new File (root.toURI ()),
                MODEL.replace ('.', '/')).listFiles ();

            // a loader of its own reads the model before it is enhanced
            ClassLoader loader = new ModelLoader (root);
            PrintStream out = new PrintStream (new ByteArrayOutputStream ());
            for (int i = 0; i < files.length; i++)
                if (files[i].getName ().endsWith (".class"))
                    run (files[i].getPath (), out, loader);
            JDOEnhancer.dropCaches ();
            JDOImplHelper.getInstance ().unregisterClasses (loader);

            String name;
            Class cls;
            for (int i = 0; i < files.length; i++)
            {
                name = files[i].getName ();
                if (!name.endsWith (".class"))
                    continue;
                cls = Class.forName (MODEL + name.substring (0,
                    name.length () - 6), true, TestEnhancer.class.
                    getClassLoader ());
                if (ClassMetaData.getInstance (cls) != null
                    && !PersistenceCapable.class.isAssignableFrom (cls))
                    throw new IllegalStateException (cls
                        + " was loaded before it was enhanced");
            }
        }
        catch (RuntimeException re)
        {
            throw re;
        }
        catch (Exception e)
        {
            throw new IllegalStateException (e);
        }
        _done = true;
    }

    /**
     * Enhance the given class file in place past the license check, as
     * {@link JDOEnhancer#enhance} does after a valid key.
     */
    static void run (String file, PrintStream out, ClassLoader loader)
        throws Exception
    {
        Method run = JDOEnhancer.class.getDeclaredMethod ("run", new Class[]{
            String.class, PrintStream.class, ClassLoader.class,
            boolean.class });
        run.setAccessible (true);
        try
        {
            run.invoke (null, new Object[]{ file, out, loader, Boolean.TRUE });
        }
        catch (InvocationTargetException ite)
        {
            if (ite.getTargetException () instanceof Exception)
                throw (Exception) ite.getTargetException ();
            throw (Error) ite.getTargetException ();
        }
    }

    /**
     * Loads the model classes itself, and other classes through the
     * test loader.
     */
    private static class ModelLoader
        extends URLClassLoader
    {
        public ModelLoader (URL root)
        {
            super (new URL[]{ root }, TestEnhancer.class.getClassLoader ());
        }

        protected synchronized Class loadClass (String name, boolean resolve)
            throws ClassNotFoundException
        {
            if (!name.startsWith (MODEL))
                return super.loadClass (name, resolve);
            Class cls = findLoadedClass (name);
            return (cls != null) ? cls : findClass (name);
        }
    }
}
