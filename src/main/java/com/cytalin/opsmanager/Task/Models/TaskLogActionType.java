package com.cytalin.opsmanager.Task.Models;

/**
 * Enum to centralize the task log action types
 */
public enum TaskLogActionType {
    // User replies
    REPLY_ASSIGNER("REPLY_ASSIGNER"),
    REPLY_ASSIGNEE("REPLY_ASSIGNEE"),
    REPLY("REPLY"), // Generic reply

    // Task status changes
    TASK_ASSIGNED("TASK_ASSIGNED"),
    TASK_ACCEPTED("TASK_ACCEPTED"),
    TASK_COMPLETED("TASK_COMPLETED"),
    TASK_IN_PROGRESS("TASK_IN_PROGRESS"),
    TASK_REJECTED("TASK_REJECTED"),
    
    // Notifications
    NOTIFICATION_RECEIVED("NOTIFICATION_RECEIVED"),
    
    // User actions
    COMPLETED_USER("COMPLETED_USER"),
    
    /**
     * Its stored value is "Assigned", which differs from TASK_ASSIGNED. fromString ignores case,
     * so "ASSIGNED" also maps here.
     */
    ASSIGNED("Assigned");

    private final String value;

    TaskLogActionType(String value) {
        this.value = value;
    }

    /**
     * Gets the string value of this action type
     * @return The string value
     */
    public String getValue() {
        return value;
    }

    /**
     * Converts a string to its corresponding TaskLogActionType enum value
     * @param text The string representation of the action type
     * @return The corresponding enum value, or REPLY as fallback
     */
    public static TaskLogActionType fromString(String text) {
        for (TaskLogActionType type : TaskLogActionType.values()) {
            if (type.value.equalsIgnoreCase(text)) {
                return type;
            }
        }
        
        // Default fallback for unknown values
        return REPLY;
    }

    @Override
    public String toString() {
        return value;
    }
}
