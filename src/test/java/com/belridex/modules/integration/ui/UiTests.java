package com.belridex.modules.integration.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Finds the parts of the metadata tools' windows as a user would.
 */
final class UiTests {

    /** The first component of the given type below the given one. */
    static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c))
            return type.cast(c);
        if (c instanceof Container) {
            Component[] cs = ((Container) c).getComponents();
            for (int i = 0; i < cs.length; i++) {
                T found = find(cs[i], type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The input that follows the given label (past its chooser button). */
    static JComponent input(Component c, String label) {
        if (!(c instanceof Container))
            return null;
        Component[] cs = ((Container) c).getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] instanceof JLabel
                && label.equals(((JLabel) cs[i]).getText())) {
                int next = (cs[i + 1] instanceof JButton) ? i + 2 : i + 1;
                return (JComponent) cs[next];
            }
            JComponent found = input(cs[i], label);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Waits for a shown window holding a component of the given type, and
     * for the window's own show events (an option pane clears its value on
     * them).
     */
    static <T> T shown(final Class<T> type) throws Exception {
        final Object[] found = new Object[2];
        for (int i = 0; i < 200 && found[0] == null; i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    Window[] ws = Window.getWindows();
                    for (int j = 0; j < ws.length && found[0] == null; j++)
                        if (ws[j].isShowing()) {
                            found[1] = ws[j];
                            found[0] = find(ws[j], type);
                        }
                }
            });
        }
        if (found[0] == null)
            throw new AssertionError("no window with a " + type.getName());
        for (int i = 0; i < 40 && !((Window) found[1]).isFocused(); i++)
            Thread.sleep(50);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        return type.cast(found[0]);
    }
}
