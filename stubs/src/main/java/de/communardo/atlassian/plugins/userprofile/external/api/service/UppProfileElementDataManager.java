/*
 * Stand-in for the host's API: the Communardo user-profile plug-in's store of users' profile
 * values.
 */
package de.communardo.atlassian.plugins.userprofile.external.api.service;

import com.atlassian.sal.api.user.UserKey;

import de.communardo.atlassian.plugins.userprofile.external.api.model.data.ProfileElementData;
import de.communardo.atlassian.plugins.userprofile.external.api.model.elements.ProfileElement;

import java.util.Map;

public interface UppProfileElementDataManager {
    /**
     * The user's stored values, per profile element.
     */
    @SuppressWarnings("rawtypes")
    Map<ProfileElement, ProfileElementData> getProfileElementData(UserKey userKey);

    /**
     * Stores the user's value of a profile element; null removes it.
     *
     * @return whether the stored value changed
     */
    boolean storeProfileElementData(UserKey userKey, ProfileElement element, ProfileElementData<?> data);
}
