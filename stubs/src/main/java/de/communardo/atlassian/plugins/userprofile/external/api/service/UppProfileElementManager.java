/*
 * Stand-in for the host's API: the Communardo user-profile plug-in's list of profile fields.
 */
package de.communardo.atlassian.plugins.userprofile.external.api.service;

import de.communardo.atlassian.plugins.userprofile.external.api.model.elements.ProfileElement;

import java.util.List;

public interface UppProfileElementManager {
    List<ProfileElement> getProfileElements();

    /**
     * The profile element of this id, or null when there is none.
     */
    ProfileElement getProfileElement(int id);
}
