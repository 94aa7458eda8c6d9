/*
 * Stand-in for the host's API: the error messages of a Jira validation.
 */
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.List;

public class ErrorCollection {
    private final List<String> errorMessages;

    public ErrorCollection(List<String> errorMessages) {
        this.errorMessages = new ArrayList<>(errorMessages);
    }

    public List<String> getErrorMessages() {
        return new ArrayList<>(errorMessages);
    }
}
