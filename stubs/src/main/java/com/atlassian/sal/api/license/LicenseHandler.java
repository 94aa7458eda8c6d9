/*
 * Stand-in for the host's API: the host's licences, one per product key.
 */
package com.atlassian.sal.api.license;

public interface LicenseHandler {
    /** Null when no licence is installed for the product. */
    SingleProductLicenseDetailsView getProductLicenseDetails(String productKey);
}
