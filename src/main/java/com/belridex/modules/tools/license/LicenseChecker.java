package com.belridex.modules.tools.license;

import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.jdo.JDOFatalInternalException;

/**
 * Utility responsible for checking whether a license key
 * is valid, invalid, or corrupt.
 *
 */
public class LicenseChecker {
    /**
     * Return true if the given <code>key</code> is valid for the
     * specified product and major.minor version.
     *
     * @param productName the product name that the key must support
     * @param major the major version number that the key must support
     * @param minor the minor version number that the key must support
     * @return <code>true</code> if valid, <code>false</code> if not
     * @exception CorruptKeyException if the key can not be read
     */
    public static boolean isValid(String key, String productName, int major, int minor, PrintStream out) {
        try {
            return isValidSafe(key, productName, major, minor, out);
        }
        catch (NullPointerException npe) {
            throw CorruptKeyException.newCorruptKeyException(key, "No license key found", npe);
        }
        catch (RuntimeException re) {
            throw CorruptKeyException.newCorruptKeyException(key, re.toString(), re);
        }
    }

    private static boolean isValidSafe(String key, String productName, int major, int minor,
            PrintStream out) {
        key = stripSeparators(key.trim());
        if (key.length() == 0)
            throw new NullPointerException();
        String part1 = key.substring(0, 10);
        String part2 = key.substring(10);

        // The product name is stored as a hash code at the end of the
        // second part of the key.
        String hashCode = Integer.toHexString(productName.hashCode());
        boolean hashPassed = part2.endsWith(hashCode);
        boolean isValid = hashPassed;

        String dateString = part2.substring(0, part2.length() - hashCode.length());
        Date date = null;
        try {
            long dateLong = Long.parseLong(dateString, 16);
            date = new Date(dateLong);
        }
        catch (NumberFormatException nfe) {
            isValid = false;
        }

        boolean alwaysValid = false;
        if (date.before(new Date())) {
            // a past date is only valid if it is one of two special dates
            // that mark a key as never expiring
            TimeZone tz = TimeZone.getTimeZone("GMT-05");
            Calendar cal = Calendar.getInstance(tz);
            cal.setTime(date);
            alwaysValid = compareTo(cal, 1976, 8, 12) || compareTo(cal, 1974, 11, 21);
            isValid = isValid && alwaysValid;
        }

        int keyMajor = -1;
        int keyMinor = -1;
        boolean allowPrev = false;

        try {
            String decodedString = decode(part1);
            String majorString = decodedString.substring(0, decodedString.indexOf('.'));
            String minorString =
                decodedString.substring(decodedString.indexOf('.') + 1,
                    decodedString.indexOf(':'));
            String allowPrevString = decodedString.substring(decodedString.indexOf(':') + 1);

            keyMajor = Integer.parseInt(majorString);
            keyMinor = Integer.parseInt(minorString);
            allowPrev = allowPrevString.equals("1");

            if (allowPrev)
                isValid = isValid && keyMajor >= major && keyMinor >= minor;
            else
                isValid = isValid && keyMajor == major && keyMinor == minor;
        } catch (Throwable t) {
            // a malformed version part makes the key invalid
            isValid = false;
        }

        if (out != null) {
            out.print("Product hashcode ");
            out.print(hashPassed ? "passed" : "failed");
            out.println(" for product name '" + productName + "'");

            out.print("Key is valid for version " + keyMajor + "." + keyMinor + ".x");
            out.println(allowPrev ? " and below" : " only");

            if (alwaysValid) {
                out.println("Key is valid forever");
            }
            else {
                out.println("Key is valid until " + date);
            }
        }

        return isValid;
    }

    /**
     * Throws a corrupt or invalid exception, with detailed message.
     */
    public static JDOFatalInternalException invalidLicense(String key, String reason) {
        throw CorruptKeyException.newCorruptKeyException(key, reason, null);
    }

    private static boolean compareTo(Calendar cal, int year, int month, int day) {
        return (cal.get(Calendar.YEAR) == year)
            && (cal.get(Calendar.MONTH) == month)
            && (cal.get(Calendar.DAY_OF_MONTH) == day);
    }

    /**
     * Decode the argument from pairs of hex digits into a string.
     */
    private static String decode(String in) {
        char[] chars = in.toCharArray();
        byte[] bytes = new byte[chars.length / 2];
        for (int i = 0; i < chars.length; i += 2) {
            String charStr = String.valueOf(chars[i]) + String.valueOf(chars[i + 1]);
            bytes[i / 2] = Byte.parseByte(charStr, 16);
        }
        return new String(bytes);
    }

    /**
     * Utility to strip any "-" characters out of the input string.
     */
    static String stripSeparators(String in) {
        StringTokenizer tok = new StringTokenizer(in, "-");
        StringBuffer buf = new StringBuffer(in.length());
        while (tok.hasMoreTokens())
            buf.append(tok.nextToken());
        return buf.toString();
    }
}
