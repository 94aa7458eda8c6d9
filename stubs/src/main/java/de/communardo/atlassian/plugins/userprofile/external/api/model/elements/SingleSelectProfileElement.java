/*
 * Stand-in for the host's API: a single-choice field of the Communardo user-profile plug-in.
 */
package de.communardo.atlassian.plugins.userprofile.external.api.model.elements;

import java.util.List;

public class SingleSelectProfileElement extends OptionedProfileElement {
    public SingleSelectProfileElement(int id, String name, List<Option> options) {
        super(id, name, options);
    }
}
