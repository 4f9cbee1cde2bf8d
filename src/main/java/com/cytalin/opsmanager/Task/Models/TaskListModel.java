/*
 * Holds one task's data as plain values: sender and receiver ids and names, title, description,
 * link and file links, deadline strings, status, priority, id and an optional group id. It
 * implements Serializable so a whole task can be written and read back with Java serialization.
 * Every field is public and also has a getter and setter, so both routes read and change the same
 * value. Timestamps and deadlines stay as raw strings, and nothing here parses or checks them.
 */
package com.cytalin.opsmanager.Task.Models;

import java.io.Serializable;

public class TaskListModel implements Serializable {
    public String created_at;
    public String updated_at;
    public int from_user;
    public int to_user;
    public String title;
    public String description;
    public String link_if_any;
    public String given_deadline;
    public String deadline_time;
    public String from_user_name;
    public String to_user_name;
    /**
     * The status is an int code, and TaskStatusManager in this document treats 0 as pending, 1 as
     * accepted, 2 as completed and 3 as delayed.
     */
    public int status;
    public String file_links;
    public int id;
    public int priority;
    /**
     * This is the only field the shorter constructor does not take, so it is null for tasks built
     * that way.
     */
    public String group_id;

    /**
     * Java serialization compares this value when reading an object back, and a mismatch makes the
     * read fail with InvalidClassException, so changing it makes earlier serialized tasks
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The shorter form for callers without a group passes every argument through unchanged and
     * supplies null for group_id, so all assignment happens in the full constructor.
     */
    public TaskListModel(String created_at, String updated_at, int from_user, int to_user, String title, String description, String link_if_any, String given_deadline, String deadline_time, String from_user_name, String to_user_name, int status, String file_links, int id, int priority) {
        this(created_at, updated_at, from_user, to_user, title, description, link_if_any, given_deadline, deadline_time, from_user_name, to_user_name, status, file_links, id, priority, null);
    }

    /**
     * Copies each argument straight into its field with no checks, so null strings and any int
     * values are stored as given.
     */
    public TaskListModel(String created_at, String updated_at, int from_user, int to_user, String title, String description, String link_if_any, String given_deadline, String deadline_time, String from_user_name, String to_user_name, int status, String file_links, int id, int priority, String group_id) {
        this.created_at = created_at;
        this.updated_at = updated_at;
        this.from_user = from_user;
        this.to_user = to_user;
        this.title = title;
        this.description = description;
        this.link_if_any = link_if_any;
        this.given_deadline = given_deadline;
        this.deadline_time = deadline_time;
        this.from_user_name = from_user_name;
        this.to_user_name = to_user_name;
        this.status = status;
        this.file_links = file_links;
        this.id = id;
        this.priority = priority;
        this.group_id = group_id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getFile_links() {
        return file_links;
    }

    public void setFile_links(String file_links) {
        this.file_links = file_links;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(String createdAt) {
        this.created_at = createdAt;
    }

    @Override
    public String toString() {
        // Lists most fields for logging, but leaves out priority and group_id; status and id
        // appear inside quotes even though they are ints.
        return "TaskList{" +
                "createdAt='" + created_at + "'" +
                "file_links ='" + file_links + "', " +
                "updatedAt='" + updated_at + "', " +
                "from_user=" + from_user + ", " +
                "to_user=" + to_user + ", " +
                "title='" + title + "', " +
                "description='" + description + "', " +
                "link_if_any='" + link_if_any + "', " +
                "given_deadline='" + given_deadline + "', " +
                "deadline_time='" + deadline_time + "', " +
                "from_user_name='" + from_user_name + "', " +
                "to_user_name='" + to_user_name + "', " +
                "status ='" + status + "', " +
                "id ='" + id +
                "'}";
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status){
        this.status = status;
    }

    public String getUpdatedAt() {
        return updated_at;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updated_at = updatedAt;
    }

    public int getFrom_user() {
        return from_user;
    }

    public void setFrom_user(int from_user) {
        this.from_user = from_user;
    }

    public int getTo_user() {
        return to_user;
    }

    public void setTo_user(int to_user) {
        this.to_user = to_user;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLink_if_any() {
        return link_if_any;
    }

    public void setLink_if_any(String link_if_any) {
        this.link_if_any = link_if_any;
    }

    public String getGiven_deadline() {
        return given_deadline;
    }

    public void setGiven_deadline(String given_deadline) {
        this.given_deadline = given_deadline;
    }

    public String getDeadline_time() {
        return deadline_time;
    }

    public void setDeadline_time(String deadline_time) {
        this.deadline_time = deadline_time;
    }

    public String getFrom_user_name() {
        return from_user_name;
    }

    public void setFrom_user_name(String from_user_name) {
        this.from_user_name = from_user_name;
    }

    public String getTo_user_name() {
        return to_user_name;
    }

    public void setTo_user_name(String to_user_name) {
        this.to_user_name = to_user_name;
    }

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }
}
