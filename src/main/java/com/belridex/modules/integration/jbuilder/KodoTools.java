package com.belridex.modules.integration.jbuilder;

import com.borland.primetime.help.HelpTopic;
import com.borland.primetime.node.Project;
import com.borland.primetime.properties.PropertyManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The Kodo OpenTool. JBuilder starts it through {@link #initOpenTool},
 * as the OpenTools-UI entry of the jar's manifest names this class.
 */
public class KodoTools
{
    /**
     * Icon of the global configuration page: a blank placeholder.
     */
    public static final Icon KODO_CONFIGURE_GLOBAL_ICON =
        new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

    /**
     * Register the global configuration page with JBuilder's options.
     */
    public static void initOpenTool(byte major, byte minor)
    {
        JBLog.debug(10, "KodoTools.initOpenTool " + major + "." + minor);
        PropertyManager.registerPageFactory(
            new GlobalConfigurationPageFactory());
    }

    /**
     * Write the global configuration as kodo.properties into the output
     * path of the project, where the project's classes find it.
     *
     * @param   overwrite   whether to replace an existing file
     */
    public static void createKodoProperties(Project project, boolean overwrite)
        throws Exception
    {
        File file = new File(JBProjectLoader.getProjectOutputFile(project),
            "kodo.properties");
        if (file.exists() && !overwrite)
            return;
        JBLog.debug(10, "KodoTools.createKodoProperties: " + file);

        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            GlobalConfigurationPropertyPage.getGlobalConfiguration().
                toProperties().store(out, null);
        } finally {
            out.close();
        }
    }

    /**
     * Return the help topic of the given id.
     */
    public static HelpTopic getHelpTopic(String id)
    {
        return new HelpTopic(id);
    }
}
