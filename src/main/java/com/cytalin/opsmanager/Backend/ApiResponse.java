package com.cytalin.opsmanager.Backend;

/**
 * Common reply of the POST endpoints. token is only filled by login.
 */
public class ApiResponse {
    private boolean response;
    private String message;
    private String token;

    public boolean isResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public String getToken() {
        return token;
    }
}
