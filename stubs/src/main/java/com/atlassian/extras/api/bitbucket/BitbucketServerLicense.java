/*
 * Stand-in for the host's API: the licence installed in Bitbucket.
 */
package com.atlassian.extras.api.bitbucket;

public class BitbucketServerLicense {
    private final int maximumNumberOfUsers;

    /**
     * @param maximumNumberOfUsers the number of licensed seats; a negative number stands for an
     *                             unlimited number of users
     */
    public BitbucketServerLicense(int maximumNumberOfUsers) {
        this.maximumNumberOfUsers = maximumNumberOfUsers;
    }

    public boolean isUnlimitedNumberOfUsers() {
        return maximumNumberOfUsers < 0;
    }

    public int getMaximumNumberOfUsers() {
        return maximumNumberOfUsers;
    }
}
