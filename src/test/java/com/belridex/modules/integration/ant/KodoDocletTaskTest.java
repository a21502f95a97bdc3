/*
 * The first test configures the build.xml from the doclet resource folder in Ant, runs its default
 * target, and parses the .jdo file it writes. The second test parses rule.Fields with XJavaDoc and
 * passes each field through ifIsPersistentField to collect the accepted ones. That test installs a
 * static DocletContext singleton with a JDODocletSubTask active and sets the singleton back to
 * null once the loop ends.
 */
package com.belridex.modules.integration.ant;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import xdoclet.DocletContext;
import xdoclet.SubTask;
import xjavadoc.XClass;
import xjavadoc.XField;
import xjavadoc.XJavaDoc;
import xjavadoc.filesystem.FileSourceSet;

/**
 * The kododoclet task with its jdotags subtask in Ant, and the rule
 * by which fields become persistent.
 */
public class KodoDocletTaskTest {

    /**
     * A fresh folder per test; the first test sends the generated metadata there through the dest
     * user property.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static File doclet() throws Exception {
        return new File(KodoDocletTaskTest.class.getResource("doclet").toURI());
    }

    @Test
    public void writesMetadataForTaggedClassOnly() throws Exception {
        File dest = dir.newFolder("meta");
        Project project = new Project();
        // Set before init and configureProject so the build file sees dest from the start; in Ant
        // a user property overrides any property the build file tries to set.
        project.setUserProperty("dest", dest.getPath());
        project.init();
        project.setBaseDir(doclet());
        ProjectHelper.configureProject(project, new File(doclet(), "build.xml"));
        project.executeTarget(project.getDefaultTarget());

        // Exactly one package folder holding one file, so no other class of the source set
        // produced metadata.
        assertEquals(Arrays.asList("shop"), Arrays.asList(dest.list()));
        File shop = new File(dest, "shop");
        assertEquals(Arrays.asList("Item.jdo"), Arrays.asList(shop.list()));

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File(shop, "Item.jdo"));
        Element pkg = (Element) doc.getDocumentElement()
            .getElementsByTagName("package").item(0);
        assertEquals("jdo", doc.getDocumentElement().getTagName());
        assertEquals("shop", pkg.getAttribute("name"));
        NodeList classes = pkg.getElementsByTagName("class");
        assertEquals(1, classes.getLength());
        assertEquals("Item", ((Element) classes.item(0)).getAttribute("name"));
        NodeList fields = pkg.getElementsByTagName("field");
        List names = new ArrayList();
        for (int i = 0; i < fields.getLength(); i++)
            names.add(((Element) fields.item(i)).getAttribute("name"));
        // Compared as a list, so both the field names and their order in the written file must
        // match.
        assertEquals(Arrays.asList("_seen", "_name", "_price"), names);
    }

    @Test
    public void staticAndFinalWinOverTheModifierTag() throws Exception {
        XJavaDoc xjd = new XJavaDoc();
        xjd.addSourceSet(new FileSourceSet(new File(doclet(), "src")));
        XClass c = xjd.getXClass("rule.Fields");
        DocletContext.setSingleInstance(new DocletContext(null, null, null,
            new SubTask[0], null, null, false, false, null));
        DocletContext.getInstance().setActiveSubTask(new JDODocletSubTask());

        final List accepted = new ArrayList();
        // generate is overridden to record the current field's name plus the template text instead
        // of writing output, so "_tagged!" means field _tagged passed the check.
        JDODocletTagSupport tags = new JDODocletTagSupport() {
            public void generate(String template) {
                accepted.add(getCurrentField().getName() + template);
            }
        };
        for (Iterator i = c.getFields().iterator(); i.hasNext();) {
            JDODocletTagSupport.setCurrentField((XField) i.next());
            tags.ifIsPersistentField("!", new Properties());
        }
        DocletContext.setSingleInstance(null);
        // Only these two fields pass, in source order; every other field of rule.Fields is
        // rejected.
        assertEquals(Arrays.asList("_tagged!", "_plain!"), accepted);
    }
}
