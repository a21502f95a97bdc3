package com.belridex.kodo.meta.model;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;

/**
 * Test types, not enhanced, described in ../package.jdo and, the wrong
 * ones, each in its own .jdo file beside them.
 */
public class Company {
    String name;
    int founded;
    Date since;
    HashSet employees;
    Map departments;
    Object note;
    transient int hits;
    static int count;
}

class Employee {
    String name;
    Company company;
    long[] scores;
}

class Manager extends Employee {
    int level;
}

class NoIdClass {
    String name;
}

class NoStringId {
    String name;
}

class WrongIdField {
    String title;
}

class DatastorePk {
    String name;
}

class AppManager extends Employee {
}

class OtherIdSub extends Company {
}

class UnknownField {
}

class BadIdentity {
}
