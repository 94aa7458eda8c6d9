/*
 * Stand-in for the host's API: the user a user referenced in a Communardo profile field.
 */
package de.communardo.atlassian.plugins.userprofile.external.api.model.data;

import com.atlassian.sal.api.user.UserKey;

public class UserProfileElementData extends ProfileElementData<UserKey> {
    public UserProfileElementData(UserKey userKey) {
        super(userKey);
    }

    public UserKey getUserKey() {
        return getValue();
    }
}
