package com.cytalin.opsmanager.Notification_n_Alarm;

/**
 * One entry of GET notification/list. Fields are public and read directly by DataLoader.
 */
public class AlertNotification {
    public String title;
    public String payload;
    public int status;
    public int user_id;
    public String updated_at;
}
