package com.belridex.kodo.impl.jdbc.schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import serp.util.Localizer;

/**
 * Implementation of <code>SchemaToolMetaData</code> such that any class names
 * that would ordinarily be passed in at the command line are taken from
 * the configuration's persistent types instead.
 * 
 */
class ConfigurationSchemaMetaData implements SchemaToolMetaData
{
    
    private static final String JDO_PREFNAME = "persistent-types";
    
    private static Localizer _loc = Localizer.forPackage
        (ConfigurationSchemaMetaData.class);
    
    private List classList = null;
    private SchemaTool tool = null;
    
    public ConfigurationSchemaMetaData(SchemaTool tool) {
        this.tool = tool;
    }

    public void initializeSchema(SchemaTool tool) {
        // nothing to do
    }

	public void addClass(String cls) {
        if (!classExists(cls)) {
            tool.log(_loc.get("prefs-meta-add", cls));
            classList.add(cls);
        }
    }

	public void removeClass(String cls) {
        if (classExists(cls)) {
            tool.log(_loc.get("prefs-meta-remove", cls));
            classList.remove(cls);
        }
    }

    private boolean classExists(String cls) {
        if (classList == null)
            list();
        return classList.contains(cls);
    }

    public String[] list() {
        if (classList == null) {
            // first, set up the returned values
            classList = new ArrayList();
            String[] classArray = 
                tool.getConfiguration().getPersistentTypes();
            if (classArray == null) {
                return null;
            }
            classList.addAll(Arrays.asList(classArray));
            
        }
        return (String[]) classList.toArray(new String[classList.size()]);
    }
}
