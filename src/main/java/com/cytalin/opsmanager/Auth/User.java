package com.cytalin.opsmanager.Auth;

/**
 * Body of GET user/get. Field names follow the JSON keys.
 */
public class User {
    private int id;
    private String name;
    private String email;
    private String email_verified_at;
    private int role;
    private String avatar;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getEmail_verified_at() {
        return email_verified_at;
    }

    public int getRole() {
        return role;
    }

    public String getAvatar() {
        return avatar;
    }
}
