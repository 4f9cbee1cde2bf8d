package com.cytalin.opsmanager.Backend;

public class TeamMember {
    private int id;
    private String name;
    private String designation;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDesignation() {
        return designation;
    }
}
