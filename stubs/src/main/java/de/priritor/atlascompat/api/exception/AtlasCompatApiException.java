/*
 * Stand-in for the host's API: the failure of a call into the compatibility layer over Jira Service
 * Desk.
 */
package de.priritor.atlascompat.api.exception;

public class AtlasCompatApiException extends Exception {
    public AtlasCompatApiException(String message) {
        super(message);
    }
}
