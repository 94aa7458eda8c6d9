/*
 * Stand-in for the host's API: the option a user chose in a Communardo profile field.
 */
package de.communardo.atlassian.plugins.userprofile.external.api.model.data;

import de.communardo.atlassian.plugins.userprofile.external.api.model.elements.OptionedProfileElement;

public class SingleSelectProfileElementData extends ProfileElementData<OptionedProfileElement.Option> {
    public SingleSelectProfileElementData(OptionedProfileElement.Option option) {
        super(option);
    }

    public OptionedProfileElement.Option getOption() {
        return getValue();
    }
}
