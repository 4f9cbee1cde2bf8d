package com.cytalin.opsmanager.Leave;

/**
 * One leave_requests row. Dates are "dd-MM-yyyy"; submissionDate and statusDate stay null until
 * set.
 */
public class LeaveRequest {
    private String id;
    private String leaveType;
    private String startDate;
    private String endDate;
    private String reason;
    private String status;
    private String submissionDate;
    private String statusDate;

    public LeaveRequest(String id, String leaveType, String startDate, String endDate, String reason, String status) {
        this.id = id;
        this.leaveType = leaveType;
        this.startDate = startDate;
        this.endDate = endDate;
        this.reason = reason;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getLeaveType() {
        return leaveType;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getReason() {
        return reason;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSubmissionDate() {
        return submissionDate;
    }

    public void setSubmissionDate(String submissionDate) {
        this.submissionDate = submissionDate;
    }

    public String getStatusDate() {
        return statusDate;
    }

    public void setStatusDate(String statusDate) {
        this.statusDate = statusDate;
    }
}
