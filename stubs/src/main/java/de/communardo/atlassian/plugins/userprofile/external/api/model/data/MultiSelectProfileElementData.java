/*
 * Stand-in for the host's API: the options a user chose in a Communardo profile field.
 */
package de.communardo.atlassian.plugins.userprofile.external.api.model.data;

import de.communardo.atlassian.plugins.userprofile.external.api.model.elements.OptionedProfileElement;

import java.util.Set;

public class MultiSelectProfileElementData extends ProfileElementData<Set<OptionedProfileElement.Option>> {
    public MultiSelectProfileElementData(Set<OptionedProfileElement.Option> options) {
        super(options);
    }

    public Set<OptionedProfileElement.Option> getOptions() {
        return getValue();
    }
}
