/*
 * Stand-in for the host's API: the text a user entered in a Communardo profile field.
 */
package de.communardo.atlassian.plugins.userprofile.external.api.model.data;

public class TextBasedProfileElementData extends ProfileElementData<String> {
    public TextBasedProfileElementData(String text) {
        super(text);
    }

    public String getText() {
        return getValue();
    }
}
