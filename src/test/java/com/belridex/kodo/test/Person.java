/*
 * A plain persistent person record: package-private fields, each read and written only through its
 * own getter and setter, with no logic beyond holding values. The two collections start non-null,
 * and the no-argument constructor leaves every other field at its Java default.
 */
package com.belridex.kodo.test;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Persistent test model (package.jdo; enhanced by
 * com.belridex.kodo.enhance.TestEnhancer): a person with value fields, a
 * one-to-one relation, a set and a map of values, a serialized field and
 * a field outside the default fetch group (notes).
 */
public class Person {
    String name;
    int age;
    boolean retired;
    char initial;
    Date born;
    Locale locale;
    String notes;
    Address address;
    /**
     * Starts as an empty HashSet rather than null, under either constructor, so nicknames can be
     * added to a new Person without calling the setter first.
     */
    Set nicknames = new HashSet();
    /**
     * Likewise an empty HashMap from construction; setPhones replaces this map object rather than
     * copying entries into it.
     */
    Map phones = new HashMap();
    /**
     * Declared as Serializable, so any serializable object is accepted here, whatever its class.
     */
    Serializable photo;

    public Person() {
    }

    public Person(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    public boolean isRetired() { return retired; }
    public void setRetired(boolean retired) { this.retired = retired; }
    public char getInitial() { return initial; }
    public void setInitial(char initial) { this.initial = initial; }
    public Date getBorn() { return born; }
    public void setBorn(Date born) { this.born = born; }
    public Locale getLocale() { return locale; }
    public void setLocale(Locale locale) { this.locale = locale; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    public Address getAddress() { return address; }
    public void setAddress(Address address) { this.address = address; }
    /**
     * Returns the field's own set, so adding to the result changes this Person's nicknames
     * directly.
     */
    public Set getNicknames() { return nicknames; }
    public void setNicknames(Set nicknames) { this.nicknames = nicknames; }
    public Map getPhones() { return phones; }
    public void setPhones(Map phones) { this.phones = phones; }
    public Serializable getPhoto() { return photo; }
    public void setPhoto(Serializable photo) { this.photo = photo; }
}
