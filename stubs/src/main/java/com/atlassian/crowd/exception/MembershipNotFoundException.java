/*
 * Stand-in for the host's API: an exception of the embedded Crowd user store.
 */
package com.atlassian.crowd.exception;

public class MembershipNotFoundException extends Exception {
    public MembershipNotFoundException(String username, String groupName) {
        super("User <" + username + "> is not a member of group <" + groupName + ">");
    }
}
