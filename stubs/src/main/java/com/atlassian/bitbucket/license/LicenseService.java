/*
 * Stand-in for the host's API: Bitbucket's licence service.
 */
package com.atlassian.bitbucket.license;

import com.atlassian.extras.api.bitbucket.BitbucketServerLicense;

public interface LicenseService {
    /**
     * The installed licence, or null when none is installed.
     */
    BitbucketServerLicense get();

    /**
     * The number of distinct active users that hold the licensed-user permission.
     */
    int getLicensedUsersCount();
}
