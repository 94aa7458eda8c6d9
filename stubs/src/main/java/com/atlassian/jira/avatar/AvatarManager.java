/*
 * Stand-in for the host's API: Jira's avatar store.
 */
package com.atlassian.jira.avatar;

import com.atlassian.jira.icon.IconOwningObjectId;
import com.atlassian.jira.icon.IconType;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface AvatarManager {
    /**
     * Stores a custom avatar of the owner from the image read from the stream; the cropping
     * selection is not used.
     *
     * @throws IOException when reading the image fails
     */
    Avatar create(String fileName, String contentType, IconType iconType, IconOwningObjectId owner,
                  InputStream image, Object selection) throws IOException;

    List<Avatar> getCustomAvatarsForOwner(IconType iconType, String ownerId);

    /** Removes the avatar; true when it existed. */
    boolean delete(Long avatarId);
}
