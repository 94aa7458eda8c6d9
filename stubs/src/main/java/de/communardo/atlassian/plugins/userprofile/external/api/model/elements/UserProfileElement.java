/*
 * Stand-in for the host's API: a user-reference field of the Communardo user-profile plug-in.
 */
package de.communardo.atlassian.plugins.userprofile.external.api.model.elements;

public class UserProfileElement extends ProfileElement {
    public UserProfileElement(int id, String name) {
        super(id, name);
    }
}
