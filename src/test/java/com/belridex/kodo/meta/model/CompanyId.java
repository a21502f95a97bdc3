package com.belridex.kodo.meta.model;

/**
 * The application identity class of {@link Company}.
 */
public class CompanyId {
    public String name;

    public CompanyId(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
