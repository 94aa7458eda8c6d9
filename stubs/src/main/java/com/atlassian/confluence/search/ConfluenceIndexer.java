/*
 * Stand-in for the host's API: the search index, which a changed content object is handed to again.
 */
package com.atlassian.confluence.search;

import com.atlassian.confluence.user.PersonalInformation;

public interface ConfluenceIndexer {
    void index(PersonalInformation content);
}
