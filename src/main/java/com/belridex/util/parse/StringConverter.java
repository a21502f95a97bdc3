package com.belridex.util.parse;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Provides some helper functions to convert string data to objects.
 */
public class StringConverter
{
    private static final int NAME = 0;
    private static final int CODE = 1;
    private static final int CLASS = 2;
    private static final int WRAPPER = 3;
    private static Object[][] _typeMap = new Object[][]
    {
        {"boolean", "Z", boolean.class, StringConverter.booleanClass == null ? StringConverter.booleanClass = classForName("java.lang.Boolean") : StringConverter.booleanClass},
        {"char", "C", char.class, StringConverter.characterClass == null ? StringConverter.characterClass = classForName("java.lang.Character") : StringConverter.characterClass},
        {"int", "I", int.class, StringConverter.integerClass == null ? StringConverter.integerClass = classForName("java.lang.Integer") : StringConverter.integerClass},
        {"long", "J", long.class, StringConverter.longClass == null ? StringConverter.longClass = classForName("java.lang.Long") : StringConverter.longClass},
        {"double", "D", double.class, StringConverter.doubleClass == null ? StringConverter.doubleClass = classForName("java.lang.Double") : StringConverter.doubleClass},
        {"float", "F", float.class, StringConverter.floatClass == null ? StringConverter.floatClass = classForName("java.lang.Float") : StringConverter.floatClass},
        {"short", "S", short.class, StringConverter.shortClass == null ? StringConverter.shortClass = classForName("java.lang.Short") : StringConverter.shortClass},
        {"byte", "B", byte.class, StringConverter.byteClass == null ? StringConverter.byteClass = classForName("java.lang.Byte") : StringConverter.byteClass},

        {"Boolean", null, StringConverter.booleanClass == null ? StringConverter.booleanClass = classForName("java.lang.Boolean") : StringConverter.booleanClass, StringConverter.booleanClass == null ? StringConverter.booleanClass = classForName("java.lang.Boolean") : StringConverter.booleanClass},
        {"Character", null, StringConverter.characterClass == null ? StringConverter.characterClass = classForName("java.lang.Character") : StringConverter.characterClass, StringConverter.characterClass == null ? StringConverter.characterClass = classForName("java.lang.Character") : StringConverter.characterClass},
        {"Integer", null, StringConverter.integerClass == null ? StringConverter.integerClass = classForName("java.lang.Integer") : StringConverter.integerClass, StringConverter.integerClass == null ? StringConverter.integerClass = classForName("java.lang.Integer") : StringConverter.integerClass},
        {"Long", null, StringConverter.longClass == null ? StringConverter.longClass = classForName("java.lang.Long") : StringConverter.longClass, StringConverter.longClass == null ? StringConverter.longClass = classForName("java.lang.Long") : StringConverter.longClass},
        {"Double", null, StringConverter.doubleClass == null ? StringConverter.doubleClass = classForName("java.lang.Double") : StringConverter.doubleClass, StringConverter.doubleClass == null ? StringConverter.doubleClass = classForName("java.lang.Double") : StringConverter.doubleClass},
        {"Float", null, StringConverter.floatClass == null ? StringConverter.floatClass = classForName("java.lang.Float") : StringConverter.floatClass, StringConverter.floatClass == null ? StringConverter.floatClass = classForName("java.lang.Float") : StringConverter.floatClass},
        {"Short", null, StringConverter.shortClass == null ? StringConverter.shortClass = classForName("java.lang.Short") : StringConverter.shortClass, StringConverter.shortClass == null ? StringConverter.shortClass = classForName("java.lang.Short") : StringConverter.shortClass},
        {"Byte", null, StringConverter.byteClass == null ? StringConverter.byteClass = classForName("java.lang.Byte") : StringConverter.byteClass, StringConverter.byteClass == null ? StringConverter.byteClass = classForName("java.lang.Byte") : StringConverter.byteClass},
        {"String", null, StringConverter.stringClass == null ? StringConverter.stringClass = classForName("java.lang.String") : StringConverter.stringClass, StringConverter.stringClass == null ? StringConverter.stringClass = classForName("java.lang.String") : StringConverter.stringClass},
    };
    static Class booleanClass;
    static Class characterClass;
    static Class integerClass;
    static Class longClass;
    static Class doubleClass;
    static Class floatClass;
    static Class shortClass;
    static Class byteClass;
    static Class stringClass;
    static Class classClass;

