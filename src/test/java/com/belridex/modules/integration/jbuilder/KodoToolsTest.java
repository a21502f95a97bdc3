package com.belridex.modules.integration.jbuilder;

import com.belridex.kodo.impl.jdbc.JDBCSimpleConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class KodoToolsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A value entered on the OpenTool's page reaches the kodo.properties
     * of the active project's output path; the project's class, found by
     * the walk, is loaded from there and logged to kodo.log.
     */
    @Test
    public void pageWritesProjectConfiguration()
        throws Exception
    {
        // a class that only the project has
        ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "shop/Item", null,
            "java/lang/Object", null);
        File cls = new File(tmp.getRoot(), "classes/shop/Item.class");
        cls.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(cls);
        out.write(cw.toByteArray());
        out.close();

        JBuilderExample.main(new String[]{ tmp.getRoot().getPath(),
            "javax.jdo.option.ConnectionUserName", "jbuser" });

        Properties props = new Properties();
        InputStream in = new FileInputStream(
            new File(tmp.getRoot(), "classes/kodo.properties"));
        props.load(in);
        in.close();
        assertEquals("jbuser",
            props.getProperty("javax.jdo.option.ConnectionUserName"));
        String log = new String(Files.readAllBytes(
            new File("kodo.log").toPath()));
        assertTrue(log, log.contains("class shop.Item"));
    }

    /**
     * The global configuration starts from jbuilder-default.properties,
     * with the user's home folder in the defaults that name one.
     */
    @Test
    public void globalConfigurationDefaults()
    {
        JDBCSimpleConfiguration conf =
            GlobalConfigurationPropertyPage.getGlobalConfiguration();
        assertEquals("org.hsqldb.jdbcDriver", conf.getConnectionDriverName());
        assertEquals("jdbc:hsqldb:" + System.getProperty("user.home")
            + File.separator + "kodo", conf.getConnectionURL());
    }
}
