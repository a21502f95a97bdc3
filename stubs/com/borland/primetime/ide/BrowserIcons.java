/*
 * Stand-in for JBuilder's com.borland.primetime.ide.BrowserIcons, which only
 * JBuilder has: the IDE's icons; here blank ones.
 */
package com.borland.primetime.ide;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class BrowserIcons
{
    /** Icon of an error line of the message view. */
    public static final Icon ICON_CONSOLEERR =
        new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
}
