/*
 * Holds one department's task counts as the server sends them; DataLoader clamps the three counts
 * to zero or more before storing them.
 */
package com.cytalin.opsmanager.Backend;

public class DepartmentWiseStat {
    public int id;
    public String name;
    public int totalTask;
    public int pendingTask;
    public int completedTask;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getTotalTask() {
        return totalTask;
    }

    public int getPendingTask() {
        return pendingTask;
    }

    public int getCompletedTask() {
        return completedTask;
    }
}
