package com.belridex.kodo.test;

/**
 * Persistent test model: the application identity class of
 * {@link Company}, in the string form <code>name/branch</code>.
 */
public class CompanyId {
    public String name;
    public int branch;

    public CompanyId() {
    }

    public CompanyId(String str) {
        int slash = str.lastIndexOf('/');
        name = str.substring(0, slash);
        branch = Integer.parseInt(str.substring(slash + 1));
    }

    public boolean equals(Object other) {
        return other instanceof CompanyId && toString().equals(other.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        return name + "/" + branch;
    }
}
