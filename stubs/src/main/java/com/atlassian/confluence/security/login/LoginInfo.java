/*
 * Stand-in for the host's API: what the host recorded about a user's logins.
 */
package com.atlassian.confluence.security.login;

import java.util.Date;

public class LoginInfo {
    private final Date lastSuccessfulLoginDate;

    public LoginInfo(Date lastSuccessfulLoginDate) {
        this.lastSuccessfulLoginDate = lastSuccessfulLoginDate;
    }

    public Date getLastSuccessfulLoginDate() {
        return lastSuccessfulLoginDate;
    }
}
