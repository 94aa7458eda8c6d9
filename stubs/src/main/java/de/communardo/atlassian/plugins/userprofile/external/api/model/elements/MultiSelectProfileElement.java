/*
 * Stand-in for the host's API: a multiple-choice field of the Communardo user-profile plug-in.
 */
package de.communardo.atlassian.plugins.userprofile.external.api.model.elements;

import java.util.List;

public class MultiSelectProfileElement extends OptionedProfileElement {
    public MultiSelectProfileElement(int id, String name, List<Option> options) {
        super(id, name, options);
    }
}
