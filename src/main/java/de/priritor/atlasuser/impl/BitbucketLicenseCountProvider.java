/*
 * Reports how many more users the Bitbucket license allows, using the license service's maximum
 * and its current licensed-user count.
 */
package de.priritor.atlasuser.impl;

import com.atlassian.bitbucket.license.LicenseService;
import com.atlassian.extras.api.bitbucket.BitbucketServerLicense;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;

import de.priritor.atlasuser.api.LicenseCountProvider;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Provide license count
 */
@BitbucketComponent
@ExportAsService(value = {LicenseCountProvider.class})
public class BitbucketLicenseCountProvider implements LicenseCountProvider
{
	private final LicenseService licenseService;

	public @Autowired
	BitbucketLicenseCountProvider(final @BitbucketImport LicenseService licenseService)
	{
		this.licenseService = licenseService;
	}

	@Override
	public int getAvailableBitbucketUserLicenses() {
		BitbucketServerLicense license = licenseService.get();
		// Having no license at all counts as zero available licenses rather than an error.
		if(license == null) return 0;
		// Unlimited licenses are reported as Integer.MAX_VALUE.
		if(license.isUnlimitedNumberOfUsers()) return Integer.MAX_VALUE;
		int maxUsers = license.getMaximumNumberOfUsers();
		int currentUsers = licenseService.getLicensedUsersCount();
		// Over-allocation is clamped so the result is never negative: with a maximum of 10, 12
		// current users gives 0, 10 gives 0 and 7 gives 3.
		if(currentUsers > maxUsers)
		{
			return 0;
		} else
		{
			return maxUsers - currentUsers;
		}
	}
}
