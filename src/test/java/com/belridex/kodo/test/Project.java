/*
 * A project record holding a title, six wrapper-typed values and an int counter, each with a plain
 * getter and setter and no other logic.
 */
package com.belridex.kodo.test;

/**
 * Persistent test model: a project, with wrapper fields and a
 * transactional field (visits).
 */
public class Project {
    String title;
    /**
     * These six fields use wrapper types, so each is null on a new Project until set; unboxing a
     * getter's result without a null check throws NullPointerException.
     */
    Long budget;
    Double share;
    Float weight;
    Short priority;
    Byte phase;
    Character code;
    /**
     * The only primitive field, so visits reads 0, never null, before any set.
     */
    int visits;

    public Project() {
    }

    public Project(String title) {
        this.title = title;
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public Long getBudget() { return budget; }
    public void setBudget(Long budget) { this.budget = budget; }
    public Double getShare() { return share; }
    public void setShare(Double share) { this.share = share; }
    public Float getWeight() { return weight; }
    public void setWeight(Float weight) { this.weight = weight; }
    public Short getPriority() { return priority; }
    public void setPriority(Short priority) { this.priority = priority; }
    public Byte getPhase() { return phase; }
    public void setPhase(Byte phase) { this.phase = phase; }
    public Character getCode() { return code; }
    public void setCode(Character code) { this.code = code; }
    public int getVisits() { return visits; }
    public void setVisits(int visits) { this.visits = visits; }
}
