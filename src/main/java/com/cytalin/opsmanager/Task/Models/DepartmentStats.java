package com.cytalin.opsmanager.Task.Models;

public class DepartmentStats {
    private String id;
    private String name;
    private int pending;
    private int completed;
    private int delayed;
    private int inProgress;
    private int total;

    public DepartmentStats(String id, String name, int pending, int completed, int delayed, int inProgress, int total) {
        this.id = id;
        this.name = name;
        this.pending = pending;
        this.completed = completed;
        this.delayed = delayed;
        this.inProgress = inProgress;
        this.total = total;
    }

    public String getName() {
        return name;
    }

    public int getPending() {
        return pending;
    }

    public int getCompleted() {
        return completed;
    }

    public int getDelayed() {
        return delayed;
    }

    public int getTotal() {
        return total;
    }
}
