/*
 * Stand-in for the host's API: Bitbucket's user, permission, security and licence services, kept
 * in memory. Users come from the embedded Crowd state; Bitbucket keeps only its own data about
 * them (numeric ids, last authentications, global permissions) and the installed licence. Its
 * state is guarded by the Crowd state's lock, under which Crowd also reports renames.
 */
package de.priritor.examplehost;

import com.atlassian.bitbucket.license.LicenseService;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.DetailedUser;
import com.atlassian.bitbucket.user.EscalatedSecurityContext;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.crowd.model.user.User;
import com.atlassian.extras.api.bitbucket.BitbucketServerLicense;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class InMemoryBitbucket implements UserService, UserAdminService, PermissionService, SecurityService, LicenseService {
    private final InMemoryCrowd crowd;
    /** Bitbucket's id per lower-cased username. */
    private final Map<String, Integer> ids = new HashMap<>();
    /** Last authentication per lower-cased username. */
    private final Map<String, Date> lastAuthentications = new HashMap<>();
    /** Lower-cased usernames granted each permission directly. */
    private final Map<Permission, Set<String>> userGrants = new EnumMap<>(Permission.class);
    /** Group names granted each permission. */
    private final Map<Permission, Set<String>> groupGrants = new EnumMap<>(Permission.class);
    private BitbucketServerLicense license;
    private int nextId = 1;

    public InMemoryBitbucket(InMemoryCrowd crowd) {
        this.crowd = crowd;
        for (final Permission permission : Permission.values()) {
            userGrants.put(permission, new TreeSet<>());
            groupGrants.put(permission, new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
        }
        crowd.onRename(this::rename);
    }

    // ------------------------------------------------------------------ users

    /**
     * The Crowd user of this name; Bitbucket gives it the next id the first time it sees it.
     */
    @Override
    public ApplicationUser getUserByName(String username, boolean includeInactive) {
        synchronized (crowd) {
            final User user = crowd.findUser(username).orElse(null);
            if (user == null || !(includeInactive || user.isActive())) {
                return null;
            }
            return new ApplicationUser(ids.computeIfAbsent(lower(user.getName()), key -> nextId++), user.getName());
        }
    }

    @Override
    public ApplicationUser getUserById(int id, boolean includeInactive) {
        synchronized (crowd) {
            return ids.entrySet().stream()
                    .filter(entry -> entry.getValue() == id)
                    .findFirst()
                    .map(entry -> getUserByName(entry.getKey(), includeInactive))
                    .orElse(null);
        }
    }

    @Override
    public DetailedUser getUserDetails(ApplicationUser user) {
        synchronized (crowd) {
            return new DetailedUser(lastAuthentications.get(lower(user.getName())));
        }
    }

    // ------------------------------------------------------------------ permissions

    @Override
    public boolean hasGlobalPermission(ApplicationUser user, Permission permission) {
        synchronized (crowd) {
            for (final Permission held : Permission.values()) {
                if (held.compareTo(permission) >= 0 && (userGrants.get(held).contains(lower(user.getName()))
                        || groupGrants.get(held).stream().anyMatch(group -> crowd.findMembers(group).contains(user.getName())))) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public Page<String> getGrantedGroups(Permission permission, PageRequest pageRequest) {
        synchronized (crowd) {
            return new Page<>(new ArrayList<>(groupGrants.get(permission)), pageRequest);
        }
    }

    /**
     * The users granted exactly this permission directly that Crowd still holds, by name.
     */
    @Override
    public Page<ApplicationUser> getGrantedUsers(Permission permission, PageRequest pageRequest) {
        synchronized (crowd) {
            final List<ApplicationUser> users = userGrants.get(permission).stream()
                    .map(username -> getUserByName(username, true))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            return new Page<>(users, pageRequest);
        }
    }

    @Override
    public EscalatedSecurityContext withPermission(Permission permission, String reason) {
        return new EscalatedSecurityContext();
    }

    // ------------------------------------------------------------------ licence

    @Override
    public BitbucketServerLicense get() {
        synchronized (crowd) {
            return license;
        }
    }

    /**
     * Every permission implies LICENSED_USER, so this counts the distinct active users granted
     * any permission, directly or through a group.
     */
    @Override
    public int getLicensedUsersCount() {
        synchronized (crowd) {
            final Set<String> holders = new HashSet<>();
            userGrants.values().forEach(holders::addAll);
            groupGrants.values().forEach(groups -> groups.forEach(group ->
                    crowd.findMembers(group).forEach(member -> holders.add(lower(member)))));
            return (int) holders.stream()
                    .filter(username -> crowd.findUser(username).map(User::isActive).orElse(false))
                    .count();
        }
    }

    // ------------------------------------------------------------------ the host's set-up

    /**
     * Installs a licence, or removes it with null.
     */
    public void installLicense(BitbucketServerLicense license) {
        synchronized (crowd) {
            this.license = license;
        }
    }

    /**
     * Grants a global permission to a single user.
     */
    public void grantToUser(Permission permission, String username) {
        synchronized (crowd) {
            userGrants.get(permission).add(lower(username));
        }
    }

    /**
     * Grants a global permission to a group: its direct members hold it.
     */
    public void grantToGroup(Permission permission, String groupName) {
        synchronized (crowd) {
            groupGrants.get(permission).add(groupName);
        }
    }

    /**
     * Records that a user authenticated at the given time, as a login does.
     */
    public void recordAuthentication(String username, Date timestamp) {
        synchronized (crowd) {
            lastAuthentications.put(lower(username), timestamp);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Called by Crowd under its lock. */
    private void rename(String oldName, String newName) {
        final String oldKey = lower(oldName);
        final String newKey = lower(newName);
        final Integer id = ids.remove(oldKey);
        if (id != null) {
            ids.put(newKey, id);
        }
        final Date lastAuthentication = lastAuthentications.remove(oldKey);
        if (lastAuthentication != null) {
            lastAuthentications.put(newKey, lastAuthentication);
        }
        userGrants.values().forEach(usernames -> {
            if (usernames.remove(oldKey)) {
                usernames.add(newKey);
            }
        });
    }

    private static String lower(String username) {
        return username.toLowerCase(Locale.ROOT);
    }
}
