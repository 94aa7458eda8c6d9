/*
 * Stand-in for the host's API: a file attached to a content object, in one of its versions.
 */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.user.PersonalInformation;

public class Attachment {
    private int version;
    private String mediaType;
    private String fileName;
    private String versionComment;
    private long fileSize;
    private PersonalInformation container;

    public void setVersion(int version) {
        this.version = version;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setVersionComment(String versionComment) {
        this.versionComment = versionComment;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /** The content object the attachment is stored on, read by the host when it saves it. */
    public PersonalInformation getContainer() {
        return container;
    }

    public void setContainer(PersonalInformation container) {
        this.container = container;
    }
}
