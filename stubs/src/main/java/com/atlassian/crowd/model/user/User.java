/*
 * Stand-in for the host's API: a user stored in a Crowd directory.
 */
package com.atlassian.crowd.model.user;

public interface User {
    String getName();

    long getDirectoryId();

    boolean isActive();

    String getEmailAddress();

    String getFirstName();

    String getLastName();

    String getDisplayName();

    String getExternalId();
}
