/*
 * Stand-in for the host's API: a user's profile picture, an attachment on the user's personal
 * information.
 */
package com.atlassian.confluence.user.actions;

import com.atlassian.confluence.pages.Attachment;

public class ProfilePictureInfo {
    private final Attachment attachment;

    public ProfilePictureInfo(Attachment attachment) {
        this.attachment = attachment;
    }

    public String getFileName() {
        return attachment.getFileName();
    }
}
