/*
 * Stand-in for the host's API: an exception of the embedded Crowd user store.
 */
package com.atlassian.crowd.exception;

public class MembershipAlreadyExistsException extends Exception {
    public MembershipAlreadyExistsException(String username, String groupName) {
        super("User <" + username + "> is already a member of group <" + groupName + ">");
    }
}
