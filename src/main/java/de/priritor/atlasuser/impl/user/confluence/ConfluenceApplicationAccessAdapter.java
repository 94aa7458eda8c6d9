/*
 * Reports Confluence application access for the AtlasUser API: one application key, "conf", whose
 * access comes from the groups holding the USECONFLUENCE permission, and no users with direct
 * access. getGroupsGivingAccess answers for "conf" or "ANY_APPLICATION" and returns an empty set
 * for every other key.
 */
package de.priritor.atlasuser.impl.user.confluence;

import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;

import de.priritor.atlasuser.api.user.ApplicationAccessAdapter;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent
public class ConfluenceApplicationAccessAdapter implements ApplicationAccessAdapter {

    private final SpacePermissionManager spacePermissionManager;

    @Autowired
    public ConfluenceApplicationAccessAdapter(@ConfluenceImport SpacePermissionManager spacePermissionManager) {
        this.spacePermissionManager = spacePermissionManager;
    }

    @Nonnull
    @Override
    public Set<String> getAvailableApplicationKeys() {
        return Collections.singleton("conf");
    }

    @Nonnull
    @Override
    public Set<String> getGroupsGivingAccess(String applicationKey) {
        // Objects.equals accepts a null argument, so a null key also falls through to the empty
        // set.
        if (!Objects.equals("conf", applicationKey) && !Objects.equals("ANY_APPLICATION", applicationKey)) {
            return Collections.emptySet();
        }
        // The group names are the key set of the map returned for the USECONFLUENCE permission
        // type.
        return spacePermissionManager.getGroupsForPermissionType("USECONFLUENCE", null).keySet();
    }

    @Nonnull
    @Override
    public Set<String> getUsersWithDirectAccess(String applicationKey) {
        // Access is reported only through groups, so this returns an empty set for every key.
        return Collections.emptySet();
    }
}
