package com.belridex.modules.integration.jbuilder;

import com.borland.jbuilder.node.ClassFileNode;
import com.borland.jbuilder.node.JBProject;
import com.borland.jbuilder.paths.PathSet;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;

public class JBProjectLoader
	extends URLClassLoader
{
	/**
	 * Constructor.
	 *
	 * @param	urls	URLs to load classes from
	 */
	public JBProjectLoader(URL[] urls)
	{
		super(urls);
	}

	/**
	 * Returns a JBProjectLoader instance.
	 * @param	project	JBBuilder project to create the class loader for
	 */
	public static JBProjectLoader getClassLoader(Project project)
		throws MalformedURLException
	{
		return getClassLoader(project, false);
	}

	/**
	 * Returns a JBProjectLoader instance.
	 * @param	project	JBBuilder project to create the class loader for
	 * @param   prefixSource use source directory as prefix to classpath
	 */
	public static JBProjectLoader getClassLoader(Project project, boolean prefixSource)
		throws MalformedURLException
	{
		return new JBProjectLoader(getProjectClassPath((JBProject)project, prefixSource));
	}

	public static File getProjectOutputFile(Project project)
	{
		return new File(project.getProjectPath().getFileObject(), ((Node)project).getProperty("OutPath"));
	}

	/**
	 * Generates a comma-separated string from the URL array
	 * @param	urls	array of URLs to concatenate
	 */
	private static String urlString(URL[] urls)
	{
		StringBuffer sbuff = new StringBuffer();
		for (int i = 0; i < urls.length; i++)
			sbuff.append(sbuff.length() == 0 ? "" : ",").append(urls[i].toString());
		return sbuff.toString();
	}

	/**
	 * Returns the classpath reported by the project object.
	 * @param	p	JBBuilder project to return the classpath for
	 */
	private static URL[] getProjectClassPath(JBProject p, boolean prefixSource)
		throws MalformedURLException
	{
		Url[] classpath = ((PathSet)p.getPaths()).getFullClassPath();
        Url[] sourcepath = ((PathSet)p.getPaths()).getSourcePath();

		ArrayList paths = new ArrayList();
        if (prefixSource) {
            paths.addAll(Arrays.asList(sourcepath));
    		paths.addAll(Arrays.asList(classpath));
        }
        else {
    		paths.addAll(Arrays.asList(classpath));
            paths.addAll(Arrays.asList(sourcepath));
        }

		URL[] cp = new URL[paths.size()];
		for (int i = 0; i < paths.size(); i++)
			cp[i] = ((Url)paths.get(i)).getFileObject().toURL();

		return cp;
	}

	private static String getClassName(ClassFileNode node)
	{
		Project project = node.getProject();
		File outFile = getProjectOutputFile(project);
		JBLog.debug(12, "getClassName: outFile=" + outFile);

		File classFile = node.getUrl().getFileObject();
		JBLog.debug(12, "getClassName: classFile=" + classFile);

		File curPath = classFile;

		String built = curPath.getName();
		built = built.substring(0, built.lastIndexOf("."));

		curPath = curPath.getParentFile();

		do {
			if (curPath.equals(outFile))
				return built;
			built = curPath.getName() + "." + built;
			JBLog.debug(12, "getClassName: curPath=" + curPath + " vs. outFile=" + outFile + " [" + built + "]");
			curPath = curPath.getParentFile();
		} while (curPath != null);

		throw new IllegalStateException("curPath == null");
	}

	public static Class getClass(ClassFileNode node)
		throws MalformedURLException, ClassNotFoundException
	{
		JBProjectLoader cl = getClassLoader((JBProject)node.getProject());
		return cl.loadClass(getClassName(node));
	}
}
