/*
 * Stand-in for the host's API: the host's record of user logins.
 */
package com.atlassian.confluence.security.login;

public interface LoginManager {
    /** Null when the user never logged in. */
    LoginInfo getLoginInfo(String username);
}
