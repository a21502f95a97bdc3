package com.belridex.kodo.test;

/**
 * Persistent test model: a class without metadata that writes a persistent
 * field of {@link Employee} directly (persistence-aware).
 */
public class Payroll {
    public static void raise(Employee emp, double amount) {
        emp.salary += amount;
    }
}
