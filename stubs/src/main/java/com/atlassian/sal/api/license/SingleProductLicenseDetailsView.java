/*
 * Stand-in for the host's API: the user tier of one product's licence.
 */
package com.atlassian.sal.api.license;

public interface SingleProductLicenseDetailsView {
    boolean isUnlimitedNumberOfUsers();

    int getNumberOfUsers();
}
