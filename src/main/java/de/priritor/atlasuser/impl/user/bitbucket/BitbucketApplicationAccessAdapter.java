/*
 * Reports which Bitbucket groups and users hold the licensed-user permission, with "stash" as the
 * only application key offered. Both queries answer for "stash" or "ANY_APPLICATION" and return an
 * empty set for any other key. Each asks PermissionService for LICENSED_USER grants in one page
 * and collects the results into a set, so repeated entries collapse.
 */
package de.priritor.atlasuser.impl.user.bitbucket;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.Person;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;

import de.priritor.atlasuser.api.user.ApplicationAccessAdapter;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent
public class BitbucketApplicationAccessAdapter implements ApplicationAccessAdapter {
    private final PermissionService permissionService;

    @Autowired
    public BitbucketApplicationAccessAdapter(@BitbucketComponent PermissionService permissionService) {
        this.permissionService = permissionService;
    }

    @Nonnull
    @Override
    public Set<String> getAvailableApplicationKeys() {
        // This is the one key the access queries below answer for, besides the wildcard
        // "ANY_APPLICATION".
        return Collections.singleton("stash");
    }

    @Nonnull
    @Override
    public Set<String> getGroupsGivingAccess(final String applicationKey) {
        // Objects.equals tolerates a null key, which fails both comparisons and so yields the
        // empty set.
        if (!Objects.equals("stash", applicationKey) && !Objects.equals("ANY_APPLICATION", applicationKey)) {
            return Collections.emptySet();
        }
        // fetch the licensed groups in a single large page
        final PageRequest pageRequest = new PageRequestImpl(0, 1048576);

        // Only this single page is read: starting at 0 with a limit of 1048576, at most that many
        // group names are returned, and no follow-up page is requested.
        Page<String> page = permissionService.getGrantedGroups(Permission.LICENSED_USER, pageRequest);
        return page.stream().collect(Collectors.toSet());
    }

    @Nonnull
    @Override
    public Set<String> getUsersWithDirectAccess(String applicationKey) {
        if (!Objects.equals("stash", applicationKey) && !Objects.equals("ANY_APPLICATION", applicationKey)) {
            return Collections.emptySet();
        }
        // fetch the licensed users in a single large page
        final PageRequest pageRequest = new PageRequestImpl(0, 1048576);

        Page<ApplicationUser> page = permissionService.getGrantedUsers(Permission.LICENSED_USER, pageRequest);
        // Each licensed user is reduced to its name with Person::getName, so callers get username
        // strings rather than user objects.
        return page.stream().map(Person::getName).collect(Collectors.toSet());
    }

}
