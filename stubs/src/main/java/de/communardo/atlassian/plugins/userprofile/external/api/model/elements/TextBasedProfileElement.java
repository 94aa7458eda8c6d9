/*
 * Stand-in for the host's API: a free-text field of the Communardo user-profile plug-in.
 */
package de.communardo.atlassian.plugins.userprofile.external.api.model.elements;

public class TextBasedProfileElement extends ProfileElement {
    public TextBasedProfileElement(int id, String name) {
        super(id, name);
    }
}
