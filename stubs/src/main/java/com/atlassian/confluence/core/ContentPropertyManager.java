/*
 * Stand-in for the host's API: text properties stored on a content object, here a user's personal
 * information.
 */
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.PersonalInformation;

public interface ContentPropertyManager {
    /** Null when the property is not set. */
    String getTextProperty(PersonalInformation content, String key);

    void setTextProperty(PersonalInformation content, String key, String value);

    void removeProperty(PersonalInformation content, String key);
}
