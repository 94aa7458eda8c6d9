/*
 * Stand-in for the host's API: the host's embedded Crowd user store, kept in memory. It serves both
 * CrowdDirectoryService (directories and their search order) and DirectoryManager (users, groups,
 * attributes and direct memberships of a directory). Each operation checks the directory's allowed
 * operations; groups of a connector directory are read-only.
 */
package de.priritor.examplehost;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.ReadOnlyGroupException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.directory.DirectoryImpl;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

/**
 * Holds directories in a list in search order. For each directory id it keeps users and groups in
 * case-insensitive maps, and a single lock serves both the directory service and the directory
 * manager. Manager operations first check that the directory exists and allows the operation, and
 * group changes are refused for connector directories; the put methods fill in data without those
 * checks. Lookups hand out copies of the stored users and groups. A rename rewrites the
 * directory's memberships before telling the registered listeners, and findUser walks the
 * directories in search order.
 */
public class InMemoryCrowd implements CrowdDirectoryService, DirectoryManager {
    /** In search order. */
    private final List<DirectoryImpl> directories = new ArrayList<>();
    private final Map<Long, Map<String, StoredUser>> users = new HashMap<>();
    private final Map<Long, Map<String, StoredGroup>> groups = new HashMap<>();
    private final List<BiConsumer<String, String>> renameListeners = new ArrayList<>();
    private long nextDirectoryId = 1;

    // ------------------------------------------------------------------ directories

    @Override
    public synchronized List<Directory> findAllDirectories() {
        return directories.stream().map(DirectoryImpl::new).collect(Collectors.toList());
    }

    @Override
    public synchronized Directory findDirectoryById(long directoryId) {
        return findStoredDirectory(directoryId).map(DirectoryImpl::new).orElse(null);
    }

