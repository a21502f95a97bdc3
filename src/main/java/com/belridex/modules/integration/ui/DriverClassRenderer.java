package com.belridex.modules.integration.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renders a driver of {@link DriverInfo} by its description, with the
 * description and driver class as the tooltip.
 */
public class DriverClassRenderer
    extends DefaultListCellRenderer
{
    public Component getListCellRendererComponent(JList list, Object value,
        int index, boolean isSelected, boolean cellHasFocus)
    {
        super.getListCellRendererComponent(list, value, index, isSelected,
            cellHasFocus);
        String str = (value == null) ? "" : value.toString();
        int start = str.indexOf("<");
        if (start > 0)
            setText(str.substring(0, start).trim());
        setToolTipText(str);
        return this;
    }
}
