package com.belridex.modules.tools.compiler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.asm.ClassReader;

/**
 * Turns a tool's class arguments into class names. An argument is a
 * <code>.class</code>, <code>.java</code> or <code>.jdo</code> file,
 * taken from the file system or else as a resource of the class loader,
 * or a class name.
 */
public class ClassArgParser
{
    // comments, then the package declaration of a source file
    private static final Pattern COMMENT = Pattern.compile
        ("/\\*.*?\\*/|//[^\\n]*", Pattern.DOTALL);
    private static final Pattern PACKAGE = Pattern.compile
        ("\\bpackage\\s+([\\w.\\s]+?)\\s*;");

    private final ClassLoader _loader;

    /**
     * @param loader the loader to find argument files as resources with
     */
    public ClassArgParser(ClassLoader loader)
    {
        _loader = loader;
    }

    /**
     * Return the names of the classes the given argument stands for: the
     * class a .class file holds, the class named by a .java file and its
     * package, the classes a .jdo file describes, or the argument itself.
     */
    public Collection parseClassNames(String arg)
        throws IOException
    {
        if (arg.endsWith(".jdo"))
            return MetaDataParser.parseClassNames(getURL(arg));

        if (arg.endsWith(".class")) {
            InputStream in = getURL(arg).openStream();
            try {
                return Collections.singleton(new ClassReader(in).
                    getClassName().replace('/', '.'));
            } finally {
                in.close();
            }
        }

        if (arg.endsWith(".java")) {
            URL url = getURL(arg);
            String name = url.getPath();
            name = name.substring(name.lastIndexOf('/') + 1,
                name.length() - 5);

            InputStream in = url.openStream();
            String src;
            try {
                byte[] buf = new byte[in.available() + 1];
                StringBuffer text = new StringBuffer();
                for (int n; (n = in.read(buf)) != -1; )
                    text.append(new String(buf, 0, n, "ISO-8859-1"));
                src = COMMENT.matcher(text).replaceAll(" ");
            } finally {
                in.close();
            }

            Matcher pkg = PACKAGE.matcher(src);
            if (pkg.find())
                name = pkg.group(1).replaceAll("\\s", "") + "." + name;
            return Collections.singleton(name);
        }
        return Collections.singleton(arg);
    }

    /**
     * Return the URL of the named file, or else of the named resource.
     */
    private URL getURL(String arg)
        throws IOException
    {
        File file = new File(arg);
        if (file.isFile())
            return file.toURI().toURL();

        URL url = (_loader == null) ? null : _loader.getResource(arg);
        if (url == null)
            throw new FileNotFoundException(arg);
        return url;
    }
}