    @Override
    public synchronized Directory addDirectory(Directory directory) {
        final DirectoryImpl stored = new DirectoryImpl(directory);
        stored.setId(nextDirectoryId++);
        directories.add(stored);
        users.put(stored.getId(), new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
        groups.put(stored.getId(), new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
        return new DirectoryImpl(stored);
    }

    @Override
    public synchronized Directory updateDirectory(Directory directory) {
        final DirectoryImpl stored = findStoredDirectory(directory.getId())
                .orElseThrow(() -> new IllegalArgumentException("Directory " + directory.getId() + " does not exist"));
        directories.set(directories.indexOf(stored), new DirectoryImpl(directory));
        return new DirectoryImpl(directory);
    }

    @Override
    public synchronized void removeDirectory(long directoryId) {
        findStoredDirectory(directoryId).ifPresent(directories::remove);
        users.remove(directoryId);
        groups.remove(directoryId);
    }

    @Override
    public synchronized void setDirectoryPosition(long directoryId, int position) {
        final DirectoryImpl stored = findStoredDirectory(directoryId)
                .orElseThrow(() -> new IllegalArgumentException("Directory " + directoryId + " does not exist"));
        directories.remove(stored);
        directories.add(Math.max(0, Math.min(position, directories.size())), stored);
    }

    // ------------------------------------------------------------------ groups

    @Override
    public synchronized GroupWithAttributes findGroupWithAttributesByName(long directoryId, String groupName)
            throws DirectoryNotFoundException, GroupNotFoundException {
        return storedGroup(directoryId, groupName).copy();
    }

    @Override
    public synchronized Group addGroup(long directoryId, GroupTemplate group)
            throws InvalidGroupException, DirectoryPermissionException, DirectoryNotFoundException {
        requirePermission(directoryId, OperationType.CREATE_GROUP);
        if (group.getName() == null || group.getName().trim().isEmpty()) {
            throw new InvalidGroupException(group.getName(), "the name must not be empty");
        }
        if (groups.get(directoryId).containsKey(group.getName())) {
            throw new InvalidGroupException(group.getName(), "the group exists already");
        }
        return putGroup(directoryId, group.getName()).copy();
    }

    @Override
    public synchronized void removeGroup(long directoryId, String groupName)
            throws GroupNotFoundException, DirectoryNotFoundException, DirectoryPermissionException, ReadOnlyGroupException {
        requirePermission(directoryId, OperationType.DELETE_GROUP);
        requireWritableGroup(directoryId, groupName);
        groups.get(directoryId).remove(groupName);
    }

    @Override
    public synchronized void storeGroupAttributes(long directoryId, String groupName, Map<String, Set<String>> attributes)
            throws DirectoryPermissionException, GroupNotFoundException, DirectoryNotFoundException {
        requirePermission(directoryId, OperationType.UPDATE_GROUP_ATTRIBUTE);
        final StoredGroup group = storedGroup(directoryId, groupName);
        group.store(attributes);
    }

    @Override
    public synchronized void removeGroupAttributes(long directoryId, String groupName, String attributeName)
            throws DirectoryPermissionException, GroupNotFoundException, DirectoryNotFoundException {
        requirePermission(directoryId, OperationType.UPDATE_GROUP_ATTRIBUTE);
        storedGroup(directoryId, groupName).attributes.remove(attributeName);
    }

    @Override
    public synchronized <T> List<T> searchGroups(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException {
        requireDirectory(directoryId);
        // The query's search restriction is ignored in this stub, so every group of the directory
        // is listed in case-insensitive name order, whereas Crowd returns only the groups matching
        // the restriction.
        return page(new ArrayList<>(groups.get(directoryId).keySet()), query.getReturnType(), query.getStartIndex(), query.getMaxResults());
    }

    // ------------------------------------------------------------------ users

    @Override
    public synchronized UserWithAttributes findUserWithAttributesByName(long directoryId, String username)
            throws DirectoryNotFoundException, UserNotFoundException {
        return storedUser(directoryId, username).copy();
    }

    @Override
    public synchronized User addUser(long directoryId, UserTemplate user, PasswordCredential credential)
            throws UserAlreadyExistsException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException {
        requirePermission(directoryId, OperationType.CREATE_USER);
        if (user.getName() == null || user.getName().trim().isEmpty()) {
            throw new OperationFailedException("A user needs a name");
        }
        if (users.get(directoryId).containsKey(user.getName())) {
            throw new UserAlreadyExistsException(directoryId, user.getName());
        }
        final StoredUser stored = putUser(directoryId, user);
        stored.password = credential == null ? null : credential.getCredential();
        return stored.copy();
    }

    @Override
    public synchronized User updateUser(long directoryId, UserTemplate user)
            throws UserNotFoundException, DirectoryPermissionException, DirectoryNotFoundException {
        requirePermission(directoryId, OperationType.UPDATE_USER);
        final StoredUser stored = storedUser(directoryId, user.getName());
        stored.setValues(user);
        return stored.copy();
    }

    @Override
    public synchronized User renameUser(long directoryId, String oldUsername, String newUsername)
            throws UserNotFoundException, UserAlreadyExistsException, DirectoryPermissionException, DirectoryNotFoundException,
            OperationFailedException {
        requirePermission(directoryId, OperationType.UPDATE_USER);
        if (newUsername == null || newUsername.trim().isEmpty()) {
            throw new OperationFailedException("A user needs a name");
        }
        final StoredUser stored = storedUser(directoryId, oldUsername);
        final StoredUser other = users.get(directoryId).get(newUsername);
        if (other != null && other != stored) {
            throw new UserAlreadyExistsException(directoryId, newUsername);
        }
        users.get(directoryId).remove(oldUsername);
        stored.name = newUsername;
        users.get(directoryId).put(newUsername, stored);
        for (final StoredGroup group : groups.get(directoryId).values()) {
            if (group.members.remove(oldUsername)) {
                group.members.add(newUsername);
            }
        }
        renameListeners.forEach(listener -> listener.accept(oldUsername, newUsername));
        return stored.copy();
    }

    @Override
    public synchronized void updateUserCredential(long directoryId, String username, PasswordCredential credential)
            throws UserNotFoundException, DirectoryPermissionException, DirectoryNotFoundException {
        requirePermission(directoryId, OperationType.UPDATE_USER);
        storedUser(directoryId, username).password = credential.getCredential();
    }

    @Override
    public synchronized void storeUserAttributes(long directoryId, String username, Map<String, Set<String>> attributes)
            throws UserNotFoundException, DirectoryPermissionException, DirectoryNotFoundException {
        requirePermission(directoryId, OperationType.UPDATE_USER_ATTRIBUTE);
        final StoredUser user = storedUser(directoryId, username);
        user.store(attributes);
    }

    @Override
    public synchronized void removeUserAttributes(long directoryId, String username, String attributeName)
            throws UserNotFoundException, DirectoryPermissionException, DirectoryNotFoundException {
        requirePermission(directoryId, OperationType.UPDATE_USER_ATTRIBUTE);
        storedUser(directoryId, username).attributes.remove(attributeName);
    }

    @Override
    public synchronized void removeUser(long directoryId, String username)
            throws UserNotFoundException, DirectoryPermissionException, DirectoryNotFoundException {
        requirePermission(directoryId, OperationType.DELETE_USER);
        storedUser(directoryId, username);
        users.get(directoryId).remove(username);
        groups.get(directoryId).values().forEach(group -> group.members.remove(username));
    }

    @Override
    public synchronized <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException {
        requireDirectory(directoryId);
        // As with groups, the search restriction is ignored here and every user name of the
        // directory is listed, whereas Crowd filters by the restriction.
        return page(new ArrayList<>(users.get(directoryId).keySet()), query.getReturnType(), query.getStartIndex(), query.getMaxResults());
    }

    // ------------------------------------------------------------------ memberships

    @Override
    public synchronized boolean isUserDirectGroupMember(long directoryId, String username, String groupName)
            throws DirectoryNotFoundException {
        requireDirectory(directoryId);
        final StoredGroup group = groups.get(directoryId).get(groupName);
        return group != null && group.members.contains(username);
    }

    @Override
    public synchronized void addUserToGroup(long directoryId, String username, String groupName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            ReadOnlyGroupException, MembershipAlreadyExistsException {
        requirePermission(directoryId, OperationType.UPDATE_GROUP);
        final StoredUser user = storedUser(directoryId, username);
        final StoredGroup group = requireWritableGroup(directoryId, groupName);
        if (!group.members.add(user.name)) {
            throw new MembershipAlreadyExistsException(username, groupName);
        }
    }

    @Override
    public synchronized void removeUserFromGroup(long directoryId, String username, String groupName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            ReadOnlyGroupException, MembershipNotFoundException {
        requirePermission(directoryId, OperationType.UPDATE_GROUP);
        storedUser(directoryId, username);
        if (!requireWritableGroup(directoryId, groupName).members.remove(username)) {
            throw new MembershipNotFoundException(username, groupName);
        }
    }

    @Override
    public synchronized <T> List<T> searchDirectGroupRelationships(long directoryId, MembershipQuery<T> query)
            throws DirectoryNotFoundException {
        requireDirectory(directoryId);
        final List<String> names = groups.get(directoryId).values().stream()
                .filter(group -> group.members.contains(query.getEntityNameToMatch()))
                .map(group -> group.name)
                .collect(Collectors.toList());
        // The query's start index and direction are ignored in this stub: it always lists the
        // groups that directly hold the named entity, starting from the first one. Crowd honours
        // both the start index and a query for the members of a group.
        return page(names, query.getReturnType(), 0, query.getMaxResults());
    }

    // ------------------------------------------------------------------ the host's set-up and lookups

    /**
     * Stores a user as the host's set-up does, past the directory's allowed operations.
     */
    public synchronized StoredUser putUser(long directoryId, User user) {
        final StoredUser stored = new StoredUser(user.getName(), directoryId);
        stored.setValues(user);
        users.get(directoryId).put(user.getName(), stored);
        return stored;
    }

    /**
     * Stores a group as the host's set-up does, past the directory's allowed operations.
     */
    public synchronized StoredGroup putGroup(long directoryId, String groupName) {
        final StoredGroup stored = new StoredGroup(groupName, directoryId);
        groups.get(directoryId).put(groupName, stored);
        return stored;
    }

    /**
     * Adds a membership as the host's set-up does, past the directory's allowed operations.
     */
    public synchronized void putMembership(long directoryId, String username, String groupName) {
        groups.get(directoryId).get(groupName).members.add(users.get(directoryId).get(username).name);
    }

    /**
     * Sets one attribute of a user as the host itself does, e.g. at a login.
     */
    public synchronized void putUserAttribute(long directoryId, String username, String key, String value) {
        users.get(directoryId).get(username).attributes.put(key, new HashSet<>(Set.of(value)));
    }

    /**
     * The user of this name in the first directory of the search order that holds one, as the
     * host's applications see it.
     */
    public synchronized Optional<UserWithAttributes> findUser(String username) {
        for (final DirectoryImpl directory : directories) {
            final StoredUser user = users.get(directory.getId()).get(username);
            if (user != null) {
                return Optional.of(user.copy());
            }
        }
        return Optional.empty();
    }

    /**
     * The names of the direct members of a group, in every directory that holds the group.
     */
    public synchronized Set<String> findMembers(String groupName) {
        final Set<String> members = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        groups.values().forEach(directoryGroups -> {
            final StoredGroup group = directoryGroups.get(groupName);
            if (group != null) {
                members.addAll(group.members);
            }
        });
        return members;
    }

    /**
     * Lets an application of the host follow renames (old name, new name), as it does through
     * Crowd's events.
     */
    public synchronized void onRename(BiConsumer<String, String> listener) {
        renameListeners.add(listener);
    }

    /**
     * Checks a password as a login does.
     */
    public synchronized boolean authenticate(long directoryId, String username, String password) {
        final StoredUser user = users.get(directoryId).get(username);
        return user != null && user.active && password != null && password.equals(user.password);
    }

    // ------------------------------------------------------------------ helpers

    private Optional<DirectoryImpl> findStoredDirectory(long directoryId) {
        return directories.stream().filter(directory -> directory.getId() == directoryId).findFirst();
    }

    private DirectoryImpl requireDirectory(long directoryId) throws DirectoryNotFoundException {
        return findStoredDirectory(directoryId).orElseThrow(() -> new DirectoryNotFoundException(directoryId));
    }

    private void requirePermission(long directoryId, OperationType operation)
            throws DirectoryNotFoundException, DirectoryPermissionException {
        final DirectoryImpl directory = requireDirectory(directoryId);
        if (!directory.getAllowedOperations().contains(operation)) {
            throw new DirectoryPermissionException("Directory " + directory.getName() + " does not allow " + operation);
        }
    }

    private StoredUser storedUser(long directoryId, String username) throws DirectoryNotFoundException, UserNotFoundException {
        requireDirectory(directoryId);
        final StoredUser user = users.get(directoryId).get(username);
        if (user == null) {
            throw new UserNotFoundException("User <" + username + "> does not exist in directory " + directoryId);
        }
        return user;
    }

    private StoredGroup storedGroup(long directoryId, String groupName) throws DirectoryNotFoundException, GroupNotFoundException {
        requireDirectory(directoryId);
        final StoredGroup group = groups.get(directoryId).get(groupName);
        if (group == null) {
            throw new GroupNotFoundException(groupName);
        }
        return group;
    }

    private StoredGroup requireWritableGroup(long directoryId, String groupName)
            throws DirectoryNotFoundException, GroupNotFoundException, ReadOnlyGroupException {
        final StoredGroup group = storedGroup(directoryId, groupName);
        if (requireDirectory(directoryId).getType() == DirectoryType.CONNECTOR) {
            throw new ReadOnlyGroupException(groupName);
        }
        return group;
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> page(List<String> names, Class<T> returnType, int startIndex, int maxResults) {
        // Only name queries are answered in this stub. A query for user or group entities throws
        // here, whereas Crowd returns the entities.
        if (returnType != String.class) {
            throw new UnsupportedOperationException("The stand-in answers queries for names only");
        }
        final int from = Math.min(startIndex, names.size());
        final int to = maxResults == EntityQuery.ALL_RESULTS ? names.size() : Math.min(names.size(), from + maxResults);
        return (List<T>) new ArrayList<>(names.subList(from, to));
    }

    /**
     * The attributes of a stored user or group.
     */
    private abstract static class StoredAttributes {
        protected final Map<String, Set<String>> attributes = new HashMap<>();

        /** Replaces the values of each given attribute with a copy. */
        protected void store(Map<String, Set<String>> newAttributes) {
            newAttributes.forEach((key, values) -> attributes.put(key, new HashSet<>(values)));
        }

        public Set<String> getKeys() {
            return new HashSet<>(attributes.keySet());
        }

        /** Null when there is no such attribute. */
        public Set<String> getValues(String key) {
            final Set<String> values = attributes.get(key);
            return values == null ? null : new HashSet<>(values);
        }
    }

    /**
     * A user as stored; lookups hand out copies.
     */
    public static class StoredUser extends StoredAttributes implements UserWithAttributes {
        private String name;
        private final long directoryId;
        private boolean active;
        private String emailAddress;
        private String firstName;
        private String lastName;
        private String displayName;
        private String externalId;
        private String password;

        StoredUser(String name, long directoryId) {
            this.name = name;
            this.directoryId = directoryId;
        }

        private void setValues(User user) {
            this.active = user.isActive();
            this.emailAddress = user.getEmailAddress();
            this.firstName = user.getFirstName();
            this.lastName = user.getLastName();
            this.displayName = user.getDisplayName();
            this.externalId = user.getExternalId();
        }

        private StoredUser copy() {
            final StoredUser copy = new StoredUser(name, directoryId);
            copy.setValues(this);
            copy.store(attributes);
            return copy;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public long getDirectoryId() {
            return directoryId;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public String getEmailAddress() {
            return emailAddress;
        }

        @Override
        public String getFirstName() {
            return firstName;
        }

        @Override
        public String getLastName() {
            return lastName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String getExternalId() {
            return externalId;
        }
    }

    /**
     * A group as stored; lookups hand out copies.
     */
    public static class StoredGroup extends StoredAttributes implements GroupWithAttributes {
        private final String name;
        private final long directoryId;
        private final Set<String> members = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

        StoredGroup(String name, long directoryId) {
            this.name = name;
            this.directoryId = directoryId;
        }

        private StoredGroup copy() {
            final StoredGroup copy = new StoredGroup(name, directoryId);
            copy.store(attributes);
            copy.members.addAll(members);
            return copy;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public long getDirectoryId() {
            return directoryId;
        }
    }
}
