/*
 * Stand-in for the host's API: the Crowd service that manages directories and their search order.
 */
package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.exception.DirectoryCurrentlySynchronisingException;

import java.util.List;

public interface CrowdDirectoryService {
    /** All directories in search order. */
    List<Directory> findAllDirectories();

    /** Null when there is no directory with this id. */
    Directory findDirectoryById(long directoryId);

    /** Stores a new directory at the end of the search order and returns it with its id. */
    Directory addDirectory(Directory directory);

    Directory updateDirectory(Directory directory);

    void removeDirectory(long directoryId) throws DirectoryCurrentlySynchronisingException;

    void setDirectoryPosition(long directoryId, int position);
}
