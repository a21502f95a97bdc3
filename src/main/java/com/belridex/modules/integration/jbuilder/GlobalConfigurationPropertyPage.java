package com.belridex.modules.integration.jbuilder;

import com.borland.primetime.help.HelpTopic;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.properties.GlobalProperty;
import com.borland.primetime.properties.PropertyPage;
import com.belridex.kodo.conf.Configuration;
import com.belridex.kodo.impl.jdbc.JDBCSimpleConfiguration;
import com.belridex.modules.integration.ui.ConfigurationDialog;
import com.belridex.util.app.Localized;

import java.awt.BorderLayout;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The GlobalConfigurationPropertyPage provides an editor tab where kodo properties can be set globally for all projects.
 * The values are stored in a number of GlobalProperty objects via {@link GlobalProperty}.
 */
public class GlobalConfigurationPropertyPage
    extends PropertyPage
{
    private static final String            PROPERTY_CATEGORY = "kodo";

    private ConfigurationDialog dialog = null;

    private static final Map		   globalProps = new HashMap();
    private static boolean initialized = false;

	static Class pageClass;
	static Class globalPropertyClass;

    public GlobalConfigurationPropertyPage() 
    {
        super(new BorderLayout());
        initProperties();
    }

    private static synchronized void initProperties()
    {
        if (initialized)
            return;

        JDBCSimpleConfiguration c = new JDBCSimpleConfiguration();
        try {
            Properties properties = new Properties();
			properties.load((pageClass == null 
						? (pageClass = 
							GlobalConfigurationPropertyPage.classForName("com.belridex.modules.integration.jbuilder.GlobalConfigurationPropertyPage")) 
						: pageClass).getResourceAsStream("jbuilder-default.properties"));
            c.fromProperties(properties);
        }
        catch (Exception ioe) {
            JBLog.log("Error reading defaults", ioe);
        }
        initGlobalConfiguration(c);

        JBLog.debug(10, "Creating property form");
        initialized = true;
    }

    /**
     * Reload all the kodo properties from the GlobalProperty objects into the gui
     */
    public void readProperties() {
		JBLog.debug(10, "GlobalConfigurationPropertyPage.readProperties");
		if (dialog != null) {
			JBLog.debug(10, "GlobalConfigurationPropertyPage.readProperties: removing old dialog");
			this.remove(dialog.getComponent());
			dialog = null;
		}
		dialog = new ConfigurationDialog(getGlobalConfiguration());
        add(dialog.getComponent(), BorderLayout.CENTER);
	}

    /**
     * Save all the properties entered in the gui to the GlobalProperty objects
     */
    public void writeProperties()
    {
        JBLog.debug(10, "GlobalConfigurationPropertyPage.writeProperties");
        setGlobalConfiguration(dialog.getConfiguration());
        try {
            KodoTools.createKodoProperties(
                Browser.getActiveBrowser().getActiveProject(), true);
        }
        catch (Exception e) {}
    }

    /**
     * Creates a configuration object from the global property values, as taken from the GlobalProperty objects
     * This is used in all places where we want to know the value of a kodo configuration variable.
     * The results are not saved.
     */
    public static JDBCSimpleConfiguration getGlobalConfiguration()
    {
        initProperties();
        Properties props = new Properties();
        for (Iterator i = globalProps.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            Object value = globalProps.get(key);
            if ((!(value instanceof GlobalProperty)))
            	JBLog.debug(15, "getGlobalConfiguration(): " + value.getClass().getName() + " !instanceof " + 
				(globalPropertyClass == null
							? (globalPropertyClass = 
								GlobalConfigurationPropertyPage.classForName("com.borland.primetime.properties.GlobalProperty")) 
							: globalPropertyClass).getName());
            else {
            	final String val = ((GlobalProperty)value).getValue();
            	if (val != null && props.get(key.toString()) == null)
               		props.setProperty(key.toString(), val);
            }
        }
        JDBCSimpleConfiguration c = new JDBCSimpleConfiguration();
        c.fromProperties(props);
        return c;
    }
    
    /**
     * Saves the properties of the configuration object to the GlobalProperty objects
     */
    private void setGlobalConfiguration(Configuration config)
    {
    	JBLog.debug(15, "setGlobalConfiguration");
        setGlobalConfiguration(config, false);
    }

    /**
     * Saves the properties of the configuration object to the GlobalProperty objects 
     * and uses the supplied defaults if no actual value is provided
     */
    private static void initGlobalConfiguration(Configuration config)
    {
    	JBLog.debug(15, "initGlobalConfiguration");
        setGlobalConfiguration(config, true);
    }

    private static void setGlobalConfiguration(Configuration config, boolean init)
    {
        Properties props = config.toProperties();
        for (Iterator i = props.keySet().iterator(); i.hasNext();) {
            String key   = (String)i.next();
            Object value = props.get(key);
            GlobalProperty prop = (GlobalProperty)globalProps.get(key);
            if (prop == null) {
                JBLog.debug(15,
                    "GlobalConfigurationPropertyPage.setGlobalConfiguration: " +
                    "new GlobalProperty (" + PROPERTY_CATEGORY + ", " +
                    key.toString() + ", " + value.toString() +
                    ")");
                
                String val = getDefaultValue(key, value.toString());
                globalProps.put(key, prop = new GlobalProperty(PROPERTY_CATEGORY, key, val));
            }
            
            if (!init) {
                JBLog.debug(15,
                    "GlobalConfigurationPropertyPage.setGlobalConfiguration: " +
                    "[" + key + "]" + " prop.setValue (" + value.toString() + ")");
                if (value != null) {
                    prop.setValue(value.toString());
                }
            }
        }
    }

    private static String getDefaultValue(String key, String value)
    {
        try {
			String home = System.getProperty("user.home")+File.separator;
			return Localized.get(
					  pageClass == null 
					  ? (pageClass = GlobalConfigurationPropertyPage.classForName("com.belridex.modules.integration.jbuilder.GlobalConfigurationPropertyPage")) 
					  : pageClass, 
					  "configdef-"+key, home);
        } catch (RuntimeException e) {
        	return value;
        }
    }
    
    public HelpTopic getHelpTopic() 
    {
        JBLog.debug(10, "GlobalConfigurationPropertyPage.getHelpTopic");
        return KodoTools.getHelpTopic("jbuilder_configuration");
	}

    /**
     * Checks if the specified kodo configuration is valid.
     * @return  true if valid, false if invalid
     */
    public boolean isPageValid() 
    {
        if (!super.isPageValid())
		    return false;
	
        JBLog.debug(10, "Properties are valid");
        return true;
	}
	private static Class classForName(String s)
	{
			try {
				return Class.forName(s);
			} catch ( ClassNotFoundException e ){
				throw new NoClassDefFoundError( e.getMessage( ) );
			}
		}
}
