/*
 * Stand-in for the host's API: a password handed to the Crowd user store.
 */
package com.atlassian.crowd.embedded.api;

public class PasswordCredential {
    private final String credential;

    public PasswordCredential(String credential) {
        this.credential = credential;
    }

    public String getCredential() {
        return credential;
    }
}
