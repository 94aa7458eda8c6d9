/*
 * Stand-in for the host's API: Jira's user services, kept in memory. Users are looked up in the
 * host's Crowd state; Jira keeps only its own data: user keys, property sets, entity properties,
 * avatars, the groups holding the global admin permissions, and the application roles with their
 * groups and licence seats.
 */
package de.priritor.examplehost;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.user.UserPropertyService;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService.DeletePropertyValidationResult;
import com.atlassian.jira.entity.property.EntityPropertyService.PropertyInput;
import com.atlassian.jira.entity.property.EntityPropertyService.PropertyKeys;
import com.atlassian.jira.entity.property.EntityPropertyService.PropertyResult;
import com.atlassian.jira.entity.property.EntityPropertyService.SetPropertyValidationResult;
import com.atlassian.jira.icon.IconOwningObjectId;
import com.atlassian.jira.icon.IconType;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserKeyService;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.ErrorCollection;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

import io.atlassian.fugue.Option;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class InMemoryJira implements UserManager, UserKeyService, UserPropertyManager, UserPropertyService,
        AvatarManager, AvatarService, UserUtil, ApplicationRoleManager {

    /** The file name of the host's default user avatar. */
    public static final String DEFAULT_AVATAR_FILE_NAME = "Avatar-default.svg";

    private static final ObjectMapper JSON = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    private final InMemoryCrowd crowd;
    /** Lower-cased username to user key; not guarded by this object's lock, as Crowd's rename events update it. */
    private final Map<String, String> keysByName = new ConcurrentHashMap<>();
    private final AtomicInteger nextKey = new AtomicInteger(10000);
    private final Map<String, PropertySet> propertySets = new HashMap<>();
    private final Map<String, Map<String, String>> entityProperties = new HashMap<>();
    private final Map<Long, StoredAvatar> customAvatars = new LinkedHashMap<>();
    private final Map<String, Long> assignedAvatars = new HashMap<>();
    private final Avatar defaultAvatar;
    private long nextAvatarId = 10000;
    private final Set<String> administratorGroups = new LinkedHashSet<>();
    private final Set<String> systemAdministratorGroups = new LinkedHashSet<>();
    private final Map<ApplicationKey, ApplicationRole> roles = new LinkedHashMap<>();
    private final Map<ApplicationKey, Integer> seats = new HashMap<>();

    public InMemoryJira(InMemoryCrowd crowd) {
        this.crowd = crowd;
        this.defaultAvatar = new Avatar(nextAvatarId++, DEFAULT_AVATAR_FILE_NAME);
        crowd.onRename((oldName, newName) -> {
            final String key = keysByName.remove(lower(oldName));
            if (key != null) {
                keysByName.put(lower(newName), key);
            }
        });
    }

    // ------------------------------------------------------------------ users and keys

    @Override
    public synchronized ApplicationUser getUserByKey(String userKey) {
        return keysByName.entrySet().stream()
                .filter(entry -> entry.getValue().equals(userKey))
                .findFirst()
                .flatMap(entry -> crowd.findUser(entry.getKey()))
                .map(this::applicationUser)
                .orElse(null);
    }

    @Override
    public synchronized ApplicationUser findUserInDirectory(String username, Long directoryId) {
        try {
            return applicationUser(crowd.findUserWithAttributesByName(directoryId, username));
        } catch (DirectoryNotFoundException | UserNotFoundException e) {
            return null;
        }
    }

    @Override
    public synchronized String getKeyForUsername(String username) {
        return crowd.findUser(username).map(user -> keyFor(user.getName())).orElse(null);
    }

    // ------------------------------------------------------------------ property sets

    @Override
    public synchronized PropertySet getPropertySet(ApplicationUser user) {
        return propertySets.computeIfAbsent(user.getKey(), key -> {
            final MemoryPropertySet propertySet = new MemoryPropertySet();
            propertySet.init(new HashMap<>(), new HashMap<>());
            return propertySet;
        });
    }

    // ------------------------------------------------------------------ entity properties

    /** No executing user sees no properties. */
    @Override
    public synchronized PropertyKeys<ApplicationUser> getPropertiesKeys(ApplicationUser executingUser, String userKey) {
        if (executingUser == null) {
            return new PropertyKeys<>(List.of());
        }
        return new PropertyKeys<>(new ArrayList<>(entityProperties.getOrDefault(userKey, Map.of()).keySet()));
    }

    @Override
    public synchronized PropertyResult getProperty(ApplicationUser executingUser, String userKey, String propertyKey) {
        final String value = executingUser == null ? null : entityProperties.getOrDefault(userKey, Map.of()).get(propertyKey);
        return new PropertyResult(value == null ? Option.none() : Option.some(new EntityProperty(value)));
    }

    @Override
    public synchronized SetPropertyValidationResult validateSetProperty(ApplicationUser executingUser, String userKey, PropertyInput input) {
        // Only a non-null executing user, an existing target user and well-formed JSON are checked
        // here; Jira also checks that the executing user may edit this user's properties.
        final List<String> errors = new ArrayList<>();
        if (executingUser == null) {
            errors.add("There is no executing user");
        }
        if (getUserByKey(userKey) == null) {
            errors.add("There is no user with key " + userKey);
        }
        if (!isJson(input.getPropertyValue())) {
            errors.add("The value of property " + input.getPropertyKey() + " is no valid JSON");
        }
        return new SetPropertyValidationResult(new ErrorCollection(errors), userKey, input);
    }

    @Override
    public synchronized void setProperty(ApplicationUser executingUser, SetPropertyValidationResult validationResult) {
        if (!validationResult.isValid()) {
            throw new IllegalArgumentException("The property was not validated: " + validationResult.getErrorCollection().getErrorMessages());
        }
        final PropertyInput input = validationResult.getPropertyInput();
        entityProperties.computeIfAbsent(validationResult.getEntityKey(), key -> new TreeMap<>())
                .put(input.getPropertyKey(), input.getPropertyValue());
    }

    @Override
    public synchronized DeletePropertyValidationResult validateDeleteProperty(ApplicationUser executingUser, String userKey, String propertyKey) {
        final List<String> errors = new ArrayList<>();
        if (executingUser == null) {
            errors.add("There is no executing user");
        }
        if (!entityProperties.getOrDefault(userKey, Map.of()).containsKey(propertyKey)) {
            errors.add("The user with key " + userKey + " has no property " + propertyKey);
        }
        return new DeletePropertyValidationResult(new ErrorCollection(errors), userKey, propertyKey);
    }

    @Override
    public synchronized void deleteProperty(ApplicationUser executingUser, DeletePropertyValidationResult validationResult) {
        if (!validationResult.isValid()) {
            throw new IllegalArgumentException("The removal was not validated: " + validationResult.getErrorCollection().getErrorMessages());
        }
        entityProperties.getOrDefault(validationResult.getEntityKey(), new HashMap<>()).remove(validationResult.getPropertyKey());
    }

    // ------------------------------------------------------------------ avatars

    @Override
    public synchronized Avatar create(String fileName, String contentType, IconType iconType, IconOwningObjectId owner,
                                      InputStream image, Object selection) throws IOException {
        // The selection argument is ignored and the bytes are stored exactly as read, whereas Jira
        // crops the uploaded image to the given selection.
        final byte[] bytes = image.readAllBytes();
        final Avatar avatar = new Avatar(nextAvatarId++, fileName);
        customAvatars.put(avatar.getId(), new StoredAvatar(avatar, iconType, owner.getId(), bytes));
        return avatar;
    }

    @Override
    public synchronized List<Avatar> getCustomAvatarsForOwner(IconType iconType, String ownerId) {
        return customAvatars.values().stream()
                .filter(stored -> stored.iconType == iconType && stored.ownerId.equals(ownerId))
                .map(stored -> stored.avatar)
                .collect(Collectors.toList());
    }

    /** Only custom avatars can be removed; users they were assigned to get the default one again. */
    @Override
    public synchronized boolean delete(Long avatarId) {
        if (customAvatars.remove(avatarId) == null) {
            return false;
        }
        assignedAvatars.values().removeIf(avatarId::equals);
        return true;
    }

    @Override
    public synchronized Avatar getAvatar(ApplicationUser remoteUser, ApplicationUser user) {
        final StoredAvatar assigned = user == null ? null : customAvatars.get(assignedAvatars.get(user.getKey()));
        return assigned == null ? defaultAvatar : assigned.avatar;
    }

    @Override
    public synchronized void setCustomUserAvatar(ApplicationUser remoteUser, ApplicationUser user, Long avatarId) {
        // remoteUser is never read, so no permission is checked here, unlike Jira, which throws
        // NoPermissionException when the caller may not change this user's avatar.
        if (!customAvatars.containsKey(avatarId)) {
            throw new IllegalArgumentException("There is no custom avatar " + avatarId);
        }
        assignedAvatars.put(user.getKey(), avatarId);
    }

    /** Lookup: the image stored for a custom avatar, or null. */
    public synchronized byte[] getAvatarImage(Long avatarId) {
        final StoredAvatar stored = customAvatars.get(avatarId);
        return stored == null ? null : stored.image.clone();
    }

    // ------------------------------------------------------------------ global permissions

    @Override
    public synchronized Collection<ApplicationUser> getJiraAdministrators() {
        return membersOf(administratorGroups);
    }

    @Override
    public synchronized Collection<ApplicationUser> getJiraSystemAdministrators() {
        // Nothing in this stub adds to systemAdministratorGroups, so this always gives an empty
        // list, whereas Jira gives the members of the groups holding the System Administrators
        // permission.
        return membersOf(systemAdministratorGroups);
    }

    /** The host's set-up: grants the Jira Administrators permission to the group's members. */
    public synchronized void grantAdministrators(String group) {
        administratorGroups.add(group);
    }

    // ------------------------------------------------------------------ application roles

    @Override
    public synchronized Set<ApplicationRole> getRoles() {
        return new LinkedHashSet<>(roles.values());
    }

    @Override
    public synchronized Set<ApplicationRole> getRolesForUser(ApplicationUser user) {
        return roles.values().stream()
                .filter(role -> role.getGroups().stream()
                        .anyMatch(group -> crowd.findMembers(group.getName()).contains(user.getUsername())))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** The role's seats minus its distinct active users, never below 0; -1 when unlimited, 0 for an unknown role. */
    @Override
    public synchronized int getRemainingSeats(ApplicationKey key) {
        final ApplicationRole role = roles.get(key);
        if (role == null) {
            return 0;
        }
        final int roleSeats = seats.get(key);
        if (roleSeats == -1) {
            return -1;
        }
        final Set<String> users = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        role.getGroups().forEach(group -> users.addAll(crowd.findMembers(group.getName())));
        final long activeUsers = users.stream()
                .filter(name -> crowd.findUser(name).map(User::isActive).orElse(false))
                .count();
        return (int) Math.max(0, roleSeats - activeUsers);
    }

    /**
     * The host's set-up: defines the application's role with its seats (-1 for unlimited) and the
     * groups giving access to it.
     */
    public synchronized void defineRole(String applicationKey, int seats, String... groups) {
        final ApplicationKey key = ApplicationKey.valueOf(applicationKey);
        final Set<Group> roleGroups = Arrays.stream(groups)
                .map(name -> (Group) () -> name)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        roles.put(key, new ApplicationRole(key, roleGroups));
        this.seats.put(key, seats);
    }

    // ------------------------------------------------------------------ helpers

    /** The user's key, given the first time Jira sees the name. */
    private String keyFor(String username) {
        return keysByName.computeIfAbsent(lower(username), name -> "JIRAUSER" + nextKey.getAndIncrement());
    }

    private ApplicationUser applicationUser(User user) {
        return new ApplicationUser(keyFor(user.getName()), user.getName(), user.isActive());
    }

    /** The users (as Jira sees each name) among the direct members of the groups, each once. */
    private List<ApplicationUser> membersOf(Set<String> groups) {
        final Map<String, ApplicationUser> users = new LinkedHashMap<>();
        for (final String group : groups) {
            for (final String name : crowd.findMembers(group)) {
                crowd.findUser(name).map(this::applicationUser).ifPresent(user -> users.putIfAbsent(user.getKey(), user));
            }
        }
        return new ArrayList<>(users.values());
    }

    private static boolean isJson(String value) {
        if (value == null) {
            return false;
        }
        try {
            final JsonNode node = JSON.readTree(value);
            return node != null && !node.isMissingNode();
        } catch (JsonProcessingException e) {
            return false;
        }
    }

    private static String lower(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /** A custom avatar with its owner and image. */
    private static class StoredAvatar {
        private final Avatar avatar;
        private final IconType iconType;
        private final String ownerId;
        private final byte[] image;

        StoredAvatar(Avatar avatar, IconType iconType, String ownerId, byte[] image) {
            this.avatar = avatar;
            this.iconType = iconType;
            this.ownerId = ownerId;
            this.image = image;
        }
    }
}
