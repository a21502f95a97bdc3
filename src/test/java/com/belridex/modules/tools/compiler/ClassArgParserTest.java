/*
 * ClassArgParser turns a tool's class argument into class names: a dotted name, a .class path, a
 * .java source path, or a .jdo resource that lists classes. The test passes its own class in each
 * single-class form, and a .jdo resource that names three model classes.
 */
package com.belridex.modules.tools.compiler;

import static org.junit.Assert.*;

import java.io.FileNotFoundException;

import org.junit.Test;

/**
 * A tool's class arguments become class names.
 */
public class ClassArgParserTest {

    @Test
    public void parsesClassArguments() throws Exception {
        ClassArgParser parser = new ClassArgParser(getClass().getClassLoader());
        String name = getClass().getName();
        // The slash form is used to build the .class and .java arguments.
        String path = name.replace('.', '/');

        assertEquals("[" + name + "]", parser.parseClassNames(name).toString());
        assertEquals("[" + name + "]",
            parser.parseClassNames(path + ".class").toString());
        assertEquals("[" + name + "]",
            parser.parseClassNames("src/test/java/" + path + ".java").toString());
        assertEquals("[com.belridex.kodo.meta.model.Company, "
            + "com.belridex.kodo.meta.model.Employee, "
            + "com.belridex.kodo.meta.model.Manager]", parser.parseClassNames
            ("com/belridex/kodo/meta/package.jdo").toString());

        // A missing .jdo must throw FileNotFoundException rather than give an empty result.
        try {
            parser.parseClassNames("no/such/File.jdo");
            fail();
        } catch (FileNotFoundException fnfe) {
        }
    }
}
