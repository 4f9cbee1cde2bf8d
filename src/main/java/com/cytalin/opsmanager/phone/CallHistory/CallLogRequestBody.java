/*
 * Carries one call's phone number, type, date and duration as plain strings, all set once by the
 * constructor, with no getters.
 */
package com.cytalin.opsmanager.phone.CallHistory;

public class CallLogRequestBody {
    private String phone_number;
    private String call_type;
    private String call_date;
    private String call_duration;

    public CallLogRequestBody(String phoneNumber, String callType, String callDate, String callDuration) {
        this.phone_number = phoneNumber;
        this.call_type = callType;
        this.call_date = callDate;
        this.call_duration = callDuration;
    }
}
