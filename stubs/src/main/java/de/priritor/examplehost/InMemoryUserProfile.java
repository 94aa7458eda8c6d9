/*
 * Stand-in for the host's API: the Communardo user-profile plug-in's services, kept in memory. The
 * host's set-up adds the profile elements; users' values are kept per user key and element id.
 */
package de.priritor.examplehost;

import com.atlassian.sal.api.user.UserKey;

import de.communardo.atlassian.plugins.userprofile.external.api.model.data.ProfileElementData;
import de.communardo.atlassian.plugins.userprofile.external.api.model.elements.ProfileElement;
import de.communardo.atlassian.plugins.userprofile.external.api.service.UppProfileElementDataManager;
import de.communardo.atlassian.plugins.userprofile.external.api.service.UppProfileElementManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class InMemoryUserProfile implements UppProfileElementManager, UppProfileElementDataManager {
    /** In the order added, by id. */
    private final Map<Integer, ProfileElement> elements = new LinkedHashMap<>();
    /** Per user key: the values by element id. */
    private final Map<UserKey, Map<Integer, ProfileElementData<?>>> data = new HashMap<>();

    @Override
    public synchronized List<ProfileElement> getProfileElements() {
        return new ArrayList<>(elements.values());
    }

    @Override
    public synchronized ProfileElement getProfileElement(int id) {
        return elements.get(id);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public synchronized Map<ProfileElement, ProfileElementData> getProfileElementData(UserKey userKey) {
        final Map<ProfileElement, ProfileElementData> result = new LinkedHashMap<>();
        data.getOrDefault(userKey, Map.of()).forEach((id, value) -> result.put(elements.get(id), value));
        return result;
    }

    @Override
    public synchronized boolean storeProfileElementData(UserKey userKey, ProfileElement element, ProfileElementData<?> value) {
        final Map<Integer, ProfileElementData<?>> values = data.computeIfAbsent(userKey, key -> new HashMap<>());
        final ProfileElementData<?> previous = value == null ? values.remove(element.getId()) : values.put(element.getId(), value);
        return !Objects.equals(previous, value);
    }

    // ------------------------------------------------------------------ the host's set-up

    /**
     * Adds a profile element (a field) as an administrator of the plug-in does.
     */
    public synchronized void addProfileElement(ProfileElement element) {
        elements.put(element.getId(), element);
    }
}
