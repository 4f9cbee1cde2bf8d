/*
 * Holds one entry of a task's activity log: the task and user it belongs to, an optional link, a
 * description, an action type and creation and update timestamps as raw strings. The action type
 * is kept as text, and getActionTypeEnum and setActionTypeEnum convert it to and from
 * TaskLogActionType.
 */
package com.cytalin.opsmanager.Task.Models;

public class TaskLogListModel {
    /**
     * The fields have package access, so classes in this package can read them directly as well as
     * through the accessors.
     */
    int id;
    int task_id;
    int user_id;
    String link_if_any;
    String description;
    String action_type;
    String created_at;
    String updated_at;

    /**
     * Leaves id at Java's default of 0 and sets the rest as given; the two timestamps come before
     * user_id in the argument order.
     */
    public TaskLogListModel(int task_id, String created_at, String updated_at, int user_id, String link_if_any, String description, String action_type) {
        this.task_id = task_id;
        this.user_id = user_id;
        this.link_if_any = link_if_any;
        this.description = description;
        this.action_type = action_type;
        this.created_at = created_at;
        this.updated_at = updated_at;
    }
    
    public TaskLogListModel(int id, int task_id, String created_at, String updated_at, int user_id, String link_if_any, String description, String action_type) {
        this.id = id;
        this.task_id = task_id;
        this.user_id = user_id;
        this.link_if_any = link_if_any;
        this.description = description;
        this.action_type = action_type;
        this.created_at = created_at;
        this.updated_at = updated_at;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public int getTask_id() {
        return task_id;
    }

    public void setTask_id(int task_id) {
        this.task_id = task_id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getLink_if_any() {
        return link_if_any;
    }

    public void setLink_if_any(String link_if_any) {
        this.link_if_any = link_if_any;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAction_type() {
        return action_type;
    }

    public void setAction_type(String action_type) {
        this.action_type = action_type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Maps the text through fromString, which ignores case and returns REPLY, never null, for null
     * or unmatched text; stored "assigned" gives ASSIGNED because that constant's value is
     * "Assigned".
     */
    public TaskLogActionType getActionTypeEnum() {
        return TaskLogActionType.fromString(action_type);
    }

    /**
     * Stores the constant's value string rather than its name, so ASSIGNED is saved as "Assigned";
     * a null argument throws NullPointerException.
     */
    public void setActionTypeEnum(TaskLogActionType actionType) {
        this.action_type = actionType.getValue();
    }

    @Override
    public String toString() {
        // The id field is left out of this text.
        return "TaskLogList{" +
                "task_id=" + task_id +
                ", user_id=" + user_id +
                ", any_file_link='" + link_if_any + '\'' +
                ", description='" + description + '\'' +
                ", action_type='" + action_type + '\'' +
                ", created_at='" + created_at + '\'' +
                ", updated_at='" + updated_at + '\'' +
                '}';
    }
}
