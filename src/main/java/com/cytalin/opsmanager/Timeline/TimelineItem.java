/*
 * Plain holder for one timeline entry: a title and time string plus optional action type,
 * description, user id, user name and link. Fields the chosen constructor does not set stay null,
 * or zero for the user id; the six-argument form leaves the user name null. No setters exist, so
 * values are fixed at construction.
 */
package com.cytalin.opsmanager.Timeline;

public class TimelineItem {
    private String title, time;
    private String actionType;
    private String description;
    private int userId;
    private String linkIfAny;

    private  String userName;

    public TimelineItem(String title, String time) {
        this.title = title;
        this.time = time;
    }

    public TimelineItem(String title, String time, String actionType, String description, int userId, String linkIfAny) {
        this.title = title;
        this.time = time;
        this.actionType = actionType;
        this.description = description;
        this.userId = userId;
        this.linkIfAny = linkIfAny;
    }

    public TimelineItem(String title, String time, String actionType, String description, int userId,String userName, String linkIfAny) {
        this.title = title;
        this.time = time;
        this.actionType = actionType;
        this.description = description;
        this.userId = userId;
        this.userName=userName;
        this.linkIfAny = linkIfAny;
    }

    public String getTitle() { return title; }
    public String getTime() { return time; }

    public String getActionType() { return actionType; }

    public String getDescription() { return description; }

    public int getUserId() { return userId; }

    public String getUserName() { return userName; }

    public String getLinkIfAny() { return linkIfAny; }

    /**
     * Does no formatting: returns the stored time text unchanged, or "—" when it is null.
     */
    public String getFormattedTime() {
        try {
            if (time == null) return "—";
            return time;
        } catch (Exception e) {
            return "—";
        }
    }
}
