/*
 * Stand-in for the host's API: a file attached to a content object, in one of its versions.
 */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.user.PersonalInformation;

public class Attachment {
    private String fileName;
    private PersonalInformation container;

    /** Nothing here reads the version, media type, comment or size, so they are not kept. */
    public void setVersion(int version) {
    }

    public void setMediaType(String mediaType) {
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setVersionComment(String versionComment) {
    }

    public void setFileSize(long fileSize) {
    }

    /** The content object the attachment is stored on, read by the host when it saves it. */
    public PersonalInformation getContainer() {
        return container;
    }

    public void setContainer(PersonalInformation container) {
        this.container = container;
    }
}
