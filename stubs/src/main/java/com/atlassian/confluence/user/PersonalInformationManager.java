/*
 * Stand-in for the host's API: hands out the users' personal information.
 */
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

public interface PersonalInformationManager {
    /** The user's personal information, created on the first call. */
    PersonalInformation getOrCreatePersonalInformation(ConfluenceUser user);

    boolean hasPersonalInformation(UserKey userKey);
}
