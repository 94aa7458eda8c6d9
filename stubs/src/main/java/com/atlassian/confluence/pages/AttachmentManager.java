/*
 * Stand-in for the host's API: stores attachments and their data on their content objects.
 */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.user.PersonalInformation;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface AttachmentManager {
    /**
     * Stores the attachment with the stream's data on its container, as the latest version of its
     * file name.
     *
     * @param previousVersion the version it replaces, or null for a new file
     * @throws IOException when the data cannot be read
     */
    void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream data) throws IOException;

    /** The latest version of each file on the content object. */
    List<Attachment> getLatestVersionsOfAttachments(PersonalInformation content);

    void removeAttachmentFromServer(Attachment attachment);
}
