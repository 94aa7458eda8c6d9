/*
 * Stand-in for the host's API: the content object holding a user's own content (properties and
 * attachments such as profile pictures). The host keeps one per user.
 */
package com.atlassian.confluence.user;

public class PersonalInformation {
}
