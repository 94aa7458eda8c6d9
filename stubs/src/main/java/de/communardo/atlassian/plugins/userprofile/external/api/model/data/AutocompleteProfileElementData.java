/*
 * Stand-in for the host's API: the free values a user entered in a Communardo profile field.
 */
package de.communardo.atlassian.plugins.userprofile.external.api.model.data;

import java.util.Set;

public class AutocompleteProfileElementData extends ProfileElementData<Set<String>> {
    public AutocompleteProfileElementData(Set<String> values) {
        super(values);
    }

    public Set<String> getValues() {
        return getValue();
    }
}
