/*
 * Stand-in for the host's API: Crowd's access to the users, groups and memberships of one
 * directory. Names are matched case-insensitively, as Crowd does.
 */
package com.atlassian.crowd.manager.directory;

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
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DirectoryManager {
    // ------------------------------------------------------------------ groups

    GroupWithAttributes findGroupWithAttributesByName(long directoryId, String groupName)
            throws DirectoryNotFoundException, GroupNotFoundException, OperationFailedException;

    Group addGroup(long directoryId, GroupTemplate group)
            throws InvalidGroupException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException;

    void removeGroup(long directoryId, String groupName)
            throws GroupNotFoundException, DirectoryNotFoundException, DirectoryPermissionException, OperationFailedException, ReadOnlyGroupException;

    /** Replaces the values of each given attribute. */
    void storeGroupAttributes(long directoryId, String groupName, Map<String, Set<String>> attributes)
            throws DirectoryPermissionException, GroupNotFoundException, OperationFailedException, DirectoryNotFoundException;

    void removeGroupAttributes(long directoryId, String groupName, String attributeName)
            throws DirectoryPermissionException, GroupNotFoundException, OperationFailedException, DirectoryNotFoundException;

    /** Group names in name order, paged by the query. */
    <T> List<T> searchGroups(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException, OperationFailedException;

    // ------------------------------------------------------------------ users

    UserWithAttributes findUserWithAttributesByName(long directoryId, String username)
            throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    /**
     * This stub's addUser declares neither InvalidCredentialException nor InvalidUserException,
     * unlike Crowd's, which throws them for a rejected password or rejected user values, so code
     * built against this stub does not have to catch them.
     */
    User addUser(long directoryId, UserTemplate user, PasswordCredential credential)
            throws UserAlreadyExistsException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException;

    /** Writes the template's core values onto the user of the template's name. */
    User updateUser(long directoryId, UserTemplate user)
            throws UserNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException;

    User renameUser(long directoryId, String oldUsername, String newUsername)
            throws UserNotFoundException, UserAlreadyExistsException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException;

    /**
     * This stub's updateUserCredential does not declare InvalidCredentialException, unlike
     * Crowd's, which throws it when the directory rejects the new password.
     */
    void updateUserCredential(long directoryId, String username, PasswordCredential credential)
            throws UserNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException;

    /** Replaces the values of each given attribute. */
    void storeUserAttributes(long directoryId, String username, Map<String, Set<String>> attributes)
            throws UserNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException;

    void removeUserAttributes(long directoryId, String username, String attributeName)
            throws UserNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException;

    void removeUser(long directoryId, String username)
            throws UserNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException;

    /** User names in name order, paged by the query. */
    <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException, OperationFailedException;

    // ------------------------------------------------------------------ memberships

    boolean isUserDirectGroupMember(long directoryId, String username, String groupName)
            throws DirectoryNotFoundException, OperationFailedException;

    void addUserToGroup(long directoryId, String username, String groupName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            OperationFailedException, ReadOnlyGroupException, MembershipAlreadyExistsException;

    void removeUserFromGroup(long directoryId, String username, String groupName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            OperationFailedException, ReadOnlyGroupException, MembershipNotFoundException;

    /** Names of the groups of a user, in name order. */
    <T> List<T> searchDirectGroupRelationships(long directoryId, MembershipQuery<T> query)
            throws DirectoryNotFoundException, OperationFailedException;
}
