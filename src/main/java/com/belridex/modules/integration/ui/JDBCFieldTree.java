/*
 * Shows a database's tables and their columns as a lazily loaded Swing tree inside an OK/Cancel
 * dialog and returns the text of the chosen node. Trees are cached per configuration object, so
 * asking again with an equal configuration reuses a tree and any nodes it has already loaded. The
 * root asks JDBCDialog for table metadata the first time its children are needed, each table node
 * asks for its columns when first expanded, and column nodes turn their metadata into HTML
 * tooltips. Both lookups pass the tree's model as the dialog key, so a tree's queries share one
 * connection dialog.
 */
package com.belridex.modules.integration.ui;

import com.belridex.kodo.conf.Configuration;
import com.belridex.kodo.impl.jdbc.JDBCConfiguration;
import com.belridex.kodo.impl.jdbc.JDBCSimpleConfiguration;

import java.awt.Component;
import java.awt.Frame;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import serp.util.Localizer;

/**
 * Gui tree view of JDBC field description data.
 */
public final class JDBCFieldTree
    extends JTree
{
    /**
     * Loaded from resources next to this class; package-visible so the renderer can use them.
     */
    static final Icon TABLE_ICON;
    static final Icon COLUMN_ICON;
    private static final Icon KODO_ICON;
    /**
     * Trees keyed by configuration, compared through the configuration's equals and hashCode.
     */
    private static final Map treeMap = new WeakHashMap();

    static
    {
        TABLE_ICON = new ImageIcon(JDBCFieldTree.class.getResource("table.gif"));
        COLUMN_ICON = new ImageIcon(JDBCFieldTree.class.getResource("column.gif"));
        KODO_ICON = new ImageIcon(JDBCFieldTree.class.getResource("kodo.gif"));
    }

    private static final Localizer _loc = Localizer.forPackage
        (JDBCFieldTree.class);

    private final JDBCConfiguration config;

    /**
     * Displays a modal window for choosing a table or field and returns
     * the name of the selection.
     */
    public static synchronized String getField(Component frame,
                                               Configuration config) throws SQLException
    {
        // The synchronized method makes lookup, creation and the dialog run one caller at a time.
        JDBCFieldTree tree = (JDBCFieldTree) treeMap.get(config);
        if (tree == null)
        {
            treeMap.put(config, tree = new JDBCFieldTree(config));
        }

        // Cancel or closing the dialog gives null; OK gives a table name, a column name, or ""
        // when the root is selected.
        if (JOptionPane.showConfirmDialog(frame,
            new javax.swing.JScrollPane(tree),
            _loc.get("jdbc-fieldtree-dialog-title"), JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE, KODO_ICON) != JOptionPane.OK_OPTION)
            return null;
        return tree.getSelectedString();
    }

    private Frame findOwningFrame()
    {
        Component cur = this;
        Component prev = null;
        // Walks up the parent chain to the first Frame; the prev check stops a component that is
        // its own parent, and null means no Frame was found.
        while (cur != null && !(cur instanceof Frame) && cur != prev)
        {
            prev = cur;
            cur = cur.getParent();
        }
        if (cur != null && cur instanceof Frame)
            return (Frame) cur;
        return null;
    }

    public JDBCFieldTree(Configuration config) throws SQLException
    {
        // Any other Configuration type leaves config null, and that null is passed as is to
        // JDBCDialog's metadata calls.
        if (config instanceof JDBCConfiguration)
            this.config = (JDBCConfiguration) config;
        else
            this.config = null;

        // Building the model does not query the database; the root loads its tables only when
        // first asked for children.
        setModel(new JDBCFieldTreeModel(this));
        // JTree shows per-node tooltips only after registering with the tooltip manager.
        ToolTipManager.sharedInstance().registerComponent(this);
        setCellRenderer(new DefaultTreeCellRenderer()
        {
            // Columns are the only leaves, so they get the column icon; tables and the root always
            // get the table icon.
            public final Icon getLeafIcon() { return COLUMN_ICON; }
            public final Icon getOpenIcon() { return TABLE_ICON; }
            public final Icon getClosedIcon() { return TABLE_ICON; }

            public Component getTreeCellRendererComponent(JTree tree,
                Object value, boolean sel, boolean expanded, boolean leaf, int row,
                boolean hasFocus)
            {
                Component c = super.getTreeCellRendererComponent(tree, value,
                    sel, expanded, leaf, row, hasFocus);
                // The tooltip is set on every render because the renderer component is reused
                // across rows; nodes other than columns give "".
                if (value instanceof JDBCFieldTreeModel.JDBCTreeNode
                    && c instanceof JComponent)
                {
                    ((JComponent) c).setToolTipText
                        (((JDBCFieldTreeModel.JDBCTreeNode)
                            value).getTooltip());
                }
                return c;
            }
        });
    }

    public String getSelectedString()
    {
        TreePath tp = getSelectionPath();
        if (tp == null)
            return null;
        Object last = tp.getLastPathComponent();
        if (last == null)
            return null;
        return last.toString();
    }

    public static void main(String[] args) throws Exception
    {
        JFrame frame = new JFrame();
        frame.setSize(800, 600);
        System.out.println(getField(frame, new JDBCSimpleConfiguration()));
        System.out.println(getField(frame, new JDBCSimpleConfiguration()));
    }

    static class JDBCFieldTreeModel
        extends DefaultTreeModel
    {
        /**
         * Inner node classes use this to pass the model itself as JDBCDialog's key, since this
         * inside them means the node.
         */
        JDBCFieldTreeModel self;
        private final JDBCFieldTree tree;

        public JDBCFieldTreeModel(JDBCFieldTree tree) throws SQLException
        {
            // The superclass needs a root at construction; the TableList replaces this
            // placeholder.
            super(new DefaultMutableTreeNode());
            this.tree = tree;

            self = this;

            setRoot(new TableList());
        }

        /**
         * A lazily populated tree node: the root lists the tables, each
         * table lists its columns, and each column's metadata forms its
         * tooltip.
         */
        public abstract class JDBCTreeNode
            implements TreeNode
        {
            /**
             * Null until first accessed, then cached, including the empty array left after an
             * error.
             */
            private JDBCTreeNode[] children = null;
            private JDBCTreeNode parent;

            protected abstract JDBCTreeNode[] getChildNodes()
                throws SQLException;

            public JDBCTreeNode(JDBCTreeNode parent)
            {
                this.parent = parent;
            }

            public String getTooltip()
            {
                return "";
            }

            public final TreeNode getParent()
            {
                return parent;
            }

            private final JDBCTreeNode[] getChildren()
            {
                // A SQLException is printed and the node is treated as childless; it is not
                // retried on later calls.
                if (children == null)
                {
                    try
                    {
                        children = getChildNodes();
                    }
                    catch (SQLException e)
                    {
                        e.printStackTrace();
                        children = new JDBCTreeNode[0];
                    }
                }
                return children;
            }

            public final Enumeration children()
            {
                return new Vector(Arrays.asList(getChildren())).elements();
            }

            public final boolean getAllowsChildren()
            {
                return true;
            }

            public final TreeNode getChildAt(int index)
            {
                return getChildren()[index];
            }

            public final int getChildCount()
            {
                return getChildren().length;
            }

            public final int getIndex(TreeNode node)
            {
                JDBCTreeNode[] c = getChildren();
                for (int i = 0; i < c.length; i++)
                    if (c[i].equals(node))
                        return i;
                return -1;
            }

            /**
             * Only FieldObject returns true, so tables show an expand handle before their columns
             * are loaded.
             */
            public boolean isLeaf() { return false; }
        }

        private class TableList
            extends JDBCTreeNode
        {
            private TableObject[] tables;

            public TableList() throws SQLException
            {
                super(null);
            }

            public JDBCTreeNode[] getChildNodes() throws SQLException
            {
                if (tables == null)
                {
                    // The first expansion of the root triggers this query, which may show the
                    // connection dialog.
                    Map t = JDBCDialog.getTables(tree.findOwningFrame(),
                        self, tree.config);
                    tables = new TableObject[t.size()];
                    int index = 0;
                    // getTables returns a TreeMap, so children appear in sorted name order; index
                    // advances in the loop header.
                    for (Iterator i = t.keySet().iterator(); i.hasNext(); index++)
                    {
                        String key = (String) i.next();
                        tables[index] = new FieldList(this, key, (Map) t.get(key));
                    }
                }
                return tables;
            }

            /**
             * The root shows no text, which is why selecting it returns "".
             */
            public String toString() { return ""; }
        }

        private abstract class TableObject
            extends JDBCTreeNode
        {
            /**
             * Keeps the table name for display and for the column query, and the table-listing row
             * as metadata.
             */
            String tableName;
            Map metaData;

            public TableObject(TableList parent, String tableName, Map meta)
            {
                super(parent);
                this.tableName = tableName;
                this.metaData = meta;
            }

            public String toString()
            {
                return tableName;
            }
        }

        private class FieldList
            extends TableObject
        {
            private FieldObject[] fields;

            public FieldList(TableList parent, String tableName, Map metaData)
            {
                super(parent, tableName, metaData);
            }

            public JDBCTreeNode[] getChildNodes() throws SQLException
            {
                if (fields != null)
                    return fields;

                // Columns are fetched only for this table, on its first expansion.
                Map fieldMap = JDBCDialog.getFields(tree.findOwningFrame(),
                    self, tree.config, tableName);
                fields = new FieldObject[fieldMap.size()];
                int index = 0;
                for (Iterator i = fieldMap.keySet().iterator(); i.hasNext(); index++)
                {
                    String key = (String) i.next();
                    // Each column keeps its own metadata map, which later becomes its tooltip.
                    fields[index] = new FieldObject(this, key, (Map) fieldMap.get(key));
                }
                return fields;
            }
        }

        private class FieldObject
            extends JDBCTreeNode
        {
            protected String fieldName;
            private Map metaData;
            private String tip;

            public FieldObject(FieldList parent, String fieldName, Map meta)
            {
                super(parent);
                this.fieldName = fieldName;
                metaData = meta;
            }

            public JDBCTreeNode[] getChildNodes() throws SQLException
            {
                return new JDBCTreeNode[0];
            }

            public final String getTooltip()
            {
                if (tip != null)
                    return tip;
                // Empty metadata caches "" so no tooltip appears.
                if (metaData.size() == 0)
                    return (tip = "");

                // A map {COLUMN_NAME=ID, TYPE_NAME=INT} gives "<html>COLUMN_NAME: ID<br>TYPE_NAME:
                // INT<br></html>", built once and cached in tip.
                StringBuffer buff = new StringBuffer("<html>");
                for (Iterator i = metaData.entrySet().iterator(); i.hasNext();)
                {
                    Map.Entry next = (Map.Entry) i.next();
                    buff.append(next.getKey()).append(": ").
                        append(next.getValue()).append("<br>");
                }
                buff.append("</html>");
                tip = buff.toString();
                return tip;
            }

            public final String toString()
            {
                return fieldName;
            }

            /**
             * Columns never expand, so they show no expand handle.
             */
            public boolean isLeaf() { return true; }
        }
    }
}
