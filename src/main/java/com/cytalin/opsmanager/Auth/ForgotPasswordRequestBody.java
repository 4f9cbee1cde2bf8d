/*
 * Holds the email address sent as the body of a forgot-password request.
 */
package com.cytalin.opsmanager.Auth;

public class ForgotPasswordRequestBody {
    private String email;

    public ForgotPasswordRequestBody(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
