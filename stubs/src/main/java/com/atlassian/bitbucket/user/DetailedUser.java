/*
 * Stand-in for the host's API: the details Bitbucket keeps about a user.
 */
package com.atlassian.bitbucket.user;

import java.util.Date;

public class DetailedUser {
    private final Date lastAuthenticationTimestamp;

    public DetailedUser(Date lastAuthenticationTimestamp) {
        this.lastAuthenticationTimestamp = lastAuthenticationTimestamp;
    }

    /**
     * The time of the user's last authentication, or null when the user never authenticated.
     */
    public Date getLastAuthenticationTimestamp() {
        return lastAuthenticationTimestamp;
    }
}
