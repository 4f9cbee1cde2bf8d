package com.cytalin.opsmanager.Self;

public class MyTaskModel {
    private String assignedBy;
    private String taskPriority;
    private String dueDate;
    private String taskTitle;
    private String taskDescription;
    private String taskStatus;
    private String assignDate;

    public MyTaskModel(String assignedBy, String taskPriority, String dueDate, String taskTitle,
                       String taskDescription, String taskStatus, String assignDate) {
        this.assignedBy = assignedBy;
        this.taskPriority = taskPriority;
        this.dueDate = dueDate;
        this.taskTitle = taskTitle;
        this.taskDescription = taskDescription;
        this.taskStatus = taskStatus;
        this.assignDate = assignDate;
    }

    public String getAssignedBy() {
        return assignedBy;
    }

    public String getTaskPriority() {
        return taskPriority;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getTaskTitle() {
        return taskTitle;
    }

    public String getTaskDescription() {
        return taskDescription;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getAssignDate() {
        return assignDate;
    }
}
