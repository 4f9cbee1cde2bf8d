package com.cytalin.opsmanager.Leave;

public class LeaveTimelineItem {
    private long id;
    private String leaveRequestId;
    private String eventType;
    private String eventDate;
    private String eventDescription;
    private String eventBy;

    public LeaveTimelineItem(long id, String leaveRequestId, String eventType, String eventDate,
                             String eventDescription, String eventBy) {
        this.id = id;
        this.leaveRequestId = leaveRequestId;
        this.eventType = eventType;
        this.eventDate = eventDate;
        this.eventDescription = eventDescription;
        this.eventBy = eventBy;
    }

    public String getEventType() {
        return eventType;
    }

    public String getEventDate() {
        return eventDate;
    }

    public String getEventDescription() {
        return eventDescription;
    }

    public String getEventBy() {
        return eventBy;
    }
}
