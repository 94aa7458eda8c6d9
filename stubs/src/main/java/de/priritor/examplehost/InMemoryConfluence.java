/*
 * Stand-in for the host's API: Confluence's own user data, kept in memory. Users come from the
 * shared Crowd state; this class keeps only what Confluence adds: user keys, user details, personal
 * information with its content properties and attachments, profile pictures, logins, global
 * permissions of groups and the licence.
 */
package de.priritor.examplehost;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.security.login.LoginInfo;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.crowd.model.user.User;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.license.SingleProductLicenseDetailsView;
import com.atlassian.sal.api.user.UserKey;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps Confluence's side of user data in synchronized maps, while the users themselves are looked
 * up in the shared InMemoryCrowd. A user key is handed out the first time a Crowd user is looked
 * up, and it follows renames through the listener registered in the constructor. User details,
 * personal information and profile pictures are keyed by that user key. Content properties, index
 * counts and attachments are keyed by the personal information object. Global permissions map a
 * permission type to case-insensitive group names, and countLicenseConsumingUsers counts the
 * active direct members of the USECONFLUENCE groups.
 */
public class InMemoryConfluence implements UserAccessor, UserDetailsManager, PersonalInformationManager,
        ContentPropertyManager, ConfluenceIndexer, LoginManager, SpacePermissionManager, AttachmentManager,
        LicenseHandler {
    private static final String USE_CONFLUENCE = "USECONFLUENCE";

    private final InMemoryCrowd crowd;
    /** By lower-cased username; concurrent, as renames arrive while Crowd holds its own lock. */
    private final Map<String, UserKey> userKeys = new ConcurrentHashMap<>();
    private final AtomicLong nextUserKey = new AtomicLong(1);
    private final Map<UserKey, Map<String, String>> userDetails = new HashMap<>();
    private final Map<String, List<String>> profileGroups = new LinkedHashMap<>();
    private final Map<UserKey, PersonalInformation> personalInformation = new HashMap<>();
    private final Map<PersonalInformation, Map<String, String>> contentProperties = new HashMap<>();
    private final Map<PersonalInformation, Integer> indexCounts = new HashMap<>();
    /** Per container, the latest version of each file by file name. */
    private final Map<PersonalInformation, Map<String, Attachment>> attachments = new HashMap<>();
    private final Map<Attachment, byte[]> attachmentData = new HashMap<>();
    private final Map<UserKey, Attachment> profilePictures = new HashMap<>();
    private final Map<UserKey, Date> lastLogins = new HashMap<>();
    /** Global permission type to the groups holding it. */
    private final Map<String, Set<String>> permissions = new HashMap<>();
    private SingleProductLicenseDetailsView license;

    public InMemoryConfluence(InMemoryCrowd crowd) {
        this.crowd = crowd;
        crowd.onRename(this::moveUserKey);
    }

    // ------------------------------------------------------------------ users

    @Override
    public synchronized ConfluenceUser getUserByName(String username) {
        return crowd.findUser(username).map(this::toConfluenceUser).orElse(null);
    }

    @Override
    public synchronized ConfluenceUser getUserByKey(UserKey userKey) {
        return userKeys.entrySet().stream()
                .filter(entry -> entry.getValue().equals(userKey))
                .findFirst()
                .map(entry -> getUserByName(entry.getKey()))
                .orElse(null);
    }

    @Override
    public synchronized ConfluenceUser getExistingUserByKey(UserKey userKey) {
        return getUserByKey(userKey);
    }

    @Override
    public synchronized void setUserProfilePicture(ConfluenceUser user, Attachment picture) {
        profilePictures.put(user.getKey(), picture);
    }

    @Override
    public synchronized ProfilePictureInfo getUserProfilePicture(ConfluenceUser user) {
        final Attachment picture = profilePictures.get(user.getKey());
        return picture == null ? null : new ProfilePictureInfo(picture);
    }

    @Override
    public synchronized int countLicenseConsumingUsers() {
        final Set<String> licensed = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        permissions.getOrDefault(USE_CONFLUENCE, Set.of()).forEach(group -> crowd.findMembers(group).stream()
                .filter(username -> crowd.findUser(username).map(User::isActive).orElse(false))
                .forEach(licensed::add));
        return licensed.size();
    }

    // ------------------------------------------------------------------ user details

    @Override
    public synchronized String getStringProperty(ConfluenceUser user, String key) {
        return userDetails.getOrDefault(user.getKey(), Map.of()).get(key);
    }

    @Override
    public synchronized void setStringProperty(ConfluenceUser user, String key, String value) {
        userDetails.computeIfAbsent(user.getKey(), userKey -> new HashMap<>()).put(key, value);
    }

    @Override
    public synchronized void removeProperty(ConfluenceUser user, String key) {
        userDetails.getOrDefault(user.getKey(), new HashMap<>()).remove(key);
    }

    @Override
    public synchronized List<String> getProfileGroups() {
        return new ArrayList<>(profileGroups.keySet());
    }

    @Override
    public synchronized List<String> getProfileKeys(String group) {
        return new ArrayList<>(profileGroups.getOrDefault(group, List.of()));
    }

    // ------------------------------------------------------------------ personal information and its content

    @Override
    public synchronized PersonalInformation getOrCreatePersonalInformation(ConfluenceUser user) {
        return personalInformation.computeIfAbsent(user.getKey(), userKey -> new PersonalInformation());
    }

    @Override
    public synchronized boolean hasPersonalInformation(UserKey userKey) {
        return personalInformation.containsKey(userKey);
    }

    @Override
    public synchronized String getTextProperty(PersonalInformation content, String key) {
        return contentProperties.getOrDefault(content, Map.of()).get(key);
    }

    @Override
    public synchronized void setTextProperty(PersonalInformation content, String key, String value) {
        contentProperties.computeIfAbsent(content, stored -> new HashMap<>()).put(key, value);
    }

    @Override
    public synchronized void removeProperty(PersonalInformation content, String key) {
        contentProperties.getOrDefault(content, new HashMap<>()).remove(key);
    }

    @Override
    public synchronized void index(PersonalInformation content) {
        // In this stub the call is only counted for getIndexCount, whereas Confluence's indexer
        // adds the content to its search index.
        indexCounts.merge(content, 1, Integer::sum);
    }

    @Override
    public synchronized void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream data)
            throws IOException {
        // The previousVersion argument is ignored in this stub, and only the latest version of
        // each file name is kept, whereas Confluence keeps older versions of an attachment.
        final byte[] bytes = data.readAllBytes();
        // A file of the same name, normally the previous version, is replaced as the latest version.
        final Attachment replaced = attachments.computeIfAbsent(attachment.getContainer(), container -> new LinkedHashMap<>())
                .put(attachment.getFileName(), attachment);
        if (replaced != null) {
            attachmentData.remove(replaced);
        }
        attachmentData.put(attachment, bytes);
    }

    @Override
    public synchronized List<Attachment> getLatestVersionsOfAttachments(PersonalInformation content) {
        return new ArrayList<>(attachments.getOrDefault(content, Map.of()).values());
    }

    @Override
    public synchronized void removeAttachmentFromServer(Attachment attachment) {
        attachments.getOrDefault(attachment.getContainer(), new HashMap<>()).remove(attachment.getFileName(), attachment);
        attachmentData.remove(attachment);
        profilePictures.values().removeIf(picture -> picture == attachment);
    }

    // ------------------------------------------------------------------ logins, permissions, licence

    @Override
    public synchronized LoginInfo getLoginInfo(String username) {
        final UserKey userKey = userKeyOf(username);
        final Date lastLogin = userKey == null ? null : lastLogins.get(userKey);
        return lastLogin == null ? null : new LoginInfo(new Date(lastLogin.getTime()));
    }

    @Override
    public synchronized Map<String, String> getGroupsForPermissionType(String permissionType, Object space) {
        final Map<String, String> groups = new HashMap<>();
        // The space argument is ignored in this stub, which holds only global permissions, whereas
        // Confluence answers for the permissions of the given space.
        permissions.getOrDefault(permissionType, Set.of()).forEach(group -> groups.put(group, permissionType));
        return groups;
    }

    @Override
    public synchronized SingleProductLicenseDetailsView getProductLicenseDetails(String productKey) {
        return "conf".equals(productKey) ? license : null;
    }

    // ------------------------------------------------------------------ the host's set-up and lookups

    /**
     * Defines a group of profile keys (user details), in the order of definition.
     */
    public synchronized void defineProfileGroup(String group, String... keys) {
        profileGroups.put(group, List.of(keys));
    }

    /**
     * Records a successful login of a Crowd user.
     */
    public synchronized void recordSuccessfulLogin(String username, Date date) {
        final UserKey userKey = userKeyOf(username);
        if (userKey == null) {
            throw new IllegalArgumentException("No user " + username);
        }
        lastLogins.put(userKey, new Date(date.getTime()));
    }

    /**
     * Grants a global permission, e.g. "USECONFLUENCE", to a group.
     */
    public synchronized void grantPermission(String permissionType, String group) {
        permissions.computeIfAbsent(permissionType, type -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)).add(group);
    }

    /**
     * Installs the Confluence licence ("conf") with the given number of seats.
     */
    public synchronized void installLicense(int numberOfUsers) {
        license = new License(false, numberOfUsers);
    }

    /**
     * Lookup: how often the user's personal information was (re)indexed.
     */
    public synchronized int getIndexCount(String username) {
        final PersonalInformation content = personalInformation.get(userKeyOf(username));
        return content == null ? 0 : indexCounts.getOrDefault(content, 0);
    }

    /**
     * Lookup: the data stored with an attachment, or null when it is not stored.
     */
    public synchronized byte[] getAttachmentData(Attachment attachment) {
        final byte[] data = attachmentData.get(attachment);
        return data == null ? null : data.clone();
    }

    // ------------------------------------------------------------------ helpers

    private ConfluenceUser toConfluenceUser(User user) {
        return new ConfluenceUser(userKeyOf(user.getName()), user.getName());
    }

    /**
     * The user's key, assigned the first time Confluence sees the Crowd user; null when Crowd has no
     * such user.
     */
    private UserKey userKeyOf(String username) {
        if (crowd.findUser(username).isEmpty()) {
            return null;
        }
        return userKeys.computeIfAbsent(username.toLowerCase(Locale.ROOT),
                name -> new UserKey(String.format("%032x", nextUserKey.getAndIncrement())));
    }

    private void moveUserKey(String oldUsername, String newUsername) {
        final UserKey userKey = userKeys.remove(oldUsername.toLowerCase(Locale.ROOT));
        if (userKey != null) {
            userKeys.put(newUsername.toLowerCase(Locale.ROOT), userKey);
        }
    }

    private record License(boolean unlimited, int numberOfUsers) implements SingleProductLicenseDetailsView {
        @Override
        public boolean isUnlimitedNumberOfUsers() {
            return unlimited;
        }

        @Override
        public int getNumberOfUsers() {
            return numberOfUsers;
        }
    }
}
