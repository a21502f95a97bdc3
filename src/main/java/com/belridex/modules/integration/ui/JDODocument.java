/*
 * Keeps the JDO metadata of one class of one package in a DOM tree, and reads and writes its class
 * attributes, field attributes and kodo extension values as strings. Every accessor goes through
 * getElement, getField, getFieldChild, getAttribute or getExtension. These find the node along
 * jdo/package/class and below, and create it with an empty value when it is absent, so even a
 * getter can grow the tree. An empty string marks a value as unset: writeNode leaves out empty
 * attributes, extensions with an empty value, and collection, map or array elements with nothing
 * set.
 */
package com.belridex.modules.integration.ui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <P>Bridges the gap between the in-memory JDOXML document and the
 * XML document itself.  This is based upon the JDO metadata dtd.
 *
 * <P>It has dependencies on JAXP.</P>
 */
public class JDODocument
    implements ClassFieldProvider
{
    /**
     * The DOM document this class references.
     */
    private final Document document;

    /**
     * Starts a new metadata document rather than reading one; init adds the jdo and package
     * elements, so the tree has a document element before any accessor or writeNode runs.
     */
    public JDODocument()
        throws ParserConfigurationException
    {
        document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        init();
    }

    /**
     * <P>Reads a JDO metadata document from the given stream.  A DOCTYPE
     * is not fetched, and whitespace between elements and comments are
     * dropped.</P>
     */
    public JDODocument(InputStream in)
        throws ParserConfigurationException, SAXException, IOException
    {
        // Comments are dropped at parse time, so they never appear as children in the scans below
        // or in the output. The factory's element-content whitespace option works only with a
        // validating parse against the DTD, so whitespace is removed by dropWhitespace after
        // parsing instead.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setIgnoringComments(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Every external entity, including the DTD named by a DOCTYPE, resolves to an empty
        // stream, so the parse reads nothing else for it; attribute defaults declared in that DTD
        // are therefore not added to the tree.
        builder.setEntityResolver(new EntityResolver()
        {
            public InputSource resolveEntity(String publicId, String systemId)
            {
                return new InputSource(new ByteArrayInputStream(new byte[0]));
            }
        });
        document = builder.parse(in);
        dropWhitespace(document);
    }

    /** <p>Removes the whitespace-only text below the given node.</p> */
    private void dropWhitespace(Node node)
    {
        // The NodeList is live and shrinks on each removal, so the loop counts down. With children
        // [whitespace, class, whitespace] it removes index 2, visits index 1, then removes index 0
        // without skipping any node; counting up would skip the node after each removed one.
        NodeList nl = node.getChildNodes();
        for (int i = nl.getLength() - 1; i >= 0; i--)
        {
            Node child = nl.item(i);
            // Only text that trims to nothing is removed; elements and text with content are
            // recursed into, and text has no children, so that recursion ends at once.
            if (child.getNodeType() == Node.TEXT_NODE
                && child.getNodeValue().trim().length() == 0)
                node.removeChild(child);
            else
                dropWhitespace(child);
        }
    }

    /**
     * <P>Returns the names of the fields of the class in this document.
     */
    public String[] getFieldNames()
    {
        List names = new ArrayList();
        // getElement creates jdo/package/class when they are missing, so asking an empty document
        // for its fields adds an empty class element and returns an empty array.
        NodeList children = getElement("jdo", "package", "class").getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            // Only direct children named field count, in document order. A text node is named
            // #text, so the cast only meets elements; a field without a name attribute gives an
            // empty string, and duplicate names are each returned.
            if ("field".equals(children.item(i).getNodeName()))
                names.add(((Element)children.item(i)).getAttribute("name"));
        }
        return (String[])names.toArray(new String[names.size()]);
    }


    /**
     * Builds a slash-separated path from the attribute up to, but not including, the package
     * element, and names only elements, not field names. Example: the name attribute of a field
     * gives class/field/name/, and the kodo table extension of the class gives
     * class/extension/table/. The package's own name gives name/, because the check at 466 runs
     * after stepping up.
     */
    private String getAttrPath(Attr attr)
    {
        StringBuffer buff = new StringBuffer();

        Node node = attr;
        while(node != null)
        {
            String name = node.getNodeName();
            // An extension's value attribute is named by its key instead: the attribute and its
            // extension element become the single segment extension/<key>, and the walk continues
            // from the extension element.
            if (name.equals("value"))
            {
                Element e = ((Attr)node).getOwnerElement();
                name = "extension/" + e.getAttribute("key");
                node = e;
            }

            buff.insert(0, name+"/");

            // Attributes have no parent node in DOM, so the owner element is the way up; every
            // other node steps to its parent.
            if (node instanceof Attr)
                node = ((Attr)node).getOwnerElement();
            else
                node = node.getParentNode();
            // When no package ancestor is met, the walk runs on to the document itself, whose name
            // #document then heads the path; it stops there, as the document has no parent.
            if (node != null && node.getNodeName().equals("package"))
            {
                break;
            }
        }

        return buff.toString();
    }

    protected String getPublicName(Attr attr)
    {
        // A null attribute gives null rather than a path.
        if (attr == null)
            return null;

        return getAttrPath(attr);

    }
    /**
     * <P>Initializes a skeleton dom structure for this wrapper to
     * exist over.
     */
    private void init()
    {
        // packageName creates jdo, package and an empty name attribute; the package name stays
        // unset, and so unprinted, until setPackageName.
        packageName().setValue("");
    }

    /**
     * <p>Gets or create an element with the passed name and parent.</p>
     *
     * <p>This does not take into account the index of a piece; the
     * first matching child element is returned.</p>
     *
     * <P>This will create the element if it doesn't already exist.</P>
     */
    private Element getOrCreateElement(Node parent, String name)
    {
        // Scans only direct children and returns the first element with that name, so a later
        // sibling with the same name is never reached; a missing element is appended at the end.
        // Under the document this returns the existing jdo root instead of appending a second
        // document element, which DOM does not allow.
        NodeList nl = parent.getChildNodes();
        for(int i = 0; nl != null && i < nl.getLength(); i++)
        {
            Node nd = nl.item(i);

            if (nd instanceof Element &&
                name.equals(((Element)nd).getNodeName()))
            {
                return (Element)nd;
            }
        }

        Element e = document.createElement(name);
        return (Element)parent.appendChild(e);
    }


    /**
     * <P>finds or creates an element based on the passed nodeHierarchy.
     */
    private Element getElement(String[] hierarchy)
    {
        // Starts at the document and goes down one name per level, creating what is missing, so
        // {"jdo","package","class"} on a new document creates and returns the class element; the
        // cast holds because every step returns an Element.
        Node element = document;
        for (int i=0; i<hierarchy.length; i++)
        {
            element = getOrCreateElement(element, hierarchy[i]);
        }

        return (Element)element;
    }

    /**
     * <P>finds or creates an element based on the passed node.
     */
    private Element getElement(String n1, String n2)
    {
        return getElement(new String[] {n1,n2});
    }

    /** <p>finds or creates an element based on the passed node.</p> */
    private Element getElement(String n1, String n2, String n3)
    {
        return getElement(new String[] {n1,n2,n3});
    }

    /** <p>finds or creates an element based on the passed node.</p> */
    private Element getElement(String n1, String n2, String n3, String n4)
    {
        return getElement(new String[] {n1,n2,n3,n4});
    }

    /**
     * A missing attribute is added with an empty value, so the returned Attr is never null and
     * setValue on it writes straight into the element. writeNode skips empty attributes, so one
     * created only by a getter does not appear in the output.
     */
    private Attr getAttribute(Element e, String attr)
    {
        if (!e.hasAttribute(attr))
            e.setAttribute(attr, "");

        return e.getAttributeNode(attr);
    }

    /**
     * <P>extension is for specific extension values.
     */
    private Attr getExtension(Element classElement, String extension)
    {
        Element ext = null;
        NodeList children = classElement.getChildNodes();
        // There is no break: when several kodo extensions share the key, the last one is used,
        // unlike getOrCreateElement, which takes the first. Extensions of other vendors with the
        // same key are passed over.
        for(int i = 0; children != null && i < children.getLength(); i++)
        {
            Node child = children.item(i);
            if ("extension".equals(child.getNodeName()) &&
                child instanceof Element &&
                extension.equals(((Element)child).getAttribute("key")) &&
                "kodo".equals(((Element)child).getAttribute("vendor-name")))
            {
                ext = (Element)child;
            }
        }

        // A new extension is appended after the existing children of the class or field element.
        if (ext == null)
        {
            ext = document.createElement("extension");
            classElement.appendChild(ext);
        }

        // Set on found and new elements alike; on a found one they rewrite the values it already
        // has.
        ext.setAttribute("vendor-name", "kodo");
        ext.setAttribute("key", extension);

        // getAttribute returns an empty string for a missing attribute, so a missing and an empty
        // value both lead here, and getAttributeNode below then always finds a node.
        if (ext.getAttribute("value").length() == 0)
        {
            ext.setAttribute("value", "");
        }

        Attr attr = ext.getAttributeNode("value");
        return attr;
    }

    /**
     * <p>finds or creates a <field> element based on the passed field name.</p>
     * <p>Fields are interesting because they can be associated with
     * multiple types of child elements.  They can be a primitive,
     * array, collection or map.  This will only be valid based on the
     * element that is being requested (due to the validation of the
     * xml anyway).</p>
     */
    private Element getField(String field)
    {
        // Looks among the class element's direct children for a field whose name attribute equals
        // the given name. As with extensions, the last match wins; when none matches, a new field
        // is appended, so any field name asked for becomes part of the document.
        Element clazz = getElement("jdo", "package", "class");

        Element fieldEle = null;
        NodeList children = clazz.getChildNodes();
        for(int i = 0; children != null && i < children.getLength(); i++)
        {
            Node child = children.item(i);
            if ("field".equals(child.getNodeName()) && child instanceof Element &&
                field.equals(((Element)child).getAttribute("name")))
            {
                fieldEle = (Element)child;
            }
        }
        if (fieldEle == null)
        {
            fieldEle = document.createElement("field");
            clazz.appendChild(fieldEle);
        }

        fieldEle.setAttribute("name", field);
        return fieldEle;
    }

    /**
     * <p>finds or creates a child element based on the passed field and
     * element names.</p>
     */
    private Element getFieldChild(String field, String element)
    {
        // Returns the first child element of that name under the field, creating the field and the
        // child when absent. Asking for a map attribute therefore adds an empty map element, which
        // writeNode leaves out while it has no children and all of its attributes are empty.
        Element f = getField(field);

        NodeList nl = f.getChildNodes();

        for (int i=0; i<nl.getLength(); i++) 
        {
            if ((nl.item(i) instanceof Element) && nl.item(i).getNodeName().equals(element))
            {
                return (Element)nl.item(i);
            }
        }            

        Element child = (Element)document.createElement(element);
        return (Element)f.appendChild(child);
    }

    /**
     * <P>Outputs the DOM in human readable form.
     */
    public String toString()
    {
        // writeNode flushes the PrintWriter, so the StringWriter holds the whole text when it is
        // read.
        StringWriter writer = new StringWriter();

        writeNode(new PrintWriter(writer));
       
        return writer.toString();
    }


    protected void writeNode(PrintWriter writer)
    {
        writer.println("<?xml version=\"1.0\"?>");
        
        // Printing starts at the jdo element; the document node itself is never passed to the
        // recursive writer.
        writeNode(writer, document.getDocumentElement());
        // Needed when the writer wraps a stream, as in main; without it, buffered text may never
        // reach the stream.
        writer.flush();
    }

    /** <p>Writes a node to the passed writer.</p> */
    private void writeNode(PrintWriter writer, Node node)
    {
        // A document without a document element prints only the header.
        if (node == null)
            return;

        String name = node.getNodeName();

        // An extension with an empty value is left out together with its children. Getters create
        // such extensions, for example classExtPkColumn in main, and they stay out of the output.
        if (name.equals("extension") &&
                node instanceof Element &&
                ((Element)node).getAttribute("value").length() == 0)
        {
            return;
        }

        NamedNodeMap attrs = node.getAttributes();
        NodeList children = node.getChildNodes();

        // a field's collection, map or array element that was only read
        if ((name.equals("collection") || name.equals("map")
            || name.equals("array")) && children.getLength() == 0)
        {
            // Starts as true and stays true only while every attribute value is empty, so an
            // element with no attributes at all is skipped too. Example: getFieldMapKeyType on a
            // new field creates <map key-type=""/>, which is not printed.
            boolean empty = true;
            for(int i = 0; i < attrs.getLength(); i++)
                empty = empty && attrs.item(i).getNodeValue().length() == 0;
            if (empty)
                return;
        }

        // The tag is left open so that the attributes and then either > or /> follow on the same
        // line.
        writer.print(indent(node)+"<"+name);
        // attrs is null for nodes other than elements, hence the check; empty attributes, that is
        // unset values, are omitted.
        for(int i = 0; attrs != null && i < attrs.getLength(); i++)
        {
            Attr attr = (Attr)attrs.item(i);
            if (attr != null && attr.getValue().length() != 0)
               writer.print(" "+attr.getName()+"=\""+attr.getValue()+"\"");
        }

        // i doubles as a child count: > is printed before the first child, and after the loop a
        // nonzero count gives a closing tag while zero closes the tag as />. Children skipped by
        // the checks above still count, so a field whose only child is an unset extension prints
        // as an opening and closing tag with nothing between.
        int i = 0;
        for(; children != null && i < children.getLength(); i++)
        {
            if (i == 0)
                writer.println(">");
            writeNode(writer, children.item(i));
        }

        if(i > 0) 
        {
            writer.println(indent(node)+"</"+name+">");
        }
        else
        {
            writer.println("/>");
        }
    }

    /**
     * <p>Returns the indent value for the DOM structure based on the
     * passed node.</p>
     */
    private String indent(Node node)
    {
        // Counts the ancestors above the node's parent: jdo gets no indent, package four spaces,
        // class eight, a field twelve and an extension under a field sixteen.
        StringBuffer buff = new StringBuffer();
        node = node.getParentNode();
        while(node != null)
        {
            node = node.getParentNode();
            if (node != null)
                buff.append("    ");
        }

        return buff.toString();
    }

    /**
     * <p>Retrieves the attribute object reference from the packageName
     * element.</p>
     */
    protected Attr packageName()
    {
        // Each protected accessor returns the live Attr in the tree, so setValue on it changes the
        // document, and the public get and set pair only wraps it; a getter creates the element
        // and attribute when absent, just as a setter does.
        return getAttribute(getElement("jdo", "package"), "name");
    }

    public void setPackageName(String packageName)
    {
        packageName().setValue(packageName);
    }

    public String getPackageName()
    {
        return packageName().getValue();
    }

    /** <p>Retrieves the attribute object reference.</p> */
    protected Attr className()
    {
        return getAttribute(getElement("jdo", "package", "class"), "name");
    }

    public void setClassName(String className)
    {
        className().setValue(className);
    }

    public String getClassName()
    {
        return className().getValue();
    }

    /** <p>Retrieves the attribute object reference.</p> */
    protected Attr classIdentityType()
    {
        return getAttribute(getElement("jdo", "package", "class"),  "identity-type");
    }

    public void setClassIdentityType(String classIdentityType)
    {
        classIdentityType().setValue(classIdentityType);
    }

    public String getClassIdentityType()
    {
        return classIdentityType().getValue();
    }

    /** <p>Retrieves the attribute object reference.</p> */
    protected Attr classObjectIdClass()
    {
        return getAttribute(getElement("jdo", "package", "class"),"objectid-class");
    }

    public void setClassObjectIdClass(String classObjectIdClass)
    {
        classObjectIdClass().setValue(classObjectIdClass);
    }

    public String getClassObjectIdClass()
    {
        return classObjectIdClass().getValue();
    }

    /** <p>Retrieves the attribute object reference.</p> */
    protected Attr classRequiresExtent()
    {
        return getAttribute(getElement("jdo", "package", "class"),"requires-extent");
    }

    public void setClassRequiresExtent(boolean classRequiresExtent)
    {
        // Booleans are stored as "true" or "false"; both are non-empty, so a boolean once set is
        // always printed, false included.
        classRequiresExtent().setValue(classRequiresExtent+"");
    }

    public boolean getClassRequiresExtent()
    {
        // new Boolean(String) is true only for "true" in any case, so an unset, empty value reads
        // as false.
        return new Boolean(classRequiresExtent().getValue()).booleanValue();
    }

    /** <p>Retrieves the attribute object reference.</p> */
    protected Attr classPersistenceCapableSuperclass()
    {
        return getAttribute(getElement("jdo", "package", "class"),"persistence-capable-superclass");
    }

    public void setClassPersistenceCapableSuperclass(String classPersistenceCapableSuperclass)
    {
        classPersistenceCapableSuperclass().setValue(classPersistenceCapableSuperclass);
    }

    public String getClassPersistenceCapableSuperclass() 
    {
        return classPersistenceCapableSuperclass().getValue();
    }

    /**
     * <P>This is an extension tag (not as per specification).
     */
    protected Attr classExtTableName() 
    {
        // Class extensions are kodo extension elements under the class element, keyed here by
        // table; the accessor returns their value attribute.
        return getExtension(getElement("jdo", "package", "class"), "table");
    }

    public void setClassExtTableName(String classExtTableName)
    {
        classExtTableName().setValue(classExtTableName);
    }

    public String getClassExtTableName() 
    {
        return classExtTableName().getValue();
    }

    /** <p>Retrieves the attribute object reference.</p> */
    protected Attr classExtPkColumn()
    {
        return getExtension(getElement("jdo", "package", "class"), "pk-column");
    }

    public void setClassExtPkColumn(String classExtPkColumn) 
    {
        classExtPkColumn().setValue(classExtPkColumn);
    }

    public String getClassExtPkColumn()
    {
        return classExtPkColumn().getValue();
    }

    /** <p>Retrieves the attribute object reference.</p> */
    protected Attr classExtLockColumn() 
    {
        return getExtension(getElement("jdo", "package", "class"), "lock-column");
    }

    public void setClassExtLockColumn(String classExtLockColumn) 
    {
        classExtLockColumn().setValue(classExtLockColumn);
    }

    public String getClassExtLockColumn()
    {
        return classExtLockColumn().getValue();
    }

    /** <p>Retrieves the attribute object reference.</p> */
    protected Attr classExtClassColumn() 
    {
        return getExtension(getElement("jdo", "package", "class"), "class-column");
    }

    public void setClassExtClassColumn(String classExtClassColumn)
    {
        classExtClassColumn().setValue(classExtClassColumn);
    }

    public String getClassExtClassColumn()
    {
        return classExtClassColumn().getValue();
    }


    /** <p>Retrieves the attribute object reference.</p> */
    protected Attr fieldPersistenceModifier(String field) 
    {
        // Field accessors address the field by name through getField, so naming a field that does
        // not exist yet adds it to the class.
        return getAttribute(getField(field), "persistence-modifier");
    }

    public void setFieldPersistenceModifier(String field,
                                            String fieldPersistenceModifier)
    {
        fieldPersistenceModifier(field).setValue(fieldPersistenceModifier);
    }

    public String getFieldPersistenceModifier(String field)
    {
        return fieldPersistenceModifier(field).getValue();
    }

    /** <p>Retrieves the attribute object reference.</p> */
    protected Attr fieldPrimaryKey(String field)
    {
        return getAttribute(getField(field), "primary-key");
    }

    public void setFieldPrimaryKey(String field, boolean fieldPrimaryKey)
    {
        fieldPrimaryKey(field).setValue(fieldPrimaryKey+"");
    }

    public boolean getFieldPrimaryKey(String field)
    {
        return new Boolean(fieldPrimaryKey(field).getValue()).booleanValue();
    }

    /** <p>Retrieves the attribute object reference.</p> */
    protected Attr fieldNullValue(String field) 
    {
        return getAttribute(getField(field), "null-value");
    }

    public void setFieldNullValue(String field, String fieldNullValue) 
    {
        fieldNullValue(field).setValue(fieldNullValue);
    }

    public String getFieldNullValue(String field) 
    {
        return fieldNullValue(field).getValue();
    }

    /** <p>Retrieves the attribute object reference.</p> */
    protected Attr fieldDefaultFetchGroup(String field) 
    {
        return getAttribute(getField(field), "default-fetch-group");
    }

    public void setFieldDefaultFetchGroup(String field, 
                                          boolean fieldDefaultFetchGroup) 
    {
        fieldDefaultFetchGroup(field).setValue(fieldDefaultFetchGroup+"");
    }

    public boolean getFieldDefaultFetchGroup(String field)
    {
        return new Boolean(fieldDefaultFetchGroup(field).getValue())
            .booleanValue();
    }

    /** <p>Retrieves the attribute object reference.</p> */
    protected Attr fieldEmbedded(String field)
    {
        return getAttribute(getField(field), "embedded");
    }

    public void setFieldEmbedded(String field, boolean fieldEmbedded) 
    {
        fieldEmbedded(field).setValue(fieldEmbedded+"");
    }

    public boolean getFieldEmbedded(String field)
    {
        return new Boolean(fieldEmbedded(field).getValue()).booleanValue();
    }

    /**
     * <P>This is an extension tag (not as per specification).
     */
    protected Attr fieldExtDataColumn(String field) 
    {
        return getExtension(getField(field), "data-column");
    }

    public void setFieldExtDataColumn(String field, String fieldExtDataColumn) 
    {
        fieldExtDataColumn(field).setValue(fieldExtDataColumn);
    }

    public String getFieldExtDataColumn(String field)
    {
        return fieldExtDataColumn(field).getValue();
    }

    /**
     * <P>This is an extension tag (not as per specification).
     */
    protected Attr fieldExtKeyColumn(String field) 
    {
        return getExtension(getField(field), "key-column");
    }

    public void setFieldExtKeyColumn(String field, String fieldExtKeyColumn) 
    {
        fieldExtKeyColumn(field).setValue(fieldExtKeyColumn);
    }

    public String getFieldExtKeyColumn(String field) 
    {
        return fieldExtKeyColumn(field).getValue();
    }

    /**
     * <P>This is an extension tag (not as per specification).
     */
    protected Attr fieldExtInverse(String field) 
    {
        return getExtension(getField(field), "inverse");
    }

    public void setFieldExtInverse(String field, String fieldExtInverse) 
    {
        fieldExtInverse(field).setValue(fieldExtInverse);
    }

    public String getFieldExtInverse(String field) 
    {
        return fieldExtInverse(field).getValue();
    }

    /**
     * <P>This is an extension tag (not as per specification).
     */
    protected Attr fieldExtBlob(String field) 
    {
        return getExtension(getField(field), "blob");
    }

    public void setFieldExtBlob(String field, String fieldExtBlob) 
    {
        fieldExtBlob(field).setValue(fieldExtBlob);
    }

    public String getFieldExtBlob(String field) 
    {
        return fieldExtBlob(field).getValue();
    }

    /**
     * <P>This is an extension tag (not as per specification).
     */
    protected Attr fieldExtColumnLength(String field) 
    {
        return getExtension(getField(field), "column-length");
    }

    public void setFieldExtColumnLength(String field, int fieldExtColumnLength)
    {
        fieldExtColumnLength(field).setValue(fieldExtColumnLength+"");
    }

    public int getFieldExtColumnLength(String field) 
    {
        // Stored as decimal text; Integer.parseInt throws NumberFormatException while the value is
        // unset and empty, or when it holds anything that is not an integer.
        return Integer.parseInt(fieldExtColumnLength(field).getValue());
    }

    /**
     * <P>This is an extension tag (not as per specification).
     */
    protected Attr fieldExtColumnIndex(String field) 
    {
        return getExtension(getField(field), "column-index");
    }

    public void setFieldExtColumnIndex(String field, boolean fieldExtColumnIndex)
    {
        fieldExtColumnIndex(field).setValue(fieldExtColumnIndex+"");
    }

    public boolean getFieldExtColumnIndex(String field)
    {
        return new Boolean(fieldExtColumnIndex(field).getValue())
            .booleanValue();
    }

    /**
     * <P>This is an extension tag (not as per specification).
     */
    protected Attr fieldExtOrdered(String field)
    {
        return getExtension(getField(field), "ordered");
    }

    public void setFieldExtOrdered(String field, boolean fieldExtOrdered)
    {
        fieldExtOrdered(field).setValue(fieldExtOrdered+"");
    }

    public boolean getFieldExtOrdered(String field)
    {
        return new Boolean(fieldExtOrdered(field).getValue()).booleanValue();
    }

    /**
     * <P>This is an extension tag (not as per specification).
     */
    protected Attr fieldExtOrderColumn(String field) 
    {
        return getExtension(getField(field), "order-column");
    }

    public void setFieldExtOrderColumn(String field, String fieldExtOrderColumn)
    {
        fieldExtOrderColumn(field).setValue(fieldExtOrderColumn);
    }

    public String getFieldExtOrderColumn(String field)
    {
        return fieldExtOrderColumn(field).getValue();
    }

    /**
     * <P>This is an extension tag (not as per specification).
     */
    protected Attr fieldExtReadOnly(String field)
    {
        return getExtension(getField(field), "read-only");
    }

    public void setFieldExtReadOnly(String field, boolean fieldExtReadOnly) 
    {
        fieldExtReadOnly(field).setValue(fieldExtReadOnly+"");
    }

    public boolean getFieldExtReadOnly(String field) 
    {
        return new Boolean(fieldExtReadOnly(field).getValue()).booleanValue();
    }

    /**
     * <P>This is an extension tag (not as per specification).
     */
    protected Attr fieldExtTable(String field) 
    {
        return getExtension(getField(field), "table");
    }

    public void setFieldExtTable(String field, String fieldExtTable) 
    {
        fieldExtTable(field).setValue(fieldExtTable);
    }

    public String getFieldExtTable(String field)
    {
        return fieldExtTable(field).getValue();
    }

    /**
     * <P>This is an extension tag (not as per specification).
     */
    protected Attr fieldExtRefColumn(String field)
    {
        return getExtension(getField(field), "ref-column");
    }

    public void setFieldExtRefColumn(String field, String fieldExtRefColumn)
    {
        fieldExtRefColumn(field).setValue(fieldExtRefColumn);
    }

    public String getFieldExtRefColumn(String field)
    {
        return fieldExtRefColumn(field).getValue();
    }

    /**
     * <P>This is an extension tag (not as per specification).
     */
    protected Attr fieldExtKeyColumnIndex(String field)
    {
        return getExtension(getField(field), "key-column-index");
    }

    public void setFieldExtKeyColumnIndex(String field, 
                                          String fieldExtKeyColumnIndex)
    {
        fieldExtKeyColumnIndex(field).setValue(fieldExtKeyColumnIndex);
    }

    public String getFieldExtKeyColumnIndex(String field)
    {
        return fieldExtKeyColumnIndex(field).getValue();
    }

    /**
     * <P>This is an extension tag (not as per specification).
     */
    protected Attr fieldExtKeyColumnLength(String field) 
    {
        return getExtension(getField(field), "key-column-length");
    }

    public void setFieldExtKeyColumnLength(String field, 
                                           int fieldExtKeyColumnLength)
    {
        fieldExtKeyColumnLength(field).setValue(fieldExtKeyColumnLength+"");
    }

    public int getFieldExtKeyColumnLength(String field) 
    {
        return Integer.parseInt(fieldExtKeyColumnLength(field).getValue());
    }

    /** <p>Retrieves the attribute object reference.</p> */
    protected Attr fieldCollectionElementType(String field) 
    {
        // Collection, map and array accessors go one level further down, to the first such child
        // of the field, which getFieldChild creates empty when needed.
        return getAttribute(getFieldChild(field, "collection"), "element-type");
    }

    public void setFieldCollectionElementType(String field, 
                                              String fieldCollectionElementType)
    {
        fieldCollectionElementType(field).setValue(fieldCollectionElementType);
    }

    public String getFieldCollectionElementType(String field) 
    {
        return fieldCollectionElementType(field).getValue();
    }

    /** <p>Retrieves the attribute object reference.</p> */
    protected Attr fieldCollectionEmbeddedElement(String field) 
    {
        return getAttribute(getFieldChild(field, "collection"), "embedded-element");
    }

    public void setFieldCollectionEmbeddedElement(String field,
                                      boolean fieldCollectionEmbeddedElement)
    {
        fieldCollectionEmbeddedElement(field).setValue(fieldCollectionEmbeddedElement+"");
    }

    public boolean getFieldCollectionEmbeddedElement(String field) 
    {
        return new Boolean(fieldCollectionEmbeddedElement(field).getValue()).booleanValue();
    }

    /** <p>Retrieves the attribute object reference.</p> */
    protected Attr fieldMapKeyType(String field)
    {
        return getAttribute(getFieldChild(field, "map"), "key-type");
    }

    public void setFieldMapKeyType(String field, String fieldMapKeyType)
    {
        fieldMapKeyType(field).setValue(fieldMapKeyType);
    }

    public String getFieldMapKeyType(String field)
    {
        return fieldMapKeyType(field).getValue();
    }

    /** <p>Retrieves the attribute object reference.</p> */
    protected Attr fieldMapEmbeddedKey(String field) 
    {
        return getAttribute(getFieldChild(field, "map"), "embedded-key");
    }

    public void setFieldMapEmbeddedKey(String field, boolean fieldMapEmbeddedKey)
    {
        fieldMapEmbeddedKey(field).setValue(fieldMapEmbeddedKey+"");
    }

    public boolean getFieldMapEmbeddedKey(String field) 
    {
        return new Boolean(fieldMapEmbeddedKey(field).getValue()).booleanValue();
    }

    /** <p>Retrieves the attribute object reference.</p> */
    protected Attr fieldMapValueType(String field) 
    {
        return getAttribute(getFieldChild(field, "map"), "value-type");
    }

    public void setFieldMapValueType(String field, String fieldMapValueType)
    {
        fieldMapValueType(field).setValue(fieldMapValueType);
    }

    public String getFieldMapValueType(String field) 
    {
        return fieldMapValueType(field).getValue();
    }

    /** <p>Retrieves the attribute object reference.</p> */
    protected Attr fieldMapEmbeddedValue(String field)
    {
        return getAttribute(getFieldChild(field,"map"),"embedded-value");
    }

    public void setFieldMapEmbeddedValue(String field, 
                                         boolean fieldMapEmbeddedValue)
    {
        fieldMapEmbeddedValue(field).setValue(fieldMapEmbeddedValue+"");
    }

    public boolean getFieldMapEmbeddedValue(String field) 
    {
        return new Boolean(fieldMapEmbeddedValue(field).getValue()).booleanValue();
    }

    /** <p>Retrieves the attribute object reference.</p> */
    protected Attr fieldArrayEmbeddedElement(String field)
    {
        return getAttribute(getFieldChild(field, "array"), "embedded-element");
    }

    public void setFieldArrayEmbeddedElement(String field, String fieldArrayEmbeddedElement)
    {
        fieldArrayEmbeddedElement(field).setValue(fieldArrayEmbeddedElement);
    }

    public String getFieldArrayEmbeddedElement(String field) 
    {
        return fieldArrayEmbeddedElement(field).getValue();
    }

    /**
     * Builds a small document and prints it to standard output: jdo, then package
     * com.belridex.test, then class Foo with superclass Bar. The class holds the table and
     * class-column extensions and the field testField with its data-column extension.
     */
    public static void main(String[] args) throws Exception
    {
        JDODocument dom = new JDODocument();

        dom.packageName().setValue("com.belridex.test");
        dom.className().setValue("Foo");
        dom.classPersistenceCapableSuperclass().setValue("Bar");
        dom.classExtTableName().setValue("MYTABLE");
        dom.classExtClassColumn().setValue("MYCLASSNAME");
        dom.fieldExtDataColumn("testField").setValue("MyFieldTable");
        // Only creates an empty pk-column extension, which writeNode then leaves out of the
        // output.
        dom.classExtPkColumn();

        // writeNode flushes at its end, so all of the text reaches standard output.
        dom.writeNode(new PrintWriter(new OutputStreamWriter(System.out)));
    }    
}
