package com.belridex.kodo.test;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Persistent test model: a class with application identity
 * ({@link CompanyId}: name and branch), a one-to-many relation with the
 * inverse {@link Employee#getCompany} and a map to persistent values.
 */
public class Company {
    String name;
    int branch;
    BigInteger capital;
    Collection employees = new HashSet();
    Map projects = new HashMap();

    public Company() {
    }

    public Company(String name, int branch) {
        this.name = name;
        this.branch = branch;
    }

    public String getName() { return name; }
    public int getBranch() { return branch; }
    public BigInteger getCapital() { return capital; }
    public void setCapital(BigInteger capital) { this.capital = capital; }
    public Collection getEmployees() { return employees; }
    public Map getProjects() { return projects; }

    /**
     * Add the employee, setting its company.
     */
    public void hire(Employee emp) {
        employees.add(emp);
        emp.company = this;
    }
}
