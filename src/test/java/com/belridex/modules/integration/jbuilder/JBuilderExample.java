package com.belridex.modules.integration.jbuilder;

import com.borland.jbuilder.node.ClassFileNode;
import com.borland.jbuilder.node.JBProject;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.properties.PropertyManager;
import com.borland.primetime.properties.PropertyPage;
import com.borland.primetime.properties.PropertyPageFactory;
import com.borland.primetime.vfs.Filesystem;
import com.borland.primetime.vfs.Url;

import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.JTextField;

/**
 * JBuilder's part, played on the stand-in in stubs/com/borland: with the
 * project in the given folder open, start the OpenTool, set one property on
 * its page of the options dialog, then walk the project's files, loading
 * each of its classes and logging it to kodo.log.
 *
 * Usage: JBuilderExample &lt;project folder&gt; &lt;property&gt; &lt;value&gt;
 */
public class JBuilderExample
{
    public static void main(String[] args)
        throws Exception
    {
        final JBProject project = new JBProject(new File(args[0]));
        Browser.setActiveBrowser(new Browser(project));
        KodoTools.initOpenTool((byte) 4, (byte) 0);

        // the options dialog: open the page, enter the value, OK
        PropertyPageFactory factory = (PropertyPageFactory)
            PropertyManager.getPageFactories().get(0);
        PropertyPage page = factory.createPropertyPage();
        page.readProperties();
        ((JTextField) find(page, args[1])).setText(args[2]);
        page.writeProperties();

        new FilesystemWalker(new Filesystem(), project.getProjectPath()).walk(
            new FilsystemCallback() {
                public void fireUrlSeen(Url url) {
                    System.out.println(url);
                    if (!url.toString().endsWith(".class"))
                        return;
                    try {
                        JBLog.LOG.println(JBProjectLoader.getClass(
                            new ClassFileNode(project, url)));
                    } catch (Exception e) {
                        JBLog.log("cannot load " + url, e);
                    }
                }
            });
    }

    private static Component find(Container container, String name)
    {
        Component[] comps = container.getComponents();
        for (int i = 0; i < comps.length; i++) {
            if (name.equals(comps[i].getName()))
                return comps[i];
            if (comps[i] instanceof Container) {
                Component found = find((Container) comps[i], name);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
