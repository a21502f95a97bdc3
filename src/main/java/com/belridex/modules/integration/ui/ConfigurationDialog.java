/*
 * Builds a scrollable Swing form with one labelled text field per property of a Configuration, and
 * turns the typed text back into a Configuration. The constructor reads the properties into a
 * sorted map and then swaps each value for its text field. getConfiguration reads keys and text
 * from that same map and applies them to the result of configurationClone.
 */
package com.belridex.modules.integration.ui;

import com.belridex.kodo.conf.Configuration;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * An editor of the properties of a {@link Configuration}: one text field
 * for each property, named by its key.
 */
public class ConfigurationDialog
{
    private final Configuration _config;
    /**
     * A TreeMap, so rows appear sorted by key; once the constructor ends, every value is a
     * JTextField, not a String.
     */
    private final Map _fields = new TreeMap();
    private final JScrollPane _component;

    public ConfigurationDialog(Configuration config)
    {
        _config = config;

        GridBagLayout gbl = new GridBagLayout();
        JPanel propPanel = new JPanel(gbl);
        GridBagConstraints c = new GridBagConstraints();
        c.ipadx = 10;
        c.fill = GridBagConstraints.BOTH;

        _fields.putAll(config.toProperties());
        for (Iterator i = _fields.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String key = (String) entry.getKey();
            JLabel label = new JLabel(key);
            // The label takes one column and no extra width; the field at 163 ends the row with
            // REMAINDER and takes the extra width through weightx 1.
            c.gridwidth = 1;
            c.weightx = 0;
            gbl.setConstraints(label, c);
            propPanel.add(label);

            JTextField input = new JTextField((String) entry.getValue(), 30);
            input.setName(key);
            // Replacing an entry's value during iteration is no structural change, so the iterator
            // stays valid.
            entry.setValue(input);
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weightx = 1;
            gbl.setConstraints(input, c);
            propPanel.add(input);
        }
        JPanel top = new JPanel(new BorderLayout());
        // At NORTH the rows keep their height at the top when the scroll pane is taller than they
        // are.
        top.add(propPanel, BorderLayout.NORTH);
        _component = new JScrollPane(top);
    }

    /**
     * Return the editor, to be placed in a window.
     */
    public Component getComponent()
    {
        return _component;
    }

    /**
     * Return a copy of the configuration with the values entered.
     */
    public Configuration getConfiguration()
    {
        Properties props = new Properties();
        for (Iterator i = _fields.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            props.setProperty((String) entry.getKey(),
                ((JTextField) entry.getValue()).getText());
        }
        // Every key shown is written back as text, changed or not.
        Configuration config = _config.configurationClone();
        config.fromProperties(props);
        return config;
    }
}
