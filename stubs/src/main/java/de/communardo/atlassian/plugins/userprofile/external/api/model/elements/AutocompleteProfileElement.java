/*
 * Stand-in for the host's API: a free-values (autocomplete) field of the Communardo user-profile plug-in.
 */
package de.communardo.atlassian.plugins.userprofile.external.api.model.elements;

public class AutocompleteProfileElement extends ProfileElement {
    public AutocompleteProfileElement(int id, String name) {
        super(id, name);
    }
}
