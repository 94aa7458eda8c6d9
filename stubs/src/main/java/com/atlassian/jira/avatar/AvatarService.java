/*
 * Stand-in for the host's API: Jira's service for the avatars assigned to users.
 */
package com.atlassian.jira.avatar;

import com.atlassian.jira.user.ApplicationUser;

public interface AvatarService {
    /** The avatar assigned to the user, else the default user avatar. */
    Avatar getAvatar(ApplicationUser remoteUser, ApplicationUser user);

    void setCustomUserAvatar(ApplicationUser remoteUser, ApplicationUser user, Long avatarId);
}
