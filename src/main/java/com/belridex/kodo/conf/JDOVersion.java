package com.belridex.kodo.conf;

import com.belridex.modules.tools.license.LicenseChecker;

/**
 * The product name and version of this build, and the check of a
 * license key against them.
 *
 */
public class JDOVersion
{
    public static final String PRODUCT_NAME = "Kodo JDO";
    public static final int MAJOR_RELEASE = 1;
    public static final int MINOR_RELEASE = 0;

    /**
     * Check the given license key against this product and version.
     *
     * @param throwInvalid whether a key that is not valid throws
     * @param key the license key
     * @return <code>true</code> if the key is valid
     */
    public static boolean checkValid(boolean throwInvalid, String key) {
        boolean valid = LicenseChecker.isValid(key, PRODUCT_NAME,
            MAJOR_RELEASE, MINOR_RELEASE, null);
        if (!valid && throwInvalid)
            throw LicenseChecker.invalidLicense(key,
                "Key is not valid for this product or version");
        return valid;
    }

    public String toString() {
        return PRODUCT_NAME + " " + MAJOR_RELEASE + "." + MINOR_RELEASE;
    }
}