    /**
     * Converts a string name into a class. The string will
     * either be a primitive name or fully-qualified class name.
     * If the string is a fully-qualified name, the class is loaded
     * with the current thread's context class loader.
     */
    public static Class getClass(String name, boolean isWrapperTypeDesired)
    {
        if (name == null || name.length() == 0)
            throw new ParseException(name);

        // convert to class name
        String arrayTags = "";

        while (name.endsWith("[]")) {
            arrayTags = arrayTags + "[";
            name = name.substring(0, name.length() - 2);
        }

        Class type = null;
        Class wrapperType = null;
        String classCode = null;

        for (int i = 0; i < _typeMap.length; i++) {
            if (name.equals(_typeMap[i][NAME])) {
                classCode = (String) _typeMap[i][CODE];
                type = (Class) _typeMap[i][CLASS];
                wrapperType = (Class) _typeMap[i][WRAPPER];
                break;
            }
        }

        if (classCode == null && type == null)
            classCode = "L" + name + ";";
        else if (classCode == null)
            classCode = "L" + type.getName() + ";";

        // load class
        try {
            if (arrayTags.length() > 0) {
                if (isWrapperTypeDesired && wrapperType != null)
                    return Class.forName(arrayTags + "L" + wrapperType.getName() + ";", true,
                        Thread.currentThread().getContextClassLoader());
                else
                    return Class.forName(arrayTags + classCode, true,
                        Thread.currentThread().getContextClassLoader());
            }
            else {
                if (isWrapperTypeDesired && wrapperType != null)
                    return wrapperType;
                else if (type != null)
                    return type;
                else
                    return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
            }
        }
        catch (ClassNotFoundException cnfe) {
            throw new ParseException(cnfe);
        }
        catch (NoClassDefFoundError ncdfe) {
            throw new ParseException(ncdfe);
        }
    }

    /**
     * Creates an instance for the string value. The target instance
     * class may be primitives, primitive wrappers, Strings, Classes,
     * or any object of this type.
     *
     * @param value the string representation of the object to create
     * @param clazz the instance type to create
     * @throws ParseException if the string could not be converted to that type
     */
    public static Object getInstance(String value, Class clazz)
    {
        if (clazz == null)
            throw new ParseException(value + " -> " + clazz);

        // convert to wrapper instance so we can use ctor
        for (int i = 0; i < _typeMap.length; i++) {
            if (_typeMap[i][CLASS].equals(clazz)) {
                clazz = (Class) _typeMap[i][WRAPPER];
                break;
            }
        }

        try {
            if (clazz.equals(classClass == null ? classClass = classForName("java.lang.Class") : classClass))
                return getClass(value, false);
            else if (clazz.equals(characterClass == null ? characterClass = classForName("java.lang.Character") : characterClass) &&
                value != null && value.length() == 1)
                return new Character(value.charAt(0));
            else {
                Constructor cons = clazz.getConstructor(new Class[]{
                    stringClass == null ? stringClass = classForName("java.lang.String") : stringClass});

                return cons.newInstance(new Object[]{value});
            }
        }
        catch (Throwable t) {
            throw new ParseException(t);
        }
    }

    /**
     * Converts the string into a boolean primitive.
     */
    public static boolean getBooleanInstance(String val)
    {
        return Boolean.valueOf(val).booleanValue();
    }

    /**
     * Converts the string into an int primitive.
     *
     * @throws ParseException if the string could not be converted to an int
     */
    public static int getIntInstance(String val)
    {
        try {
            return Integer.parseInt(val);
        }
        catch (NumberFormatException nfe) {
            throw new ParseException(nfe);
        }
    }

