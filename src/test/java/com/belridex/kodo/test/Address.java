/*
 * Holds street, city, zip and primary, set and read through plain accessors; a person refers to
 * it, and it is stored as its own insert.
 */
package com.belridex.kodo.test;

/**
 * Persistent test model: an address, the one-to-one relation of a
 * {@link Person}.
 */
public class Address {
    String street;
    String city;
    /**
     * zip and primary are wrapper types, so they can stay null.
     */
    Integer zip;
    Boolean primary;

    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = street; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public Integer getZip() { return zip; }
    public void setZip(Integer zip) { this.zip = zip; }
    public Boolean getPrimary() { return primary; }
    public void setPrimary(Boolean primary) { this.primary = primary; }
}
