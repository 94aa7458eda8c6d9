/*
 * Stand-in for the host's API: the host's access to its users, their keys and profile pictures.
 */
package com.atlassian.confluence.user;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.user.UserKey;

public interface UserAccessor {
    /** Null when there is no such user. */
    ConfluenceUser getUserByName(String username);

    /** Null when there is no such user. */
    ConfluenceUser getUserByKey(UserKey userKey);

    /** Null when there is no such user. */
    ConfluenceUser getExistingUserByKey(UserKey userKey);

    void setUserProfilePicture(ConfluenceUser user, Attachment picture);

    /** Null when no picture is assigned. */
    ProfilePictureInfo getUserProfilePicture(ConfluenceUser user);

    /** The number of active users who have the global permission to use the application. */
    int countLicenseConsumingUsers();
}