    /**
     * Converts the string into an long primitive.
     *
     * @throws ParseException if the string could not be converted to a long
     */
    public static long getLongInstance(String val)
    {
        try {
            return Long.parseLong(val);
        }
        catch (NumberFormatException nfe) {
            throw new ParseException(nfe);
        }
    }

    /**
     * Converts the string into an double primitive.
     *
     * @throws ParseException if the string could not be converted to a double
     */
    public static double getDoubleInstance(String val)
    {
        try {
            return Double.parseDouble(val);
        }
        catch (NumberFormatException nfe) {
            throw new ParseException(nfe);
        }
    }

    /**
     * Creates an array instance of the specified type
     * from the string data. The string data should be delimited
     * to separate each element.
     *
     * @throws ParseException if unable to convert string value to array instance
     */
    public static Object getInstanceArray(String value, Class type)
    {
        return getInstanceArray(parseAsArray(value), type);
    }

    /**
     * Creates an array instance of the specified type
     * from the string array data.
     *
     * @throws ParseException if unable to convert string value to array instance
     */
    public static Object getInstanceArray(String[] values, Class type)
    {
        if (values == null)
            return Array.newInstance(type, 0);

        Object array = Array.newInstance(type, values.length);

        for (int i = 0; i < values.length; i++)
            Array.set(array, i, getInstance(values[i], type));

        return array;
    }

    /**
     * Creates an array instance of the specified type
     * from the string list data.
     *
     * @throws ParseException if unable to convert string value to array instance
     */
    public static Object getInstanceArray(Collection values, Class type)
    {
        return getInstanceArray((String[]) values.toArray(new String[values.size()]), type);
    }

    /**
     * Creates a list instance of the specified type.
     * The string data should be delimited
     * to separate each element.
     *
     * @throws ParseException if unable to convert string value to array instance
     */
    public static List getInstanceList(String value, Class type)
    {
        return getInstanceList(parseAsList(value), type);
    }

    /**
     * Creates a list instance of the specified type from the string value array.
     *
     * @throws ParseException if unable to convert string value to array instance
     */
    public static List getInstanceList(String[] values, Class type)
    {
        return getInstanceList(Arrays.asList(values), type);
    }

    /**
     * Creates a list instance of the specified type from the string values.
     *
     * @throws ParseException if unable to convert string value to array instance
     */
    public static List getInstanceList(Collection values, Class type)
    {
        if (values == null)
            return new ArrayList(0);

        List list = new ArrayList(values.size());

        for (Iterator i = values.iterator(); i.hasNext();)
            list.add(getInstance((String) i.next(), type));
            
        return list;
    }

    /**
     * Parses the given string value and returns a list of String values.
     * This uses the standard delimiters (colon, semi-colon, comma, space,
     * tab, newline).
     */
    public static List parseAsList(String value)
    {
        return parseAsList(value, ":;, \t\n");
    }

    /**
     * Parses the given string value and returns a list of String values
     * using the given delimiters.
     */
    public static List parseAsList(String value, String delimiters)
    {
        if (value == null)
            return new ArrayList(0);

        StringTokenizer toke = new StringTokenizer(value, delimiters);
        List values = new ArrayList(toke.countTokens());

        while (toke.hasMoreTokens())
            values.add(toke.nextToken());

        return values;
    }

    /**
     * Parses the given string value and returns a String array.
     * This uses the standard delimiters (colon, semi-colon, comma, space,
     * tab, newline).
     */
    public static String[] parseAsArray(String value)
    {
        return parseAsArray(value, ":;, \t\n");
    }

    /**
     * Parses the given string value and returns a String array
     * using the given delimiters.
     */
    public static String[] parseAsArray(String value, String delimiters)
    {
        if (value == null)
            return new String[0];

        StringTokenizer toke = new StringTokenizer(value, delimiters);
        String[] values = new String[toke.countTokens()];

        for (int i = 0; i < values.length; i++)
            values[i] = toke.nextToken();

        return values;
    }
    
    // loads the named class, turning a missing class into an error
    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
