/*
 * Wraps a list of TeamMember entries under message together with a boolean response flag. The
 * empty constructor and the setters let it be built blank and filled afterward.
 */
package com.cytalin.opsmanager.Backend;

import java.util.List;

public class TeamResponse {
    private List<TeamMember> message;
    private boolean response;

    public TeamResponse() {}

    public TeamResponse(List<TeamMember> message, boolean response) {
        this.message = message;
        this.response = response;
    }

    public List<TeamMember> getMessage() {
        return message;
    }

    public void setMessage(List<TeamMember> message) {
        this.message = message;
    }

    public boolean isResponse() {
        return response;
    }

    public void setResponse(boolean response) {
        this.response = response;
    }
}
