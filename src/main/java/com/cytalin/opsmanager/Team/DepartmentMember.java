package com.cytalin.opsmanager.Team;

/**
 * One member of a department list in GET team. id is the server user id.
 */
public class DepartmentMember {
    private int id;
    private String name;
    private String designation;
    private String profile_url;
    private String availability;
    private int status;

    public DepartmentMember() {
    }

    public int getMemberId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDesignation() {
        return designation;
    }

    public String getProfileUrl() {
        return profile_url;
    }

    public String getAvailability() {
        return availability;
    }

    public int getStatus() {
        return status;
    }
}
