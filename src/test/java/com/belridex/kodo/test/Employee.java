/*
 * Extends Person with fields of each numeric width, a BigDecimal bonus, the owning company and a
 * project collection, each with a plain getter and setter. The badge is given at construction and
 * shown by toString. QueryTest filters on salary, age and bonus and reaches company.name through
 * the company field.
 */
package com.belridex.kodo.test;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;

/**
 * Persistent test model: a persistent subclass of {@link Person}, on the
 * inverse side of {@link Company#getEmployees} and with a many-to-many
 * relation to {@link Project}s.
 */
public class Employee extends Person {
    double salary;
    float rating;
    long badge;
    short grade;
    byte level;
    BigDecimal bonus;
    /**
     * Set directly by Company.hire; setCompany changes only this field, not the company's employee
     * collection.
     */
    Company company;
    Collection projects = new HashSet();

    public Employee() {
    }

    public Employee(String name, long badge) {
        super(name);
        this.badge = badge;
    }

    public double getSalary() { return salary; }
    public void setSalary(double salary) { this.salary = salary; }
    public float getRating() { return rating; }
    public void setRating(float rating) { this.rating = rating; }
    public long getBadge() { return badge; }
    public void setBadge(long badge) { this.badge = badge; }
    public short getGrade() { return grade; }
    public void setGrade(short grade) { this.grade = grade; }
    public byte getLevel() { return level; }
    public void setLevel(byte level) { this.level = level; }
    public BigDecimal getBonus() { return bonus; }
    public void setBonus(BigDecimal bonus) { this.bonus = bonus; }
    public Company getCompany() { return company; }
    public void setCompany(Company company) { this.company = company; }
    public Collection getProjects() { return projects; }
    public void setProjects(Collection projects) { this.projects = projects; }

    public String toString() {
        // Name and badge, e.g. "Cid #0" for the employees QueryTest creates with badge 0.
        return name + " #" + badge;
    }
}
